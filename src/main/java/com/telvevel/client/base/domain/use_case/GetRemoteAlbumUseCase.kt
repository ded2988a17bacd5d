/*
 * Fetches one album's info by sending a GET with the album id and a current-time key to each host
 * from getHostArray in turn, stopping at the first that answers. If that host was not the first
 * candidate, it becomes the device's current host through deviceAPHolder. The reply's code is then
 * checked and its data returned.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context
import com.telvevel.base.util.time.getCurrentTime
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.RemoteData
import com.telvevel.protocol.model.response.RemoteAlbum
import io.ktor.client.HttpClient
import io.ktor.http.Url
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.LoggerFactory

class GetRemoteAlbumUseCase(
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context
) : BaseUseCase(context, httpClient, deviceAPHolder) {

    /**
     * Runs on the IO dispatcher and throws before any request if either argument is null.
     */
    suspend operator fun invoke(path: String?, albumId: Long?): RemoteAlbum {
        if (path == null) throw Exception("请求路径为空")
        if (albumId == null) throw Exception("参数错误")
        return withContext(Dispatchers.IO) {
            var response: RemoteData<RemoteAlbum>? = null
            val params = mapOf(
                "album_id" to albumId,
                "key" to getCurrentTime()
            )
            val hosts = getHostArray(null, "/user/album/info")
            // Try the hosts in order until one of them answers
            for (index in hosts.indices) {
                val host = hosts[index]
                try {
                    response = request<RemoteData<RemoteAlbum>>(
                        url = host,
                        method = "get",
                        params = params
                    )
                    // A fallback host answered, so make it the current one
                    if (index != 0) {
                        val url = Url(host)
                        val port = if (url.port == 80) "" else ":${url.port}"
                        deviceAPHolder.switchHost("${url.protocol.name}://${url.host}${port}")
                    }
                    break
                } catch (e: Exception) {
                    // A failure moves on to the next host; after the last host, null is passed as
                    // the next one.
                    handleError(e, hosts.getOrNull(index + 1), "/user/album/info")
                }
            }

            // Reached when every host threw, or when the host list is empty.
            if (response == null) {
                throw UseCaseException("请求失败")
            }

            // A code other than 200 is logged, and its message becomes the exception text when
            // present.
            if (response!!.code != 200) {
                LoggerFactory.getLogger("BASE_USE_CASE")
                    .e("请求失败(null): ${response!!.code} -> ${response!!.msg}")
                throw UseCaseException(response!!.msg ?: "请求失败")
            }

            return@withContext response!!.data!!
        }
    }
}
