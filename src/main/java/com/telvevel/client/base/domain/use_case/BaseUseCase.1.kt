/*
 * Chooses the hosts a request may try and reacts when a request to one of them fails, with all
 * host state kept in deviceAPHolder. getHostArray hands the holder's device list, current remote
 * host and AP list to HostUtils together with this::checkDeviceOnlineState, and the candidate list
 * comes from there. After a failure, handleError logs by exception kind and then uses nextHost to
 * decide: while another host remains, the current remote host for that path is dropped from the
 * holder; once none remains, the holder disconnects unless the phone is on a local address.
 */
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
    /**
     * Fixed to true, so getHostArray takes the HostUtils branch and handleError may remove dead
     * hosts.
     */
    private val enableSwitchHost = true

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

    /**
     * nextHost is null when the failed host was the last candidate; path is the API path that is
     * appended to the remote host when that host is marked dead.
     */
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
                // Any other exception logs its class name before its message, e.g. "request error:
                // [IOException]Connection reset".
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
}
