/*
 * Deletes an album on the remote side by posting its id, wrapped in PostAlbumParam, through the
 * postRemoteDataWithNothing helper inherited from BaseUseCase, with the call run on the IO
 * dispatcher.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context

import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.protocol.model.response.PostAlbumParam

import io.ktor.client.HttpClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteRemoteAlbumUseCase(
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context
) : BaseUseCase(context, httpClient, deviceAPHolder) {
    suspend operator fun invoke(albumId: Long?) {
        // A null id throws here, before any request is built.
        albumId ?: throw Exception("相册不存在")
        withContext(Dispatchers.IO) {
            val param = PostAlbumParam(albumId = albumId)
            postRemoteDataWithNothing(path = "/user/album/delete", params = param)
        }
    }
}
