/*
 * Copies a remote file into another remote directory over one connection by downloading it to a
 * local cache file and then uploading that file to the target path. Each stage wraps its stream in
 * a progress-reporting stream and builds a SyncNetFile from that stream's progress and speed.
 * Whether or not the copy succeeds, the temporary file is removed and the listing is rescanned if
 * it shows the target directory.
 */
package com.telvevel.client.base.client.ftp

import com.telvevel.base.util.file.ProgressInputStream
import com.telvevel.base.util.file.ProgressOutputStream
import com.telvevel.client.base.model.NetFile
import com.telvevel.client.base.model.SyncNetFile
import com.telvevel.protocol.util.toISO_8859_1
import net.renvatec.client.FtpConnection
import logging.AppLog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

 internal suspend fun FTPClient.copyFileAsyncSuspend(dirPath: String, file: NetFile, connection: FtpConnection): Boolean {
    // 目标为根目录时不加父目录前缀
    val dir = if (dirPath == rootDir.path) null else dirPath
    // Example: copying a.txt into rootDir gives /a.txt, and copying it into /docs gives
    // /docs/a.txt.
    val toPath = "${dir ?: ""}/${file.name}"
    // The millisecond timestamp gives a different temp name to copies of the same file started at
    // different times.
    val tempFile = File(context.externalCacheDir, "temp_${System.currentTimeMillis()}_${file.name}")
    return try {
        val fileSize = connection.getEntry(file.path.toISO_8859_1()).size
        // 1. 从远程路径下载到本地临时文件
        AppLog.tag("NETWORK_FILE_CLIENT_FTP").info("copyFileAsync download -> from ${file.path} to $toPath, totalSize:$fileSize")

        // The SyncNetFile size is twice the file size because the data passes through twice, once
        // down and once up.
        ProgressOutputStream(FileOutputStream(tempFile)).use { fos ->
            SyncNetFile(
                file.name,
                file.path,
                size = fileSize * 2,
                destPath = dirPath,
                progress = fos.progress,
                speed = fos.speed
            )
            connection.retrieve(file.path.toISO_8859_1(), fos)
        }

        AppLog.tag("NETWORK_FILE_CLIENT_FTP").info("copyFileAsync upload -> from ${file.path} to $toPath, totalSize:$fileSize")
        // 2. 从本地临时文件上传到目标路径
        ProgressInputStream(FileInputStream(tempFile),fileSize.toLong()).use { fis ->
            SyncNetFile(
                file.name,
                file.path,
                size = fileSize * 2,
                destPath = dirPath,
                progress = fis.progress,
                speed = fis.speed
            )
            connection.upload(toPath.toISO_8859_1(), fis)
        }
        AppLog.tag("NETWORK_FILE_CLIENT_FTP").info("copyFileAsync success ${file.path} to $toPath")
        true
    } catch (e: Exception) {
        AppLog.tag("NETWORK_FILE_CLIENT_FTP").error(e, "copyFileAsync failed")
        // A failure in either stage closes the connection and returns false.
        connection.disconnect()
        false
    } finally {
        if (tempFile.exists()) {
            tempFile.delete()
        }
        // The rescan runs only when the destination is the directory being shown, so the new file
        // appears there.
        if (dirPath == currentDir.value.path) {
            scanFiles(_currentDir.value)
        }
    }
}
