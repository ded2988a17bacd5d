/*
 * Fetches the album list for one space from the remote device on the IO dispatcher, through the
 * inherited get helper, and turns a missing response or a non-200 code into a UseCaseException.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context

import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.RemoteData
import com.telvevel.protocol.model.response.RemoteAlbum

import io.ktor.client.HttpClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import m0.LoggerFactory

class GetAllRemoteAlbumUseCase(
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context
): BaseUseCase(context, httpClient, deviceAPHolder) {


    suspend operator fun invoke(
        space: String?,
        containRecently: Boolean = false,
        excludeAlbum: List<Long>? = null
    ): List<RemoteAlbum> {
        // A null space is rejected before any request, with a plain Exception rather than
        // UseCaseException.
        if (space == null) {
            throw Exception("参数错误")
        }
        // Slashes are trimmed from both ends of space, so "/photos/" is sent as "photos"; excluded
        // ids are joined with ", ", so [3, 7] becomes "3, 7".
        return withContext(Dispatchers.IO) {
            // Tries each known host in turn; switches to the host that answered if it was not the first one
            val response: RemoteData<List<RemoteAlbum>>? = get(
                path = "/user/album/list",
                queryParams = mapOf(
                    "space" to space.trim('/'),
                    "exclude_album" to excludeAlbum?.joinToString{ it.toString() },
                    "contain_recently" to containRecently
                )
            )
            // Any code other than 200 is logged, and its msg, if present, becomes the exception
            // message.
            if (response == null) {
                throw UseCaseException("请求失败")
            } else if (response.code != 200) {
                LoggerFactory.getLogger("BASE_USE_CASE").error("请求失败(${null}): ${response.code} -> ${response.msg}")
                throw UseCaseException(response.msg ?: "请求失败")
            }

            // A 200 response with null data throws NullPointerException here.
            response.data!!
        }

    }

}
