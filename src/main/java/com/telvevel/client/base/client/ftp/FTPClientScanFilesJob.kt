/*
 * Lists one remote directory, turns its file and directory entries into child NetFiles stored on
 * that directory, and reports progress through dirStateChannel as scanning, finish or error.
 * Whatever the outcome, it clears scanJob and, if nextScan is set, starts another scan.
 */
package com.telvevel.client.base.client.ftp

import com.telvevel.client.base.model.FileType
import com.telvevel.client.base.model.NetFile
import com.telvevel.protocol.util.toISO_8859_1
import com.telvevel.protocol.util.toUTF_8
import logging.LoggerFactory

internal suspend fun FTPClient.scanFilesJob(
    dir: NetFile
) {
    LoggerFactory.get("NETWORK_FILE_CLIENT_FTP").debug("scan: start: ${dir.path}")
    // The state is set before the connection check so observers see scanning even when that check
    // or the listing throws.
    dir.dirStateChannel.value = "DIR_STATE_SCANNING"
    try {
        checkConnect(mainClient)
        val ftpFiles = mainClient.listFiles(dir.path.toISO_8859_1())
        val netFiles = ftpFiles.mapNotNull {
            // entry type 0 is a file, 1 a directory; any other entry is skipped
            val type = when (it.type) {
                0 -> FileType.FILE
                1 -> FileType.DIR
                else -> null
            } ?: return@mapNotNull null
            // The leading slash is removed so the child path, parentPrefix plus name, does not
            // carry it; "/a.txt" becomes "a.txt".
            val name = it.formattedName.toUTF_8().removePrefix("/")
            NetFile(
                dir.level + 1,
                dir.parentPrefix + name,
                name = name,
                parent = dir,
                type = type
            )
        }
        // The list is replaced only after every entry has mapped, so a failure leaves the previous
        // files untouched.
        dir.files = netFiles.toMutableList()
        dir.dirStateChannel.value = "DIR_STATE_FINISH"
        LoggerFactory.get("NETWORK_FILE_CLIENT_FTP").debug("scan: finish(${dir.path}) -> [${ftpFiles.joinToString(", ") { it.debugUTF() }}]")
    } catch (e: Exception) {
        dir.dirStateChannel.value = "DIR_STATE_ERROR"
        LoggerFactory.get("NETWORK_FILE_CLIENT_FTP").error(e, "scan: error(${dir.path})")
    } finally {
        scanJob = null
        // A waiting request scans the current value of _currentDir, after scanJob has been
        // cleared.
        if (nextScan != null) {
            LoggerFactory.get("NETWORK_FILE_CLIENT_FTP").debug("scan: scan next waiting -> $nextScan")
            scanFiles(_currentDir.value)
        }
    }
}
