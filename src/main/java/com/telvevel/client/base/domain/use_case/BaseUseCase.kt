package com.telvevel.client.base.domain.use_case

import android.content.Context
import com.telvevel.base.util.time.getCurrentTime
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.RemoteData
import io.ktor.client.HttpClient
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.HttpRequestTimeoutException
import io.ktor.client.features.ResponseException
import io.ktor.client.features.timeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.Url
import java.net.SocketTimeoutException
import java.nio.channels.UnresolvedAddressException
import logging.Logger
import util.HostUtils

abstract class BaseUseCase(
    private val context: Context,
    val httpClient: HttpClient,
    val deviceAPHolder: DeviceAPHolder
) {
    private val enableSwitchHost = true

    /**
     * Returns null, not false, when there is no remote host or the probe throws, so callers can
     * tell "unknown" apart from "offline". It returns true when status is anything other than 0.
     */
    private suspend fun checkDeviceOnlineState(): Boolean? {
        return try {
            val device = deviceAPHolder.currentRemoteHost
            if (device == null) {
                Logger.tag("BASE_USE_CASE").error("无外网地址")
                null
            } else {
                // The current time as `key` gives every probe a distinct URL.
                val response = httpClient.get<RemoteData<Any?>>(
                    "${device.trimEnd('/')}?key=${getCurrentTime()}"
                )
                Logger.tag("BASE_USE_CASE").error("check online: $response")
                response.status !=  0
            }
        } catch (e: Exception) {
            Logger.tag("BASE_USE_CASE").error("check online failed: ${e.javaClass.simpleName}-${e.message}")
            null
        }
    }

    fun getHostArray(keyword: String?, api: String): List<String>{
        return if (enableSwitchHost) {
            HostUtils(this::checkDeviceOnlineState).getDeviceApList(
                deviceAPHolder.deviceList,
                deviceAPHolder.currentRemoteHost,
                deviceAPHolder.apList,
                api
            )
        } else {
            deviceAPHolder.mainHostList.let {
                // Without host switching, the local host joined with the path is appended after
                // the main hosts whenever it is set.
                if (deviceAPHolder.currentLocalHost != null) it + "${deviceAPHolder.currentLocalHost!!.trimEnd('/')}${api}"
                else it
            }
        }
    }

    suspend fun handleError(e: Exception, nextHost: String?, path: String){
        when (e) {
            is ResponseException -> {
                if (e.response.status.value == 401) {
                    //令牌过期
                } else {
                    Logger.tag("BASE_USE_CASE").error("[${e.response.call.request.url}] response status=${e.response.status.value}")
                    //其他错误
                }
            }
            is ClientRequestException -> {
                Logger.tag("BASE_USE_CASE").error("[${e.response.call.request.url}] request failed: status(${e.response.status.value})")
            }
            is SocketTimeoutException -> {
                Logger.tag("BASE_USE_CASE").error("timeout: ${e.message}")
            }
            is  HttpRequestTimeoutException -> {
                Logger.tag("BASE_USE_CASE").error("request timeout: ${e.message}")
            }
            is UnresolvedAddressException -> {
                Logger.tag("BASE_USE_CASE").error("hostname resolve failed")
            }
            else -> {
                Logger.tag("BASE_USE_CASE").error("request error: [${e::class.simpleName}]${e.message}")
            }
        }
        // Another host is still to be tried, so the current remote host joined with this path is
        // dropped from the holder first.
        nextHost?.let {
            if (enableSwitchHost && deviceAPHolder.currentRemoteHost != null) {
                deviceAPHolder.removeDeadHost("${deviceAPHolder.currentRemoteHost}${path}")
            }
        }
        // The last host has failed. Unless the device is on a local address, the connection is
        // dropped.
        if (nextHost == null) {
            if (!HostUtils.isLocalAddr(context)) {
                //无法使用主机，断开WIFI连接
                deviceAPHolder.disconnect()
            }
        }
    }

    @Throws(UseCaseException::class)
    suspend inline fun <reified T> get(
        keyword: String? = null,
        path: String,
        queryParams: Map<String, *>? = null
    ): T {

        var response: T? = null

        val hostArray = getHostArray(keyword, path)
        for (index in hostArray.indices) {
            val host = hostArray[index]
            try {
                val isProxy = HostUtils.isLocalHost(Url(host).host)
                Logger.tag("BASE_USE_CASE").error("start request(get) $host")
                response = httpClient.get<T>(host) {
                    timeout {
                        // Local (proxy) hosts get 20000 ms and all other hosts get 5000 ms.
                        requestTimeoutMillis =  if (!isProxy) 5000 else 20000
                    }
                    queryParams?.iterator()?.forEach { (k,v) ->
                        parameter(k, v)
                    }
                }
                //上一个请求失败,更换主机
                if (index != 0) {
                    deviceAPHolder.switchHost(Url(host).run {
                        "${protocol.name}://${this.host}${if (port != 80) ":$port" else ""}"
                    })
                }
                break
            } catch (e: Exception) {
                // getOrNull yields null on the last host, which tells handleError there is no
                // fallback left.
                handleError(e, hostArray.getOrNull(index + 1), path)
            }
        }

        // Reached with null when the host list is empty or every host failed.
        return response ?: throw UseCaseException("请求失败")
    }

    protected suspend inline fun <reified T> getRemoteData(
        keyword: String? = null,
        path: String,
        queryParams: Map<String, Any?>? = null
    ): T {

        var response: RemoteData<T>? = null

        val hostArray = getHostArray(keyword, path)
        for (index in hostArray.indices) {
            val host = hostArray[index]
            try {
                val isProxy = HostUtils.isLocalHost(Url(host).host)
                Logger.tag("BASE_USE_CASE").error("start request(get) $host")
                response = httpClient.get<RemoteData<T>>(host) {
                    timeout {
                        requestTimeoutMillis =  if (!isProxy) 5000 else 20000
                    }
                    queryParams?.iterator()?.forEach { (k,v) ->
                        parameter(k, v)
                    }
                }
                //上一个请求失败,更换主机
                if (index != 0) {
                    deviceAPHolder.switchHost(Url(host).run {
                        "${protocol.name}://${this.host}${if (port != 80) ":$port" else ""}"
                    })
                }
                break
            } catch (e: Exception) {
                handleError(e, hostArray.getOrNull(index + 1), path)
            }
        }

        return response?.let {
            // Only code 200 unwraps data. Any other code is thrown with the server's msg, or a
            // generic message when msg is null.
            if (it.code == 200) it.data!!
            else {
                Logger.tag("BASE_USE_CASE").error("请求失败($keyword): ${it.code} -> ${it.msg}")
                throw UseCaseException(it.msg ?: "请求失败")
            }
        } ?: throw UseCaseException("请求失败")
    }
}
