/*
 * Deletes a remote path and returns how many entries were removed. A plain file is removed with
 * DELE. A directory is listed, each child is passed to deleteFileAsync one level deeper, and the
 * emptied directory is then removed with RMD. Only the outermost call, at level 0, rescans the
 * current directory.
 */
package com.telvevel.client.base.client.ftp

import com.telvevel.protocol.util.toISO_8859_1
import com.telvevel.protocol.util.toUTF_8
import net.renvatec.client.FtpConnection
import net.renvatec.client.FtpReply
import logging.AppLog

internal suspend fun FTPClient.deleteFileAsyncStep(path: String, delCount: Int, client: FtpConnection, level: Int): Int {
    return try {
        // delCount seeds the running total, and each child call starts its own count at 0.
        var deleteCount = delCount
        // 尝试获取文件信息
        val isoPath = path.toISO_8859_1()
        val ftpFile = client.getEntry(isoPath)
        if (ftpFile == null) {
            AppLog.tag("NETWORK_FILE_CLIENT_FTP").info("delete file not exist: $path")
            // A missing path counts as zero deletions rather than an error.
            return 0
        }
        if (!ftpFile.isDirectory) {
            // 普通文件，直接删除
            val isFileDeleted = FtpReply.isPositiveCompletion(client.sendCommand("DELE", isoPath))
            if (isFileDeleted) {
                AppLog.tag("NETWORK_FILE_CLIENT_FTP").info("delete single file: $path")
                deleteCount++
            } else {
                AppLog.tag("NETWORK_FILE_CLIENT_FTP").info("delete single file failed: $path")
            }
        } else {
            // 文件夹，先递归删除内容
            val files = client.listFiles(isoPath)
            files.forEach { subFile ->
                val childPath = "$path/${subFile.name.toUTF_8()}"
                // Child names are turned back to UTF-8 before joining because the child path is
                // re-encoded on the next call. Example: for /a holding x and y, the count is 1 +
                // 1, and RMD makes it 3.
                deleteCount += deleteFileAsync(client, level + 1, 0, childPath)
            }
            // 文件夹内容都删完后再删除自身
            val isDirDeleted = FtpReply.isPositiveCompletion(client.sendCommand("RMD", isoPath))
            if (isDirDeleted) {
                AppLog.tag("NETWORK_FILE_CLIENT_FTP").info("delete empty dir: $path")
                deleteCount++
            } else {
                AppLog.tag("NETWORK_FILE_CLIENT_FTP").info("delete empty dir failed: $path")
            }
        }
        if (level == 0) {
            // 最外层刷新当前目录
            scanFiles(_currentDir.value)
        }
        deleteCount
    } catch (e: Exception) {
        AppLog.tag("NETWORK_FILE_CLIENT_FTP").error(e, "delete file failed")
        // Any exception closes the connection and returns 0, which drops the counts already
        // gathered at this level.
        client.disconnect()
        0
    }
}
