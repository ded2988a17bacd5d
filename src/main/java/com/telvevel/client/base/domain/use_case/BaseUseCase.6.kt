/*
 * Runs HTTP calls against a list of hosts and falls back from one host to the next. post and
 * postRemoteData build the request for each host, innerRequest tries the hosts from getHostArray
 * in order, and handleError decides after each failure whether to go on or throw. A failed host is
 * skipped only for timeout, connect, socket or unknown-host errors, and only when the next host is
 * a domain name or a reachable IP that shares its first three dotted parts with the phone's Wi-Fi
 * address. When a later host succeeds, deviceAPHolder is switched to it.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Intent
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.RemoteData
import network.HostUtils
import network.NetworkState
import logger.LoggerFactory
import io.ktor.client.HttpClient
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.HttpRequestTimeoutException
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.timeout
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.network.sockets.ConnectTimeoutException
import io.ktor.network.sockets.SocketTimeoutException
import java.net.ConnectException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

abstract class BaseUseCase(
    val httpClient: HttpClient,
    val deviceAPHolder: DeviceAPHolder,
) {

    /**
     * 依次尝试所有host，直到请求成功
     */
    suspend inline fun <T : Any> innerRequest(
        path: String?,
        hostType: String,
        action: (host: String) -> T,
    ): T {
        val array = getHostArray(path, hostType)
        var result: T? = null

        for (i in 0..array.size) {
            val current = array[i]

            try {
                result = action.invoke(current)
                if (0 != i) {
                    // 切换到请求成功的host，端口80时省略
                    val url = Url(current)
                    val port = url.port.takeIf { it != 80 }?.let { ":$it" } ?: ""
                    deviceAPHolder.switchHost("${url.protocol.name}://${url.host}$port")
                }
            } catch (e: Exception) {
                // handleError either returns, letting the loop try the next host, or throws, which
                // ends innerRequest with that exception.
                handleError(
                    exception = e,
                    nextHost = array.getOrNull(i + 1),
                    hostType = hostType,
                )
                continue
            }

            // The first success stops the loop, so later hosts are never called.
            break
        }

        return result ?: throw UseCaseException("请求失败")
    }

    suspend inline fun <reified T : Any> post(
        path: String?,
        hostType: String,
        param: Any?,
    ): T {
        // Each host string is used as the full request URL.
        return innerRequest(path, hostType) { host ->
            val isIpAddress = HostUtils.isIpAddress(Url(host).host)
            LoggerFactory.getLogger("BASE_USE_CASE").e("start request(post) $host")
            httpClient.post<T>(host) {
                timeout {
                    // Hosts given by domain name get no request timeout, while IP hosts keep
                    // whatever timeout the client already has.
                    if (!isIpAddress) {
                        requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS
                    }
                }
                // With a null param, no body or content type is sent.
                if (param != null) {
                    contentType(ContentType.Application.Json)
                    body = param
                }
            }
        }
    }

    suspend inline fun <reified T : Any> postRemoteData(
        path: String?,
        hostType: String,
        param: Any?,
    ): T {
        val send = post<RemoteData<T>>(path, hostType, param)

        // Both 200 and 20000 count as success; any other code throws, carrying the server message
        // when there is one.
        when(send.code) {
            200, 20000 -> {
                /* 200, 20000: Success */
            }

            else -> {
                LoggerFactory.getLogger("BASE_USE_CASE").e("请求失败($path/$hostType): param:$param, ${send.code} -> ${send.msg}")
                throw UseCaseException(send.msg ?: "请求失败")
            }
        }
        return send.data!!
    }

    suspend fun handleError(
        exception: Exception,
        nextHost: String?,
        hostType: String,
    ) {
        // These three flags sort the failure. Only they allow moving on to another host.
        val isTimeout = exception is SocketTimeoutException || exception is ConnectTimeoutException
                || exception is HttpRequestTimeoutException
        val isConnectFailed = exception is ConnectException || exception is SocketException
        val isUnknownHost = exception is UnknownHostException
        val canContinue = isTimeout || isConnectFailed || isUnknownHost

        LoggerFactory.getLogger("BASE_USE_CASE").e("request($hostType) error, isTimeOut:$isTimeout, isConnectFailed:$isConnectFailed -> ${exception.javaClass.name}, msg=${exception.message}")
        // This check comes first so that a request timeout is handled as a timeout and not
        // rethrown as a cancellation.
        if (exception is HttpRequestTimeoutException) {
            /* 超时异常不当作取消处理 */
        } else if (exception is CancellationException) {
            // Cancellation is rethrown unchanged so that the fallback never swallows coroutine
            // cancellation.
            throw exception
        }

        // 继续请求前先检查是否离线
        if (isTimeout || isConnectFailed) {
            LoggerFactory.getLogger("BASE_USE_CASE").e("开始检查设备是否在线")
            val stage1 = checkDeviceOnlineState()
            // Only an explicit false counts as offline. It broadcasts and throws at once, whatever
            // hosts remain.
            if (stage1 == false) {
                // offline, broadcast and throw
                context.sendBroadcast(Intent("nas_device_offline_action"))
                throw (exception as? UseCaseException) ?: UseCaseException("设备离线", null, 1)
            }
        }

        // The error text is picked by exception type, e.g. UnknownHostException gives 连接失败 and a
        // ClientRequestException with status 404 gives 连接失败(404).
        val errorMessage = when {
            isTimeout -> "连接超时"
            exception is ConnectException || isUnknownHost -> "连接失败"
            exception is ClientRequestException -> "连接失败(${exception.response.status.value})"
            else -> "请求失败"
        }

        val url = nextHost
        // Errors that can't continue, such as HTTP status errors, or running out of hosts, fall
        // through to the throw below.
        if (canContinue && url != null) {
            LoggerFactory.getLogger("BASE_USE_CASE").e("请求失败，尝试下一个host: $url$hostType")
            val host = Url(url).host

            /* 域名不用检查 */
            if (!HostUtils.isIpAddress(host)) {
                return
            }

            // 如果不在同一网段，则停止请求
            if (isLanIpAvailable(host)) {
                // 继续请求下一个
                return
            }
        }

        // An existing UseCaseException is passed on as is, keeping its own message.
        throw (exception as? UseCaseException) ?: UseCaseException(errorMessage)
    }

    /**
     * Returns true only on Wi-Fi, with a matching address prefix and a reachable host. Any
     * exception yields false.
     */
    fun isLanIpAvailable(host: String?): Boolean {
        return try {
            if (NetworkState.isWifiConnected()) {
                // 检查ip网段
                val remote = host?.split(".")
                val ipAddress = NetworkState.getIpAddress()
                val local = ipAddress.split(".")
                var inSubnet = true
                for (i in 0 until 3) {
                    if (remote?.getOrNull(i) != local.getOrNull(i)) {
                        inSubnet = false
                    }
                }
                if (!inSubnet) {
                    LoggerFactory.getLogger("BASE_USE_CASE").log("不在同一网段:$host, $ipAddress")
                    return false
                }

                return NetworkState.isHostReachable(host)
            } else {
                LoggerFactory.getLogger("BASE_USE_CASE").log("未连接wifi")
                false
            }
        } catch (e: Exception) {
            false
        }
    }
}
