package com.telvevel.client.base.domain.use_case

import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.RemoteData
import io.ktor.client.HttpClient
import io.ktor.http.Url
import m0.LoggerFactory

@Suppress("MemberVisibilityCanBePrivate")
abstract class BaseUseCase(protected val httpClient: HttpClient, protected val deviceAPHolder: DeviceAPHolder) {

    /**
     * 请求服务器无预期结果
     */
    @Throws(UseCaseException::class)
    suspend fun getRemoteDataWithNothing(host: String?, api: String, params: Map<String, *>?) {
        var data: RemoteData<*>? = null
        val hosts = getHostArray(host, api)
        for (index in 0..hosts.size) {
            val host = hosts[index]
            try {
                data = get<RemoteData<*>>(host, api, params)
                // A fallback host answered: make it the current one
                if (index != 0) {
                    Url(host).let { url ->
                        val port = if (url.port == 80) "" else ":${url.port}"
                        deviceAPHolder.switchHost("${url.protocol.name}://${url.host}$port")
                    }
                }
                // The first host that responds ends the loop even when its code is not 200; the
                // code is checked below.
                break
            } catch (e: Exception) {
                // Passes the next fallback host, or null after the last one, so handleError knows
                // whether another attempt follows.
                handleError(e, hosts.getOrNull(index + 1), api)
            }
        }
        // Still null when no host responded.
        val res = data ?: throw UseCaseException("请求失败")
        if (res.code != 200) {
            LoggerFactory.getLogger("BASE_USE_CASE").e("请求失败($host): ${res.code} -> ${res.msg}")
            throw UseCaseException(res.msg ?: "请求失败")
        }
    }

}
