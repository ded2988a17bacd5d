/*
 * Creates a remote directory by sending MKD for the parent prefix plus the new name, and reports
 * whether the reply is a positive completion.
 */
package com.telvevel.client.base.client.ftp

import com.telvevel.client.base.model.NetFile
import com.telvevel.protocol.util.toISO_8859_1
import logging.LoggerFactory
import net.renvatec.client.FtpConnection
import net.renvatec.client.FtpReply

internal class MkdirAsync(
    private val dir: NetFile,
    private val name: String,
    private val client: FTPClient
) {
    suspend fun run(connection: FtpConnection): Boolean = try {
        FtpReply.isPositiveCompletion(connection.sendCommand("MKD", (dir.parentPrefix + name).toISO_8859_1()))
    } catch (e: Exception) {
        LoggerFactory.tag("NETWORK_FILE_CLIENT_FTP").error(e, "mkdirAsync failed")
        // An exception disconnects the connection and yields false rather than propagating.
        connection.disconnect()
        false
    }finally {
        // The listing is rescanned after success or failure, but only when dir is the directory on
        // display.
        if (dir.path == client.currentDir.value.path) {
            client.scanFiles(client._currentDir.value)
        }
    }

}
