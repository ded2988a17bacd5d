/*
 * Moves a remote file into another directory by renaming it to that directory's path plus the
 * file's own name. It returns the rename result, or false after an exception and a disconnect.
 */
package com.telvevel.client.base.client.ftp

import com.telvevel.client.base.model.NetFile
import com.telvevel.protocol.util.toISO_8859_1
import logging.LoggerFactory
import net.renvatec.client.FtpConnection

internal class MoveFileAsync(
    private val dirPath: String,
    private val file: NetFile,
    private val client: FTPClient
) {
    suspend fun run(connection: FtpConnection): Boolean {
        // The root maps to an empty prefix, which avoids a doubled slash. For example, dirPath
        // "/a" gives "/a/report" for a file named report, while the root gives "/report".
        val desPath = "${(if (dirPath == client.rootDir.path) null else dirPath) ?: ""}" +
                "/${file.name}"
        LoggerFactory.tag("NETWORK_FILE_CLIENT_FTP").debug("moveFileAsync ${file.path} to $desPath")
        return try {
            (connection.rename(file.path.toISO_8859_1(), desPath.toISO_8859_1())).also {
                LoggerFactory.tag("NETWORK_FILE_CLIENT_FTP").debug("moveFileAsync success ${file.path} to $desPath")
            }
        } catch (e: Exception) {
            LoggerFactory.tag("NETWORK_FILE_CLIENT_FTP").error(e, "moveFileAsync failed")
            connection.disconnect()
            false
        }finally {
            // The listing is rescanned only when the target directory is the one on display, even
            // if the move failed.
            if (dirPath == client.currentDir.value.path) {
                client.scanFiles(client._currentDir.value)
            }
        }

    }
}
