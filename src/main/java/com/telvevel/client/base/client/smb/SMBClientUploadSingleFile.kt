/*
 * Copies one local file into a remote SMB directory and returns 1 on success, or 0 when the source
 * is a directory or any step throws. It builds the target path and, under conflict rule 2,
 * switches to the first numbered name that does not exist yet. The bytes are then streamed through
 * a ProgressInputStream while a launched coroutine mirrors its progress into progressFlow. After
 * the copy, the client's listing is rescanned if the target directory is the current one.
 */
package com.telvevel.client.base.client.smb

import android.os.SystemClock
import com.telvevel.base.util.file.ProgressInputStream
import com.telvevel.client.base.model.NetFile
import com.telvevel.client.base.model.SyncNetFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import m0.LoggerFactory
import jcifs.smb.SmbFile

/**
 * Uploads a single file to the SMB share.
 * 上传单个文件到SMB。
 */
internal suspend fun CoroutineScope.uploadSingleFileSync(
    nativeFile: File,
    dir: NetFile,
    extra: Map<String, Any?>,
    client: SMBClient,
    progressFlow: MutableStateFlow<Long>
) = kotlin.run {
    if (nativeFile.isDirectory) return@run 0

    var smbFile: SmbFile
    try {
        // Root "/" is used as-is so the file lands at "/name" rather than "//name"; every other
        // directory gains a trailing slash.
        val parent = (dir.path.takeIf { it == "/" } ?: "${dir.path}/")
        val path = parent + nativeFile.name
        val ruleStr = extra["conflict_rule"]?.toString()
        // A missing or non-numeric conflict_rule becomes 0, which keeps the original path.
        val rule = ruleStr?.toIntOrNull() ?: 0
        smbFile = client.toSmbFile(path)
            ?: throw Exception("uploadSingleFile($path) connect remote file error")
        // Conflict rule 2: pick the first free "name(n).ext" instead of overwriting
        if (smbFile.exists() && rule == 2) {
            var i = 1
            // No upper bound: this ends only when exists() is false or resolving a name throws.
            while (true) {
                val ps = nativeFile.extension.let { if (it.isNotEmpty()) ".$it" else "" }
                // For example, "report.pdf" tries "report(1).pdf", then "report(2).pdf", and
                // "notes" with no extension tries "notes(1)".
                val tmpPath = "$parent${nativeFile.nameWithoutExtension}($i)$ps"
                smbFile = client.toSmbFile(tmpPath)
                    ?: throw Exception("uploadSingleFile($tmpPath) connect remote file error")
                if (!smbFile.exists()) break
                i += 1
            }
        }

        ProgressInputStream(nativeFile.inputStream()).use { progressInputStream ->
            val progressJob = launch { progressInputStream.progress.collect { progressFlow.value = it } }

            SyncNetFile(
                nativeFile.name,
                nativeFile.path,
                false,
                nativeFile.length(),
                nativeFile.path,
                progressInputStream.progress,
                progressInputStream.speed
            )
            LoggerFactory.tag("NETWORK_FILE_CLIENT_SMB").e("start upload(${nativeFile.name})")
            var startMS = SystemClock.uptimeMillis()
            try {
                smbFile.outputStream.use { progressInputStream.copyTo(it) }
            } finally {
                // Cancelled in finally so the collector stops even when the copy throws; otherwise
                // it would keep the enclosing scope alive.
                progressJob.cancel()
            }
            // The logged speed is in KB/s: 2,048,000 bytes in 1000 ms gives 2000.
            var endMS = SystemClock.uptimeMillis() - startMS
            LoggerFactory.tag("NETWORK_FILE_CLIENT_SMB").e("upload finish(${nativeFile.name}) -> speed: ${nativeFile.length().toFloat() / endMS * 1000 / 1024}kb, time: ${endMS / 1000.0f}s")
        }

        // Rescan the current directory if the file was uploaded into it
        val currentDir = client.currentDir.value
        if (dir.path == currentDir.path) client.scanFiles(client._currentDir.value)
        return@run 1
    } catch (e: Exception) {
        // Every failure, including a name that cannot be resolved, is logged and returned as 0
        // rather than rethrown.
        LoggerFactory.tag("NETWORK_FILE_CLIENT_SMB").error(e, "upload failed(${nativeFile.name})")
        return@run 0
    }
}
