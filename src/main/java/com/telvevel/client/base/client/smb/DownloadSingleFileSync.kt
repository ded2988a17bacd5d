/*
 * Downloads one remote SMB file into a local file named `name` in `dir`, publishing its length to
 * `total` and the running byte count to `progress`. A child coroutine collects the stream's
 * progress while `copyTo` runs, and both streams close when the copy ends.
 */
package com.telvevel.client.base.client.smb

import android.os.SystemClock
import com.telvevel.base.util.file.ProgressInputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import logging.LoggerFactory

suspend fun CoroutineScope.downloadSingleFileSyncBody(
    dir: File,
    name: String,
    smbClient: SMBClient,
    total: MutableStateFlow<Long>?,
    path: String,
    progress: MutableStateFlow<Long>?
) {
    // Any failure, including an unreachable remote file, is logged and rethrown to the caller.
    try {
        val toFile = File(dir, name).also {
            // An existing file is kept here, but `outputStream()` below opens it without append,
            // so old contents are replaced.
            if (!it.exists())
                it.createNewFile()
        }
        val remoteFile = smbClient.toSmbFile(path)
            ?: throw Exception("downloadSingleFileSync($path) connect remote file error")

        // This is set before any bytes are copied, so observers know the size before progress
        // arrives.
        total?.value = remoteFile.length()

        LoggerFactory.getLogger("NETWORK_FILE_CLIENT_SMB")
            .e("downloadFileSync from ${path} to ${toFile.absolutePath}")

        toFile.outputStream().use { output ->
            ProgressInputStream(remoteFile.inputStream).use {
                // Forward the stream's read progress to the caller while copying
                val progressJob = launch {
                    it.progress.onEach {
                        progress?.value = it
                    }.collect()
                }
                val start = SystemClock.uptimeMillis()
                try {
                    it.copyTo(output)
                } finally {
                    // Cancelling in `finally` stops the collector even when `copyTo` throws, so
                    // the job never outlives the streams.
                    progressJob.cancel()
                }
                val time = SystemClock.uptimeMillis() - start
                // Bytes per millisecond times 1000 over 1024 gives KiB per second; for example,
                // 2048000 bytes in 1000 ms logs 2000.
                LoggerFactory.getLogger("NETWORK_FILE_CLIENT_SMB")
                    .e("download finish(${toFile.name}) -> speed: ${(toFile.length() * 1f) / time * 1000 / 1024}kb, time: ${time.toFloat() / 1000}s")
            }
        }
    } catch (e: Exception) {
        LoggerFactory.getLogger("NETWORK_FILE_CLIENT_SMB").error(e, "downloadFileSync failed")
        throw e
    }
}
