/*
 * Removes remote media files, optionally from one album, by posting their paths to the device's
 * /user/media/delete endpoint through the base class helper on the IO dispatcher.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context

import com.telvevel.client.base.data.data_source.DeviceAPHolder

import io.ktor.client.HttpClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoveRemoteFileFromAlbumUseCase(
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context
) : BaseUseCase(context, httpClient, deviceAPHolder) {
    /**
     * A null filePath skips let, and the elvis throws an Exception, so no request is sent.
     */
    suspend operator fun invoke(albumId: Long? = null, filePath: List<String>?) = filePath?.let {
        withContext(Dispatchers.IO) {
            // A null albumId is still sent under "album_id", as a null value.
            val postData = mapOf("file_path" to it, "album_id" to albumId?.toString())
            postRemoteDataWithNothing(path = "/user/media/delete", params = postData)
        }
    }
        ?: throw Exception("文件不存在")
}
