package com.telvevel.client.base.domain.use_case

import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.RemoteData
import util.HostUtils
import io.ktor.client.HttpClient
import io.ktor.client.features.timeout
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import logging.LoggerFactory

abstract class BaseUseCase(
    protected val httpClient: HttpClient,
    protected val deviceAPHolder: DeviceAPHolder
) {

    /**
     * Posts [content] to each host in turn until one answers. When a fallback host answered,
     * the device switches to that host. The response data is ignored; only its code is checked.
     */
    suspend fun postRemoteDataWithNothing(
        serviceType: String?,
        api: String,
        content: Any?
    ) {
        val hosts = getHostArray(serviceType, api)
        var finalData: RemoteData<*>? = null
        for (index in hosts.indices) {
            val host = hosts[index]
            try {
                val farHost = !HostUtils.isLocalHost(Url(host).host)
                LoggerFactory.getLogger("BASE_USE_CASE").log("start request(post) $host")
                val result = httpClient.post<RemoteData<*>>(host) {
                    timeout {
                        requestTimeoutMillis = when {
                            farHost -> 5 * 1000L
                            else -> 5 * 1000L
                        }
                    }
                    // A null content sends no body and no JSON content type.
                    if (content != null) {
                        contentType(ContentType.Application.Json)
                        body = content
                    }
                }
                finalData = result
                // Only a fallback host is switched to. The stored origin drops port 80 and keeps
                // any other port.
                if (index != 0) {
                    val url = Url(host)
                    deviceAPHolder.switchHost(
                        "${url.protocol.name}://${url.host}" +
                                (url.port.takeIf { it != 80 }?.let { ":$it" } ?: "")
                    )
                }
                // A host that answers ends the loop even when its code is not 200. Only a thrown
                // exception moves on to the next host.
                break
            } catch (e: Exception) {
                // Gets the next host to be tried, or null after the last one.
                handleError(e, hosts.getOrNull(index + 1), api)
            }
        }

        // Reached when every host threw, or when there were no hosts.
        if (finalData == null) {
            throw UseCaseException("请求失败")
        }

        if (finalData!!.code != 200) {
            LoggerFactory.getLogger(this::class.java.simpleName).log("请求失败(${serviceType}): ${finalData!!.code} -> ${finalData!!.msg}")
            throw UseCaseException(finalData!!.msg ?: "请求失败")
        }
    }

}
