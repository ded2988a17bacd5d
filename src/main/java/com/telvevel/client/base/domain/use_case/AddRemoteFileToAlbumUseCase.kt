/*
 * Sends a list of file paths and an album id to the device's media upload endpoint through the
 * inherited post helper on the IO dispatcher, returning the integer carried in the response's data
 * field.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.protocol.model.RemoteData
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddRemoteFileToAlbumUseCase(
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context
): BaseUseCase(
    context,
    httpClient,
    deviceAPHolder
) {
    suspend operator fun invoke(
        albumId: Long?,
        filePath: List<String>?
    ): Int {
        // Null arguments throw a plain Exception before any request is made.
        val mAlbumId = albumId ?: throw Exception("相册不存在")
        val mFilePath = filePath ?: throw Exception("文件不存在")
        return withContext(Dispatchers.IO) {
            val action = "/user/media/upload"
            val params = mapOf(
                "file_path" to mFilePath,
                "album_id" to mAlbumId.toString()
            )
            val results: RemoteData<Int> = post<RemoteData<Int>>(
                apiPath = action,
                param = params
            )
            // A response whose data is null throws NullPointerException here.
            return@withContext results.data!!
        }
    }
}
