/*
 * Renames a remote file in place, keeping its parent directory and swapping in the new name.
 */
package com.telvevel.client.base.client.ftp

import com.telvevel.client.base.model.NetFile
import logging.LoggerFactory
import net.renvatec.client.FtpConnection

internal class RenameAsync(
    private val file: NetFile,
    private val name: String,
    private val client: FTPClient
) {
    suspend fun run(connection: FtpConnection): Boolean {
        // Yields the parent path with one trailing slash, or just "/" for the root or no parent.
        // For example, parent "/a" and name "b" target "/a/b".
        val oldParentPath = file.parent?.path.let{
            if (it == client.rootDir.path) null else it
        }.let{"${it ?: ""}/"}
        return try {
            LoggerFactory.tag("NETWORK_FILE_CLIENT_FTP").debug("renameAsync $oldParentPath$name")
            (connection.rename(file.path, "$oldParentPath$name"))
        } catch (e: Exception) {
            LoggerFactory.tag("NETWORK_FILE_CLIENT_FTP").error(e, "renameAsync failed")
            connection.disconnect()
            false
        }finally {
            // The current path is given exactly one trailing slash so it compares equal to
            // oldParentPath.
            if (oldParentPath == client.currentDir.value.path.trimEnd('/') + "/") {
                client.scanFiles(client._currentDir.value)
            }
        }
    }

}
