package com.telvevel.client.base.client.ftp

import android.os.SystemClock
import com.telvevel.base.util.file.ProgressOutputStream
import com.telvevel.protocol.util.toISO_8859_1
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import logging.LoggerFactory
import net.renvatec.client.FtpConnection

/**
 * Downloads one remote path into dir/name, reporting progress through the given flow.
 */
internal class DownloadSingleFileSync(
    private val dir: File,
    private val name: String,
    private val path: String,
    private val progress: MutableStateFlow<Long>?
) {
    suspend fun CoroutineScope.download(
        connection: FtpConnection
    ) {
        val file = File(dir, name)
        try {
            // Opening the output stream truncates an existing file, so any earlier contents are
            // replaced.
            if (!file.exists())
                file.createNewFile()
            with(path.toISO_8859_1()) {
                connection.getEntry(this)
                LoggerFactory.tag("NETWORK_FILE_CLIENT_FTP").debug("downloadFileSync $path to ${file.absolutePath}")
                ProgressOutputStream(FileOutputStream(file)).use {
                    // Runs as a sibling coroutine in the receiver scope, fed by the same stream
                    // that retrieve writes to. Unconfined, it passes on each count as it is
                    // written; the flow never completes, so it is cancelled once retrieve returns
                    // or throws.
                    val progressJob = launch(Dispatchers.Unconfined) { collectDownloadProgress(it, progress) }
                    val startTime = SystemClock.uptimeMillis()
                    try {
                        connection.retrieve(this, it)
                    } finally {
                        progressJob.cancel()
                    }
                    val endTime = SystemClock.uptimeMillis()
                    // This is milliseconds: 1024 bytes over 500 ms logs 2.0kb; zero gives
                    // Infinity.
                    val costSecond = endTime - startTime
                    LoggerFactory.tag("NETWORK_FILE_CLIENT_FTP").debug(
                        "download finish(${file.name}) -> speed: ${file.length() * 1f / costSecond * 1000 / 1024}kb, time: ${costSecond.toFloat() / 1000}s"
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure disconnects the connection and is rethrown to the caller.
            LoggerFactory.tag("NETWORK_FILE_CLIENT_FTP").error(e, "downloadFileSync failed")
            connection.disconnect()
            throw e
        }
    }
}
