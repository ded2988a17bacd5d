/*
 * Fetches a device's info by trying each URL from getHostArray in order and stopping at the first
 * one that returns a parsed response. Requests run on the IO dispatcher and send the current time
 * as the "key" query parameter. If a URL other than the first succeeds, the holder is switched to
 * that URL's origin. Data is returned only when the response code is 200; otherwise a
 * UseCaseException is thrown.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context
import com.telvevel.base.util.time.getCurrentTime
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.NasDeviceInfoRemote
import com.telvevel.protocol.model.RemoteData
import io.ktor.client.HttpClient
import io.ktor.client.features.timeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.Url
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.LoggerFactory
import util.HostUtils

class RequestDeviceInfoUseCase(
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context
) : BaseUseCase(
    context,
    httpClient,
    deviceAPHolder
) {
    suspend operator fun invoke(deviceHost: String): NasDeviceInfoRemote = withContext(Dispatchers.IO) {
        val params = mapOf("key" to getCurrentTime())
        val hosts = getHostArray(deviceHost, "/device/info")
        var response: RemoteData<NasDeviceInfoRemote>? = null
        for (index in 0 until hosts.size) {
            val host = hosts[index]
            try {
                // Local hosts get a 5 s request timeout and all others get 15 s.
                val isLocalIp = HostUtils.isLocalHost(Url(host).host)
                LoggerFactory.getLogger("BASE_USE_CASE").e("start request(get) $host")
                response = httpClient.get<RemoteData<NasDeviceInfoRemote>>(host) {
                    timeout {
                        requestTimeoutMillis = if (isLocalIp) 5_000L else 15_000L
                    }
                    params.forEach { (key, value) -> parameter(key, value) }
                }
                // A fallback host answered: make it the active one
                if (index != 0) {
                    val url = Url(host)
                    val portSuffix = url.port.takeIf { it != 80 }?.let { ":$it" } ?: ""
                    deviceAPHolder.switchHost("${url.protocol.name}://${url.host}$portSuffix")
                }
                break
            } catch (e: Exception) {
                // The next host is passed, or null after the last one, and the loop moves on.
                handleError(e, hosts.getOrNull(index + 1), "/device/info")
            }
        }
        // Response stays null only when every host threw.
        if (response == null) throw UseCaseException("请求失败")
        if (response!!.code != 200) {
            LoggerFactory.getLogger("BASE_USE_CASE").e("请求失败($deviceHost): ${response!!.code} -> ${response!!.msg}")
            throw UseCaseException(response!!.msg ?: "请求失败")
        }
        // A 200 response with null data throws NullPointerException here.
        response!!.data!!
    }
}
