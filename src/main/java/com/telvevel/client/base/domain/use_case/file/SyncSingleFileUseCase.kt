/*
 * Uploads one media item over WebDAV and records the upload locally. The remote save path is built
 * from the task's space path, subpath, file name and an extension derived from the MIME type. When
 * the task's from is 0 and a record with that exact path already exists, the upload is skipped.
 * Otherwise the content is hashed and uploaded with extra parameters, and a FileUpdateRecord keyed
 * by the local URI or path is stored. openInputStream is called twice, once for the MD5 and once
 * for the upload body.
 */
package com.telvevel.client.base.domain.use_case.file

import android.content.Context
import android.os.Build
import android.provider.MediaStore
import com.telvevel.base.util.file.getInputStreamMd5s
import com.telvevel.base.util.time.getCurrentTime
import com.telvevel.client.base.client.webdav.WebDavClient
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.FileUpdateRecord
import com.telvevel.client.base.domain.model.UploadFileTask
import com.telvevel.client.base.domain.repository.FileUpdateRecordRepository
import com.telvevel.client.base.model.NetFile
import io.ktor.http.ContentType
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logger.LoggerFactory

/**
 * 上传单个文件，并将上传结果添加到本地记录中
 **/
class SyncSingleFileUseCase(
    private val deviceAPHolder: DeviceAPHolder,
    private val context: Context,
    private val client: WebDavClient,
    private val recordRepository: FileUpdateRecordRepository,
) {

    suspend operator fun invoke(taskStartTime: Long, user: String, task: UploadFileTask): Int {
        return withContext(Dispatchers.IO) {
            // The record key is the content URI when present, otherwise the file path. The same
            // key is written into the new record, so later runs find it.
            val md5LocalUri = (task.mediaData.uri?.toString() ?: task.mediaData.path)
            val uploaded = recordRepository.getFileRecord(task.deviceId, user, md5LocalUri)
            val uploadPath = task.spacePath.trim('/')
            val uploadName = task.pathWithoutSpace.trimStart('/')
            // Example: mimeType image/jpeg gives subtype jpeg, which is mapped to jpg, so the
            // postfix is .jpg. An empty subtype becomes null, and no postfix is added.
            val subType = ContentType.parse(task.mediaData.mimeType).contentSubtype.ifEmpty { null }.let {
                if (it == "jpeg")
                    "jpg"
                else
                    it
            }
            val filePostfix = subType?.let{".$it"}.orEmpty()
            // Example: spacePath /space/, pathWithoutSpace /a/b, fileName photo and mimeType
            // image/png give /space/a/b/photo.png.
            val savePath = "/" + uploadPath + "/" + uploadName + "/" + task.mediaData.fileName + filePostfix
            // Only a record whose remote path matches exactly counts; records of the same local
            // item saved under another path do not.
            val recordedTask = uploaded.firstOrNull {
                it.remotePath == savePath
            }
            //如果记录为已上传过，执行跳过操作
            if (task.from == 0 && recordedTask != null) {
                LoggerFactory.getLogger("UploadFileUseCase").log(task.mediaData.path + " -> 已经记录为上传过的文件")
                return@withContext 1
            }
            val requestPath =
                    deviceAPHolder.currentHost.value.trimEnd('/') + "" + savePath
            val netFile = NetFile(
                    name = savePath, fullRemotePath = requestPath
                )
            // The hash and the upload each open their own stream from the same source.
            val md5 = openInputStream(task).getInputStreamMd5s()
            val params = mapOf(
                "conflict_rule" to (task.conflictRule),
                "album_id" to task.albumId,
                //按文件URI来获取md5
                "file_md5" to md5,
                "file_create_time" to task.mediaData.createTime
            )
            //上传文件
            val result = client.uploadSingleFileSync(
                netFile,
                task.mediaData.fileName,
                openInputStream(task),
                task.progress,
                false,
                // A missing album id or md5 is left out rather than sent as "null".
                params.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
            )
            // A non-positive result aborts before any record is written, so a failed upload is
            // never stored as done.
            if (result <= 0) {
                throw Exception("")
            }
            //添加上传成功记录
            val log =
                    requestPath + " \n " + "${params.entries.joinToString { "${it.key}: ${it.value}" }}" + " -> 执行上传完毕"
            LoggerFactory.getLogger("UploadFileUseCase").log(log)
            val now = getCurrentTime()
            // A re-upload keeps the existing record's createTime, and a new item takes the task
            // start time. updateTime is always the current time.
            val updateTime = recordedTask?.createTime ?: taskStartTime
            val record = FileUpdateRecord(
            remoteDeviceId = task.deviceId,
            remoteDeviceUser = user,
            path = md5LocalUri,
            fileMd5 = md5 ?: "",
            updateTime = now,
            remotePath = savePath,
            createTime = updateTime,
            uploadTime = taskStartTime
            )
            recordRepository.addFileRecord(arrayOf(record))
            LoggerFactory.getLogger("UploadFileUseCase").log(task.mediaData.path + " -> 执行上传完毕, 添加到本地记录中\n" + record)
            1
        }
    }

    // 优先通过Uri打开（图片请求原始文件），失败则回退到本地文件路径
    private fun openInputStream(task: UploadFileTask): InputStream {
        val uri = task.mediaData.uri
        var stream: InputStream? = null
        // Requesting the original file through MediaStore needs Android Q or later. On older
        // versions, or without a URI, the local file path is used.
        if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val originalUri = if (task.mediaData.mimeType.startsWith("image")) {
                    MediaStore.setRequireOriginal(uri)
                } else {
                    uri
                }
                stream = context.contentResolver.openInputStream(originalUri)
                LoggerFactory.getLogger("UploadFileUseCase").log("openInputStream success by require original: $originalUri")
            } catch (e: Exception) {
                LoggerFactory.getLogger("UploadFileUseCase").error(e, "")
                // If the original-file request fails, the plain URI is tried; an exception here
                // propagates to the caller.
                stream = context.contentResolver.openInputStream(uri)
                LoggerFactory.getLogger("UploadFileUseCase").log("openInputStream success: $uri")
            }
        }
        // This also covers a resolver that returned null.
        if (stream == null) {
            stream = FileInputStream(File(task.mediaData.path))
            LoggerFactory.getLogger("UploadFileUseCase").log("openInputStream success by file: ${task.mediaData.path}")
        }
        return stream
    }
}
