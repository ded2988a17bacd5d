/*
 * Uploads one local file to a remote directory over an FTP connection, returning 1 on success and
 * 0 for a directory or on any exception. If the target name exists and the conflict rule is 2, it
 * first picks a free numbered name. While the upload runs, read counts go to the optional progress
 * flow. Afterwards the client's listing is rescanned if it shows the target directory.
 */
package com.telvevel.client.base.client.ftp

import android.os.SystemClock
import com.telvevel.base.util.file.ProgressInputStream
import com.telvevel.client.base.model.NetFile
import com.telvevel.protocol.util.toISO_8859_1
import net.renvatec.client.FtpConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import logging.LoggerFactory
import java.io.File
import java.io.FileInputStream

/**
 * 上传单个文件
 *
 * 如果要上传的文件是文件夹, 则直接返回0
 */
internal suspend inline fun CoroutineScope.uploadSingleFileBlock(
    connection: FtpConnection,
    nativeFile: File,
    dir: NetFile,
    extra: Map<String, Any>,
    client: FTPClient,
    progress: MutableStateFlow<Long>?
): Int {
    return if (nativeFile.isDirectory) {
        // 暂不支持上传文件夹
        0
    } else {
        var parentPrefix = dir.parentPrefix + nativeFile.name
        // Missing or unparsable values become 0, which keeps the original name.
        val conflictRule = extra["conflict_rule"]?.toString()?.toIntOrNull() ?: 0
        try {
            if (client.exists(parentPrefix)) {
                when (conflictRule) {
                    2 -> {
                        // 重命名
                        var i = 1
                        // Example: if "a.txt" is taken, it tries "a(1).txt", then "a(2).txt"; a
                        // file without an extension gets "a(1)". Each try costs one exists call,
                        // and the loop has no upper bound.
                        while (true) {
                            parentPrefix = dir.parentPrefix +
                                nativeFile.nameWithoutExtension + "($i)" +
                                nativeFile.extension.let { if (it.isNotEmpty()) ".$it" else "" }
                            if (!client.exists(parentPrefix)) {
                                break
                            }
                            i++
                        }
                    }
                }
            }
            ProgressInputStream(FileInputStream(nativeFile)).use { inputStream ->
                // Unconfined, each count read is passed on at once; the flow never completes, so
                // the job is cancelled when the upload returns or throws.
                val progressJob = launch(Dispatchers.Unconfined) { progress.uploadProgress(inputStream) }
                LoggerFactory.getNetLogger("NETWORK_FILE_CLIENT_FTP")
                    .info("start upload(${nativeFile.name})")
                val startTime = SystemClock.uptimeMillis()
                try {
                    connection.upload(parentPrefix.toISO_8859_1(), inputStream)
                } finally {
                    progressJob.cancel()
                }
                // Speed is bytes / ms * 1000 / 1024, so 2048000 bytes in 1000 ms logs 2000 kb.
                val time = (SystemClock.uptimeMillis() - startTime).toFloat()
                LoggerFactory.getNetLogger("NETWORK_FILE_CLIENT_FTP")
                    .info("upload finish(${nativeFile.name}) -> speed: ${(nativeFile.length() * 1f / time * 1000 / 1024)}kb, time: ${time / 1000f}s")
            }
            // The new file only needs to appear in a listing that currently shows this directory.
            if (dir.path == (client.currentDir.value as NetFile).path) {
                client.scanFiles(client._currentDir.value as NetFile)
            }
            1
        } catch (e: Exception) {
            // Any failure, including one from exists or scanFiles, disconnects before logging and
            // returning 0.
            connection.disconnect()
            LoggerFactory.getNetLogger("NETWORK_FILE_CLIENT_FTP")
                .error(e, "upload failed(${nativeFile.name})")
            0
        }
    }
}
