/*
 * Sends HTTP requests through one shared Ktor client and, for form uploads, fails over across a
 * list of candidate hosts. getHostArray builds that list from DeviceAPHolder.
 * submitFormWithBinaryData tries each entry through request and hands every failure to
 * handleError, which either returns so the loop moves on to the next host or throws a
 * UseCaseException. When a host other than the first succeeds, its scheme, host and port go to
 * switchHost. The RemoteData variants unwrap the response envelope and accept only code 200 or
 * 20000.
 */
package com.telvevel.client.base.domain.use_case

import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.RemoteData
import util.HostUtils
import log.LogUtils
import io.ktor.client.HttpClient
import io.ktor.client.features.HttpRequestTimeoutException
import io.ktor.client.features.timeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.content.PartData
import io.ktor.http.contentType
import java.io.IOException

abstract class BaseUseCase {

    @PublishedApi
    internal val httpClient = HttpClient()

    @PublishedApi
    internal val deviceAPHolder: DeviceAPHolder = DeviceAPHolder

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
        // Local hosts get twice the configured timeout in every branch below.
        val isLocalHost = HostUtils.isLocalHost(Url(url).host)
        LogUtils.tag("BASE_USE_CASE").e("start request($method) $url")
        return when (method) {
            "get" -> {
                httpClient.get<T>(url) {
                    timeout {
                        requestTimeoutMillis = if (isLocalHost) TimeoutConfig.timeout3 * 2 else TimeoutConfig.timeout3
                    }
                    params?.entries?.forEach { (t, u) ->
                        parameter(t, u)
                    }
                }
            }
            "post" -> {
                httpClient.post<T>(url) {
                    timeout {
                        // For post and post_form, a null configured timeout stays null through
                        // ?.times(2).
                        requestTimeoutMillis = if (isLocalHost) TimeoutConfig.timeout4?.times(2) else TimeoutConfig.timeout4
                    }
                    // Without data the POST is sent with no body and no JSON content type.
                    if (data != null) {
                        contentType(ContentType.Application.Json)
                        body = data
                    }
                }
            }
            "post_form" -> {
                // postForm must be non-null for this method, or the !! throws.
                httpClient.submitFormWithBinaryData<T>(url, postForm!!) {
                    timeout {
                        requestTimeoutMillis = if (isLocalHost) TimeoutConfig.timeout5?.times(2) else TimeoutConfig.timeout5
                    }
                }
            }
            else -> {
                throw Exception("not support request method")
            }
        }
    }

    /**
     * Returns the URLs to try, in order: each device host with uri appended, then the origin host
     * unless uri matches an EXCLUDE_URL entry. A null uri yields an empty list, which makes
     * submitFormWithBinaryData fail with 请求失败.
     */
    fun getHostArray(uri: String?, api: String): List<String> {
        if (uri == null) return listOf()
        // NOTIFY_API_ROOT and WAN addresses skip the device hosts and are tried alone.
        if (uri.startsWith(BuildConfig.NOTIFY_API_ROOT) || uri.isWan()) {
            return listOf(uri)
        }
        val hostArray = deviceAPHolder.getHost().map { it.append(uri) }
        val exclude = BuildConfig.EXCLUDE_URL.firstOrNull {
            uri.contains(it)
        }
        if (exclude != null) return hostArray
        // With no origin host, the list holds only the device hosts.
        val originAPI = deviceAPHolder.getOriginHost()?.append(uri) ?: return hostArray
        return hostArray + originAPI
    }

    suspend fun handleError(
        exception: Exception,
        nextUrl: String?,
        method: String
    ) {
        // Errors that are already wrapped pass through unchanged.
        if (exception is UseCaseException) throw exception
        when {
            // Returning here without throwing lets the caller's loop try nextUrl. This needs a
            // following URL, a timeout or IO failure, and shouldCheckHost agreeing.
            nextUrl != null && (exception is HttpRequestTimeoutException || exception is IOException) && deviceAPHolder.shouldCheckHost(nextUrl) -> {
                deviceAPHolder.checkHost(nextUrl.asUrl().host)
            }
            exception is HttpRequestTimeoutException -> {
                throw UseCaseException(exception.message.toString())
            }
            exception is io.ktor.client.features.ClientRequestException -> {
                // Uses the first line of the error response body as the message, falling back to
                // the exception message.
                throw UseCaseException(exception.response.content.readUTF8Line() ?: exception.message)
            }
            else -> {
                throw UseCaseException(exception.message.toString())
            }
        }
    }

    /**
     *
     * @param uri String? 原请求的 url
     * @param method String
     * @param formBuilder FormBuilder.() -> Unit
     * @return T
     */
    suspend inline fun <reified T> submitFormWithBinaryData(
        uri: String?,
        method: String,
        crossinline formBuilder: FormBuilder.() -> Unit
    ): T {
        // The parts are built once and reused for every host attempt.
        val postFormDataList = formData { formBuilder() }
        val hostArray = getHostArray(uri, method)
        var result: T? = null
        // Try each host in turn until one answers
        for (index in hostArray.indices) {
            val url = hostArray[index]
            try {
                result = request<T>(
                    url, "post_form", postForm = postFormDataList
                )
                if (index != 0) {
                    val hostUrl = Url(url)
                    val port = hostUrl.port.takeIf { it != 80 }?.let { ":" + it } ?: ""
                    deviceAPHolder.switchHost(
                        "${hostUrl.protocol.name}://${hostUrl.host}$port"
                    )
                }
                break
            } catch (e: Exception) {
                // A throw from handleError ends the loop and propagates; a return moves on to the
                // next host.
                handleError(e, hostArray.getOrNull(index + 1), method)
            }
        }
        // Reached when the host list is empty or a successful call returned null.
        if (result == null) throw UseCaseException("请求失败")
        return result as T
    }

    suspend inline fun <reified T> submitRemoteDataFormWithBinaryData(
        uri: String?,
        method: String,
        crossinline formBuilder: FormBuilder.() -> Unit
    ): T {
        return submitFormWithBinaryData<RemoteData<T>>(
            uri, method, formBuilder
        ).let {
            // Any code other than 200 or 20000 throws with the server message; a success with null
            // data throws from !!.
            if (it.code != 200 && it.code != 20000) {
                LogUtils.tag("BASE_USE_CASE").e("请求失败($uri/$method): ${it.code} -> ${it.msg}")
                throw UseCaseException(it.msg ?: "请求失败")
            }
            return@let it.data!!
        }
    }

    protected suspend inline fun <reified T> requestRemoteData(
        uri: String,
        method: String,
        params: Map<String, Any?>? = null,
        data: Any? = null
    ): T {
        // Unlike the form upload, this sends to uri alone, with no host failover.
        return request<RemoteData<T>>(
            uri,
            method,
            params,
            data
        ).let {
            if (it.code != 200 && it.code != 20000) {
                LogUtils.tag("BASE_USE_CASE").e("请求失败($uri/$method): ${it.code} -> ${it.msg}")
                throw UseCaseException(it.msg ?: "请求失败")
            }
            return@let it.data!!
        }
    }

    protected fun String.append(uri: String): String {
        val ap = this
        return runCatching {
            when {
                uri.startsWith("http") && ap.isNotEmpty() -> {
                    val target = uri.asUrl()
                    // The receiver's path is not used in this branch; only its scheme, host and
                    // port are taken.
                    val from = this.replaceLast("v2/api/v2", "v2/api/v2/").asUrl()
                    URLBuilder(target)
                        .apply {
                            host = from.host
                            port = from.port
                            protocol = from.protocol
                        }.build()
                        .toString()
                }
                else -> ap.replaceLast("v2/api/v2", "v2/api/v2/") + uri
            }
        }.getOrDefault(uri)
    }

}
