/*
 * Wraps Ktor HTTP calls to a device in a host-fallback loop and unwraps its RemoteData envelope.
 * Most helpers build a candidate list with getHostArray: the requested or current host, and then
 * possibly the holder's next host. They try each candidate in order and pass any failure to
 * handleError, which either returns so the loop tries the next candidate or throws a
 * UseCaseException. When a later candidate answers, its protocol, host and port are written back
 * through deviceAPHolder.switchHost, so later calls start from that host. Envelope helpers then
 * treat code 200 as success, and some also accept 20000; any other code throws with the server's
 * msg.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.internal.StabilityInferred
import com.telvevel.base.util.time.getCurrentTime
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.RemoteData
import io.ktor.client.HttpClient
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.HttpRequestTimeoutException
import io.ktor.client.features.timeout
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.content.PartData
import io.ktor.http.contentType
import io.ktor.network.sockets.ConnectTimeoutException
import io.ktor.network.sockets.SocketTimeoutException
import java.net.ConnectException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import logging.Logger
import logging.LoggerFactory
import network.NetworkState
import util.HostUtils

/**
 * Subclasses share one deviceAPHolder, and each successful fallback changes the current host that
 * every later call starts from.
 */
@StabilityInferred(parameters = 0)
abstract class BaseUseCase(
    val context: Context,
    val httpClient: HttpClient,
    val deviceAPHolder: DeviceAPHolder
) {
    /**
     * When overridden to false, getHostArray returns only the first host, so handleError is called
     * with no next host and every failure throws.
     */
    open val enableSwitchHost: Boolean = true

    /**
     * Returns one of three results: true when the remote host answered with a non-zero status,
     * false when it answered 0, and null when there is no remote host or the check itself failed.
     */
    private suspend fun checkDeviceOnlineState(): Boolean? {
        return try {
            val device = deviceAPHolder.currentRemoteHost
            if (device == null) {
                Logger.tag("BASE_USE_CASE").error("无外网地址")
                null
            } else {
                // The current time is sent as the key value, so each check uses a distinct URL.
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

    // The requested host comes first; the next host is only added when no host was given and switching is enabled.
    fun getHostArray(
        keyword: String?,
        api: String
    ): List<String> {
        var path = "${keyword ?: deviceAPHolder.currentHost.value}"
            .trimEnd(*charArrayOf()) + api
        val nextPath = if (keyword == null && enableSwitchHost) {
            "${deviceAPHolder.nextHost ?: return listOfNotNull(path, null)}".trimEnd(*charArrayOf()) + api
        } else null
        return listOfNotNull(path, nextPath)
    }

    suspend fun handleError(
        exception: Exception,
        nextHost: String?,
        hostType: String,
    ) {
        // Only these three groups count as network failures that allow moving on to another host;
        // any other exception ends with a throw.
        val isTimeout = exception is SocketTimeoutException || exception is ConnectTimeoutException
                || exception is HttpRequestTimeoutException
        val isConnectFailed = exception is ConnectException || exception is SocketException
        val isUnknownHost = exception is UnknownHostException
        val canContinue = isTimeout || isConnectFailed || isUnknownHost

        LoggerFactory.getLogger("BASE_USE_CASE").e("request($hostType) error, isTimeOut:$isTimeout, isConnectFailed:$isConnectFailed -> ${exception.javaClass.name}, msg=${exception.message}")
        // Ktor's HttpRequestTimeoutException extends CancellationException, so it must be matched
        // first, or a request timeout would be rethrown as a coroutine cancellation.
        if (exception is HttpRequestTimeoutException) {
            /* 超时异常不当作取消处理 */
        } else if (exception is CancellationException) {
            // Real cancellations are rethrown unchanged, so a cancelled coroutine stops instead of
            // being retried on the next host.
            throw exception
        }

        // 继续请求前先检查是否离线
        if (isTimeout || isConnectFailed) {
            LoggerFactory.getLogger("BASE_USE_CASE").e("开始检查设备是否在线")
            // Only an explicit false counts as offline; a null result, meaning unknown, falls
            // through to the normal retry logic.
            val stage1 = checkDeviceOnlineState()
            if (stage1 == false) {
                // offline, broadcast and throw
                context.sendBroadcast(Intent("nas_device_offline_action"))
                // An exception that is already a UseCaseException is rethrown as it is; otherwise
                // a new one carries the offline message and code 1.
                throw (exception as? UseCaseException) ?: UseCaseException("设备离线", null, 1)
            }
        }

        // A SocketException that is not a ConnectException gets the generic message; an HTTP error
        // status is appended, as in "连接失败(404)".
        val errorMessage = when {
            isTimeout -> "连接超时"
            exception is ConnectException || isUnknownHost -> "连接失败"
            exception is ClientRequestException -> "连接失败(${exception.response.status.value})"
            else -> "请求失败"
        }

        val url = nextHost
        // Returning normally tells the caller's loop to try the next host. With no next host this
        // block is skipped and the method throws, so the failure of the last candidate always
        // escapes.
        if (canContinue && url != null) {
            LoggerFactory.getLogger("BASE_USE_CASE").e("请求失败，尝试下一个host: $url$hostType")
            val host = Url(url).host

            /* 域名不用检查 */
            if (!HostUtils.isIpV4Address(host)) {
                // Domain-name hosts are retried without any subnet or reachability check.
                return
            }

            // 如果不在同一网段，则停止请求
            if (isLanIpAvailable(host)) {
                // 继续请求下一个
                return
            }
        }

        throw (exception as? UseCaseException) ?: UseCaseException(errorMessage)
    }

    /**
     * Returns true only when Wi-Fi is connected, the host shares the first three dot-separated
     * parts with the local IP, and the host is reachable; any exception yields false.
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

    /**
     * Returns the decoded body as T. The loop ends either by break after a success or by
     * handleError throwing, because the last host has no next host.
     */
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
                        // Local proxy hosts get a longer total time (20 s) but a shorter connect
                        // time (3 s). Other hosts get 5 s total and 10 s to connect.
                        requestTimeoutMillis =  if (!isProxy) 5000 else 20000
                        connectTimeoutMillis = if (isProxy) 3_000L else 10_000L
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
                // The catch also receives cancellations, but handleError rethrows them; a normal
                // return moves on to the next candidate.
                handleError(e, hostArray.getOrNull(index + 1), path)
            }
        }

        // Because a failed last host throws inside handleError, this throw is reached only when
        // the successful call itself produced null.
        return response ?: throw UseCaseException("请求失败")
    }

    /**
     * This works like get, but decodes a RemoteData envelope and returns its data. Only code 200
     * counts as success here.
     */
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
                        connectTimeoutMillis = if (isProxy) 3_000L else 10_000L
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
            // The data field is asserted non-null, so a 200 response with null data throws
            // NullPointerException rather than UseCaseException.
            if (it.code == 200) it.data!!
            else {
                Logger.tag("BASE_USE_CASE").error("请求失败($keyword): ${it.code} -> ${it.msg}")
                throw UseCaseException(it.msg ?: "请求失败")
            }
        } ?: throw UseCaseException("请求失败")
    }

    /**
     * 请求服务器无预期结果
     */
    @Throws(UseCaseException::class)
    suspend fun getRemoteDataWithNothing(host: String?, api: String, params: Map<String, *>?) {
        // The retry loop matches get, but no log is written before each attempt and the payload is
        // discarded after the code check.
        var data: RemoteData<*>? = null
        val hosts = getHostArray(host, api)
        for (index in hosts.indices) {
            // This loop variable shadows the host parameter; after the loop, host refers to the
            // parameter again, which is what the failure log prints.
            val host = hosts[index]
            try {
                val isProxy = HostUtils.isLocalHost(Url(host).host)
                data = httpClient.get<RemoteData<*>>(host) {
                    timeout {
                        requestTimeoutMillis =  if (!isProxy) 5000 else 20000
                        connectTimeoutMillis = if (isProxy) 3_000L else 10_000L
                    }
                    params?.iterator()?.forEach { (k,v) ->
                        parameter(k, v)
                    }
                }
                // A fallback host answered: make it the current one
                if (index != 0) {
                    Url(host).let { url ->
                        val port = if (url.port == 80) "" else ":${url.port}"
                        deviceAPHolder.switchHost("${url.protocol.name}://${url.host}$port")
                    }
                }
                break
            } catch (e: Exception) {
                handleError(e, hosts.getOrNull(index + 1), api)
            }
        }
        val res = data ?: throw UseCaseException("请求失败")
        if (res.code != 200) {
            LoggerFactory.getLogger("BASE_USE_CASE").e("请求失败($host): ${res.code} -> ${res.msg}")
            throw UseCaseException(res.msg ?: "请求失败")
        }
    }

    /**
     * 本质上是一个内置重试方法，或者说：它含有重试机制
     * @param baseUrl  基础URL
     * @param block  业务方法
     * @throws Exception 异常
     */
    suspend inline fun <T> innerRequest(
        baseUrl: String? = null,
        apiPath: String,
        block: (String) -> T?
    ): T {
        // Runs block once per candidate URL with the same fallback and host switching as the other
        // helpers. The block receives the full URL and returns the result.
        val hosts = getHostArray(baseUrl, apiPath)
        var res: T? = null;
        for ((index, host) in hosts.withIndex()) {
            val nextBaseUrl: String? = hosts.getOrNull(index + 1)
            try {
                // Since the function is inline, block is inlined at the call site and may call
                // suspend functions such as httpClient.post.
                res = block(host);
                if (index != 0) {
                    val next = Url(host)
                    // 更换 IP 来源
                    deviceAPHolder.switchHost(
                        StringBuilder()
                            .append(next.protocol.name)
                            .append("://")
                            .append(next.host)
                            .append(next.port.let { if (it != 80) ":$it" else "" })
                            .toString()
                    )
                }
                break
            } catch (ex: Exception) {
                handleError(ex, nextBaseUrl, apiPath)
            }
        }
        // A null result at this point means the block returned null on a successful attempt.
        if (res == null) {
            throw UseCaseException("请求失败")
        }
        return res
    }

    /**
     * post请求
     * @param baseUrl 基础url
     * @param apiPath 要被拼的path
     * @param param 传输的数据
     */
    // 这是一个泛型方法，类型从调用上下文推断
    suspend inline fun <reified T> post(baseUrl: String? = null, apiPath: String, param: Any? = null): T {
        // Implemented through innerRequest, so the fallback, switching and error handling come
        // from there. Only the total request timeout is set; no connect timeout is set.
        return innerRequest<T>(baseUrl, apiPath) {
            val isLocalhost = HostUtils.isLocalHost(Url(it).host)
            val log = it
            LoggerFactory.getLogger("BASE_USE_CASE").error("start request(post) $log")
            httpClient.post<T> {
                url(it)
                // 本地地址与远程地址使用不同的请求超时
                timeout { requestTimeoutMillis = if (isLocalhost) 10000L else 6000L }
                // A null param sends no body and no JSON content type. Inside let, it is param,
                // not the URL.
                param?.let {
                    contentType(ContentType.Application.Json)
                    body = it
                }
            }
        }
    }

    /**
     * 带自动重试的泛型数据请求方法（返回RemoteData包装类型）
     * @param baseUrl 可选的基础URL，优先使用（可为null）
     * @param apiPath 必须的接口路径，与baseUrl结合构成完整请求地址
     * @param param 可选的请求参数，自动转换为JSON格式（可为null）
     * @return 解包后的data字段实际数据类型
     * @throws UseCaseException 当所有请求尝试均失败时抛出
     */
    suspend inline fun <reified T> postRemoteData(baseUrl: String? = null, apiPath: String, param: Any? = null): T {
        // Same loop as innerRequest, but the response is decoded as RemoteData and both 200 and
        // 20000 count as success.
        val hosts = getHostArray(baseUrl, apiPath)
        var res: RemoteData<T>? = null

        // 遍历所有候选地址进行重试
        for ((index, host) in hosts.withIndex()) {
            val nextBaseUrl = hosts.getOrNull(index + 1)

            try {
                val isLocalhost = HostUtils.isLocalHost(Url(host).host)
                LoggerFactory.getLogger("BASE_USE_CASE").error("start request(post) $host")

                val response = httpClient.post<RemoteData<T>> {
                    url(host)
                    // 本地地址与远程地址使用不同的请求超时
                    timeout { requestTimeoutMillis = if (isLocalhost) 10000L else 6000L }
                    param?.let {
                        contentType(ContentType.Application.Json)
                        body = it
                    }
                }

                res = response
                if (index != 0) {
                    val next = Url(host)
                    // 更换 IP 来源
                    deviceAPHolder.switchHost(
                        StringBuilder()
                            .append(next.protocol.name)
                            .append("://")
                            .append(next.host)
                            .append(next.port.let { if (it != 80) ":$it" else "" })
                            .toString()
                    )
                }
                break
            } catch (ex: Exception) {
                handleError(ex, nextBaseUrl, apiPath)
            }
        }

        // 处理最终结果
        if (res == null) {
            throw UseCaseException("请求失败")
        }

        // 校验业务状态码
        if (res.code != 200 && res.code != 20000) { // 兼容两种成功状态码
            // The log includes the raw param object, so its toString output ends up in the log.
            LoggerFactory.getLogger("BASE_USE_CASE").error("请求失败($baseUrl/$apiPath): param:$param, ${res.code} -> ${res.msg}")
            throw UseCaseException(res.msg ?: "请求失败")
        }

        // Asserted non-null like getRemoteData, so a success code with null data throws
        // NullPointerException.
        return res.data!!
    }

    /**
     * Posts [params] to each host in turn until one answers. When a fallback host answered,
     * the device switches to that host. The response data is ignored; only its code is checked.
     */
    suspend fun postRemoteDataWithNothing(
        serviceType: String? = null,
        path: String,
        params: Any? = null
    ) {
        val hosts = getHostArray(serviceType, path)
        var finalData: RemoteData<*>? = null
        for (index in hosts.indices) {
            val host = hosts[index]
            try {
                val farHost = !HostUtils.isLocalHost(Url(host).host)
                LoggerFactory.getLogger("BASE_USE_CASE").log("start request(post) $host")
                val result = httpClient.post<RemoteData<*>>(host) {
                    timeout {
                        // Both branches give 5 s, so the request timeout is the same for local and
                        // remote hosts.
                        requestTimeoutMillis = when {
                            farHost -> 5 * 1000L
                            else -> 5 * 1000L
                        }
                    }
                    // A null params sends no body and no JSON content type.
                    if (params != null) {
                        contentType(ContentType.Application.Json)
                        body = params
                    }
                }
                finalData = result
                if (index != 0) {
                    val url = Url(host)
                    deviceAPHolder.switchHost(
                        "${url.protocol.name}://${url.host}" +
                                (url.port.takeIf { it != 80 }?.let { ":$it" } ?: "")
                    )
                }
                break
            } catch (e: Exception) {
                handleError(e, hosts.getOrNull(index + 1), path)
            }
        }

        if (finalData == null) {
            throw UseCaseException("请求失败")
        }

        if (finalData!!.code != 200) {
            // The logger is named after the runtime subclass, not the "BASE_USE_CASE" tag used
            // elsewhere.
            LoggerFactory.getLogger(this::class.java.simpleName).log("请求失败(${serviceType}): ${finalData!!.code} -> ${finalData!!.msg}")
            throw UseCaseException(finalData!!.msg ?: "请求失败")
        }
    }

    /**
     * 请求
     */
    suspend inline fun <reified T> request(
        url: String,
        method: String,
        params: Map<String, Any?>? = null,
        data: Any? = null,
        postForm: List<PartData>? = null
    ): T {
        // The timeout configs are chosen by whether the URL host is a literal IPv4 address rather
        // than a domain name.
        val isNormalAP = HostUtils.isIpV4Address(Url(url).host)
        LoggerFactory.getLogger("BASE_USE_CASE").e("start request($method) $url")
        // Makes a single attempt on the given URL, with no host fallback or handleError. The
        // method must match "get", "post" or "post_form" exactly, in lowercase.
        return when (method) {
            "get" -> httpClient.get<T>(url) {
                timeout(RequestTimeoutConfig3(isNormalAP))
                params?.forEach {
                    parameter(it.key, it.value)
                }
            }

            "post" -> httpClient.post<T>(url) {
                timeout(RequestTimeoutConfig4(isNormalAP))
                data?.also {
                    contentType(ContentType.Application.Json)
                    this.body = it
                }
            }

            // post_form requires postForm; a null list throws here.
            "post_form" -> httpClient.submitFormWithBinaryData<T>(url, postForm!!) {
                timeout(RequestTimeoutConfig5(isNormalAP))
            }

            else -> {
                // This is a plain Exception, not a UseCaseException, so callers that catch only
                // UseCaseException will not catch it.
                throw Exception("not support request method")
            }
        }
    }

    protected suspend inline fun <reified T> requestRemoteData(
        uri: String,
        method: String,
        params: Map<String, Any?>? = null,
        data: Any? = null
    ): T {
        // No postForm is passed, so only the "get" and "post" methods are usable through this
        // wrapper.
        return request<RemoteData<T>>(
            uri,
            method,
            params,
            data
        ).let {
            // 200 and 20000 are both accepted here, unlike getRemoteData, which accepts only 200.
            if (it.code != 200 && it.code != 20000) {
                LoggerFactory.getLogger("BASE_USE_CASE").e("请求失败($uri/$method): ${it.code} -> ${it.msg}")
                throw UseCaseException(it.msg ?: "请求失败")
            }
            return@let it.data!!
        }
    }

    suspend inline fun <reified T> submitFormWithBinaryData(
        dataPara: String? = null,
        api: String,
        crossinline formBuilder: FormBuilder.() -> Unit
    ): T {
        // The multipart parts are built once, before the loop, and the same list is sent to every
        // candidate host.
        val formData = formData { formBuilder() }
        var result: T? = null
        val hostArray = getHostArray(dataPara, api)
        for (index in hostArray.indices) {
            val newApi = hostArray[index]
            try {
                result = request<T>(newApi, "post_form", postForm = formData)
                // A success on the first candidate leaves the current host unchanged; only a
                // fallback success reaches switchHost below.
                if (index == 0) {
                    break
                }
                // A fallback host answered, so it becomes the device's current host
                val parts = Url(newApi)
                val switchHost = "${parts.protocol.name}://${parts.host}${parts.port.takeIf { it != 80 }?.let { ":$it" } ?: ""}"
                deviceAPHolder.switchHost(switchHost)
                break
            } catch (e: Exception) {
                handleError(e, hostArray.getOrNull(index + 1), api)
            }
        }
        return result ?: throw UseCaseException("请求失败")
    }

    suspend inline fun <reified T> submitRemoteDataFormWithBinaryData(
        dataPara: String? = null,
        api: String,
        crossinline formBuilder: FormBuilder.() -> Unit
    ): T {
        // The retry, fallback and host switching all come from submitFormWithBinaryData; this
        // method only checks the envelope code and unwraps data.
        val result = submitFormWithBinaryData<RemoteData<T>>(dataPara, api, formBuilder)
        if (result.code == 200 || result.code == 20000) {
            return result.data!!
        } else {
            LoggerFactory.getLogger("BASE_USE_CASE").e(
                "请求失败($dataPara/$api): ${result.code} -> ${result.msg}"
            )
            throw UseCaseException(result.msg ?: "请求失败")
        }
    }
}
