/*
 * Renames a remote album by posting its id and new name as a PostAlbumParam to the device's
 * /user/album/info endpoint, on the IO dispatcher.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context

import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.protocol.model.response.PostAlbumParam

import io.ktor.client.HttpClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateRemoteAlbumUseCase(
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context
) : BaseUseCase(context, httpClient, deviceAPHolder) {
    suspend operator fun invoke(albumId: Long?, name: String?) {
        // Both null checks run before any network work, so a missing id or name throws at once and
        // smart-casts the value to non-null for the call below.
        albumId ?: throw Exception("相册不存在")
        name ?: throw Exception("相册名称不能为空")
        withContext(Dispatchers.IO) {
            postRemoteDataWithNothing(path = "/user/album/info", params = PostAlbumParam(name, albumId = albumId))
        }
    }
}
