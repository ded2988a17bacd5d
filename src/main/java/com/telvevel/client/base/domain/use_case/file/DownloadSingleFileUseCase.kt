/*
 * Downloads one remote file described by a DownloadFileTask into shared storage, skipping the
 * download when a local copy with the same MD5 already exists. Image, video and audio files are
 * inserted into the MediaStore and addressed by a Uri, while other types fall back to a File in
 * the public Download directory. That Any?-typed target is passed to the stream and delete
 * helpers, which pick their behaviour by its runtime type. After WebDavClient writes the bytes,
 * the target is read back and hashed. A match stores a FileUpdateRecord, and a mismatch deletes
 * the target and throws.
 */
package com.telvevel.client.base.domain.use_case.file

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.telvevel.base.ui.widget.image.deleteMedia
import com.telvevel.base.util.file.getFileMD5s
import com.telvevel.base.util.file.getInputStreamMd5s
import com.telvevel.base.util.time.getCurrentTime
import com.telvevel.client.base.client.webdav.WebDavClient
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.DownloadFileTask
import com.telvevel.client.base.domain.model.FileUpdateRecord
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.client.base.domain.repository.FileUpdateRecordRepository

import io.ktor.http.ContentType

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

import logging.LoggerFactory

class DownloadSingleFileUseCase(
    private val context: Context,
    private val client: WebDavClient,
    private val recordRepository: FileUpdateRecordRepository,
    private val deviceAPHolder: DeviceAPHolder,
) {
    companion object {
        private const val TAG = "DSFUseCase"
    }

    suspend operator fun invoke(task: DownloadFileTask): Int =
        withContext(Dispatchers.IO) {
            val remoteFile = task.remoteFile
            // The extension comes from the subtype of the mime type: "image/jpeg" gives ".jpeg",
            // and a mime type with no slash gives an empty extension.
            val extension = remoteFile.mimeType.split('/').getOrNull(1)
                ?.let { ".$it" }.orEmpty()
            // Naming the file by its server MD5 lets checkFileExist find an earlier download of
            // the same content by display name alone.
            val fileName = "${remoteFile.fileMd5}$extension"
            // 1.文件已经存在
            if (checkFileExist(fileName, task)) {
                LoggerFactory.logger(TAG).e("文件已经存在, 跳过")
                // An existing identical copy is reported with the same result, 1, as a fresh
                // successful download.
                return@withContext 1
            }
            // 2.目标文件不存在, 新建
            val targetFile = getTargetFileObj(remoteFile.mimeType, fileName)
            val outputStream = getTargetFileOutputStream(targetFile)
            if (outputStream == null) {
                LoggerFactory.logger(TAG).e("$targetFile, 无法获取目标文件输出流")
                throw Exception("下载失败")
            }
            // 3.下载文件
            client.downloadSingleFileSync(
                outputStream,
                remoteFile.getFullPath(deviceAPHolder.currentHost.value),
                task.progress,
                MutableStateFlow(remoteFile.size),
            )
            // The target is reopened and hashed, so the check covers what actually landed in
            // storage; if it cannot be reopened the hash is null and falls to the delete branch.
            val md5s = getTargetFileInputStream(targetFile)?.getInputStreamMd5s()
            // 4.验证文件md5
            if (md5s == task.remoteFile.fileMd5) {
                LoggerFactory.logger(TAG).e("$targetFile,文件下载成功")
                // 5.插入记录
                insertFileRecord(task, targetFile.toString())
                LoggerFactory.logger(TAG).e("$targetFile,插入上传记录里, 作为已经上传过的任务")
                1
            } else {
                // The bad copy is removed before throwing, so a corrupt file is not left in shared
                // storage under the MD5 name.
                delete(targetFile)
                throw UseCaseException("下载失败，文件已损坏")
            }
        }

    /**
     * 将文件插入相册, 若插入失败, 则返回File, 指向存在于共享存储的Download目录内的同名文件
     */
    private fun getTargetFileObj(mimeType: String, fileName: String): Any? = context.contentResolver?.let {
        it.insertFileToStore(mimeType, fileName)
    } ?: Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        ?.let { File(it, fileName) }

    /**
     * Any target that is neither Uri nor File maps to null, which invoke turns into an exception.
     */
    private fun getTargetFileOutputStream(targetFileObj: Any?): OutputStream? = when (targetFileObj) {
        is Uri -> context.contentResolver?.openOutputStream(targetFileObj)
        is File -> FileOutputStream(targetFileObj)
        else -> null
    }

    private fun getTargetFileInputStream(targetFileObj: Any?): InputStream?  = when (targetFileObj) {
        is Uri -> context.contentResolver?.openInputStream(targetFileObj)
        is File -> FileInputStream(targetFileObj)
        else -> null
    }

    @SuppressLint("Range")
    private fun checkFileExist(fileName: String, task: DownloadFileTask): Boolean {
        val serverMd5 = task.remoteFile.fileMd5
        val mimeType = task.remoteFile.mimeType
        // contentType is only the type part, e.g. "image" for "image/png", compared with the
        // "image", "video" and "audio" parts of the ContentType wildcards.
        val contentType = ContentType.parse(mimeType).contentType
        LoggerFactory.logger(TAG).e("开始判断文件是否已经存在, fileName:$fileName, contentType=$contentType")
        // On API 29 and below, a non-media file is checked in the Download directory, by hashing
        // the file directly. Image, video and audio are looked up in the media store.
        return if (Build.VERSION.SDK_INT <= 29 && contentType !in listOf(
                ContentType.Image.Any.contentType,
                ContentType.Video.Any.contentType,
                ContentType.Audio.Any.contentType,
            )
        ) {
            // 安卓10以下
            val localMd5 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                ?.let { File(it, fileName) }
                ?.getFileMD5s()
            LoggerFactory.logger(TAG).e("低版本直接判断文件md5即可, fileName:$fileName")
            localMd5 == serverMd5
        } else {
            LoggerFactory.logger(TAG).e("高版本需要读数据库, fileName:$fileName")
            // On API 30 and above, non-media types reach the else branch and return false, so such
            // files are downloaded again every time.
            val collection = when (contentType) {
                ContentType.Image.Any.contentType -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                ContentType.Video.Any.contentType -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                ContentType.Audio.Any.contentType -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else -> {
                    LoggerFactory.logger(TAG).e("查询不到本地文件 mime type 不符, fileName:$fileName, mimeType=$mimeType")
                    return false
                }
            }
            val projection = arrayOf(MediaStore.Images.Media._ID)
            val selection = "${MediaStore.MediaColumns.DISPLAY_NAME}=?"
            var cursor: Cursor? = null
            try {
                // Only the first row matching the display name is hashed; other rows with the same
                // name are ignored.
                cursor = context.contentResolver?.query(collection, projection, selection, arrayOf(fileName), null)
                if (cursor != null && cursor.moveToFirst()) {
                    val idColumn = cursor.getColumnIndex(projection[0])
                    val id = cursor.getLong(idColumn)
                    val uri = ContentUris.withAppendedId(collection, id)
                    val localMd5s = context.contentResolver?.openInputStream(uri)?.getInputStreamMd5s()
                    LoggerFactory.logger(TAG).e("查询到本地文件, file:$uri, 本地md5:$localMd5s, 服务器md5:$serverMd5")
                    return localMd5s == serverMd5
                }
                LoggerFactory.logger(TAG).e("查询不到本地文件, fileName:$fileName, mimeType=$mimeType")
            } catch (e: Exception) {
                // A failure while querying or hashing is treated as "not present", so the caller
                // goes on to download.
                LoggerFactory.logger(TAG).e("获取本地文件md5错误")
            } finally {
                cursor?.close()
            }
            false
        }
    }

    /**
     * 将文件插入到共享空间相册
     */
    private fun ContentResolver.insertFileToStore(mimeType: String, displayName: String): Uri? {
        val contentValues = ContentValues()
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        // 编码为 mime type
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        // Non-media types return null here, which makes getTargetFileObj fall back to a File in
        // the Download directory.
        val collection = when (ContentType.parse(mimeType).contentType) {
            ContentType.Image.Any.contentType -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            ContentType.Video.Any.contentType -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            ContentType.Audio.Any.contentType -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> return null
        }
        return insert(collection, contentValues)
    }

    /**
     * 插入一条完成结束的上传或下载记录
     */
    private suspend fun insertFileRecord(task: DownloadFileTask, targetPath: String) {
        // updateTime carries the server upload time, while createTime marks when this download was
        // recorded locally.
        recordRepository.addFileRecord(
            arrayOf(FileUpdateRecord(
                remoteDeviceId = task.deviceId,
                remoteDeviceUser = task.account,
                fileMd5 = task.remoteFile.fileMd5,
                path = targetPath,
                updateTime = task.remoteFile.uploadTime,
                createTime = getCurrentTime(),
                remotePath = task.remoteFile.path
            ))
        )
    }

    /**
     * A Uri goes through deleteMedia. A File is deleted directly.
     */
    private suspend fun delete(file: Any?) {
        // A null or other target is ignored, so nothing is deleted.
        when (file) {
            is Uri -> deleteMedia(context, listOf(file))
            is File -> file.delete()
            else -> Unit
        }
    }
}
