/*
 * Opens an FTP connection to the current host and port and logs in with the current user and
 * password. It then switches the connection to binary transfer and reports the outcome through the
 * Boolean result and the shared _state value. Only mainClient sets the connecting and connected
 * states, while a failing reply on any connection sets an error state.
 */
package com.telvevel.client.base.client.ftp

import net.renvatec.client.FtpConnection
import net.renvatec.client.FtpReply
import logging.AppLog

internal suspend fun FTPClient.connectSuspend(client: FtpConnection): Boolean {
    AppLog.tag("NETWORK_FILE_CLIENT_FTP").info("start connect")
    return try {
        if (client == mainClient) {
            _state.value = "STATE_CONNECTING"
        }
        client.connect2(currentHost, currentPort)
        // 登录：用户名返回中间应答时再发送密码
        client.sendCommand("USER", currentUser)
        // PASS is sent only when USER gets an intermediate reply, so a server that accepts the
        // user alone skips the password step.
        if (!FtpReply.isPositiveCompletion(client.replyCode) && FtpReply.isPositiveIntermediate(client.replyCode)) {
            client.sendCommand("PASS", currentPwd)
        }
        // 二进制传输类型 (TYPE I)
        if (FtpReply.isPositiveCompletion(client.command(40, "I"))) {
            client.fileType = 2
        }
        client.dataConnectionMode = 2
        client.passiveHost = null
        client.passivePort = -1
        // replyCode is read after the transfer-type command, so success depends on the reply to
        // that last command rather than on the login reply.
        val reply = client.replyCode
        if (!FtpReply.isPositiveCompletion(reply)) {
            AppLog.tag("NETWORK_FILE_CLIENT_FTP").info("connect failed: code=$reply")
            client.disconnect()
            // 530 selects the authentication-error state, and any other failing code gives the
            // general error state.
            if (reply == 530) {
                _state.value = "STATE_CONNECT_AUTH_ERROR"
            } else {
                _state.value = "STATE_CONNECT_ERROR"
            }
            false
        } else {
            AppLog.tag("NETWORK_FILE_CLIENT_FTP").info("connect success: code=$reply")
            if (client == mainClient) {
                _state.value = "STATE_CONNECTED"
            }
            true
        }
    } catch (e: Exception) {
        client.disconnect()
        AppLog.tag("NETWORK_FILE_CLIENT_FTP").error(e, "connect failed")
        if (client == mainClient) {
            _state.value = "STATE_CONNECT_ERROR"
        }
        false
    }
}
