/*
 * Connects mainClient and, when handleScan is set, starts a scan of rootDir; an exception from
 * either step is logged and its message, or its class name when there is none, goes to _state.
 */
package com.telvevel.client.base.client.ftp

import logging.LoggerFactory

internal suspend fun FTPClient.startClientJob(
    host: String,
    port: Int,
    user: String,
    pwd: String
) {
    try {
        LoggerFactory.get("NETWORK_FILE_CLIENT_FTP")
            .debug("start connect: $host:$port user=$user,pwd=***")
        connect(mainClient)
        if (handleScan) {
            scanFiles(rootDir)
        }
        LoggerFactory.get("NETWORK_FILE_CLIENT_FTP")
            .debug("finish connect")
    } catch (e: Exception) {
        LoggerFactory.get("NETWORK_FILE_CLIENT_FTP")
            .error(e, "start client failed")
        _state.value = e.message ?: e.javaClass.name
    }
}
