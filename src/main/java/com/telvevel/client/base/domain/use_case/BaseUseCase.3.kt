/*
 * BaseUseCase gives subclasses reified HTTP helpers that share one ktor client and one
 * DeviceAPHolder. request sends a GET, a JSON POST or a multipart POST, chosen by a method string,
 * and picks its timeouts by whether the URL host is an IP address. submitFormWithBinaryData builds
 * the multipart form once and tries each host from getHostArray in order. When a host other than
 * the first one answers, it tells deviceAPHolder to switch to that host.
 * submitRemoteDataFormWithBinaryData adds a step that unwraps the RemoteData envelope and accepts
 * only codes 200 and 20000.
 */
package com.telvevel.client.base.domain.use_case

import androidx.compose.runtime.internal.StabilityInferred
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.RemoteData
import io.ktor.client.HttpClient
import io.ktor.client.features.timeout
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.content.PartData
import io.ktor.http.contentType
import logging.LoggerFactory
import util.isIPAddress

@StabilityInferred(parameters = 0)
abstract class BaseUseCase(
    @PublishedApi internal val httpClient: HttpClient,
    @PublishedApi internal val deviceAPHolder: DeviceAPHolder
) {

    /**
     * Only the method strings "get", "post" and "post_form" are handled, and any other string
     * throws. T must be reified because the ktor get/post calls deserialize the response into T.
     */
    suspend inline fun <reified T> request(
        url: String,
        method: String,
        parameters: Map<String, Any>? = null,
        body: Any? = null,
        formData: List<PartData>? = null
    ): T {
        // When isIPAddress reports the host as an address, the STATION timeouts apply; any other
        // host uses the 4G timeouts.
        val isNormalAP = Url(url).host.isIPAddress()
        LoggerFactory.getLogger("BASE_USE_CASE").e("start request($method) $url")
        return when (method) {
            "get" -> httpClient.get<T>(url) {
                timeout {
                    socketTimeoutMillis = if (!isNormalAP) SOCKET_TIMEOUT_USE_4G else SOCKET_TIMEOUT_USE_STATION
                    requestTimeoutMillis = if (!isNormalAP) REQUEST_TIMEOUT_USE_4G else REQUEST_TIMEOUT_USE_STATION
                }
                // Each entry becomes a query parameter, and a null map adds none.
                parameters?.forEach {
                    parameter(it.key, it.value)
                }
            }

            "post" -> httpClient.post<T>(url) {
                timeout {
                    socketTimeoutMillis = if (!isNormalAP) SOCKET_TIMEOUT_USE_4G else SOCKET_TIMEOUT_USE_STATION
                    requestTimeoutMillis = if (!isNormalAP) REQUEST_TIMEOUT_USE_4G else REQUEST_TIMEOUT_USE_STATION
                }
                // The JSON content type is set only when a body is given, so a null body sends a
                // POST with no body.
                body?.also {
                    contentType(ContentType.Application.Json)
                    this.body = it
                }
            }

            "post_form" -> httpClient.post<T> {
                // post_form requires formData, because a null list fails here with a
                // NullPointerException.
                this.body = MultiPartFormDataContent(formData!!)
                url(url)
                timeout {
                    socketTimeoutMillis = if (!isNormalAP) SOCKET_TIMEOUT_USE_4G else SOCKET_TIMEOUT_USE_STATION
                    requestTimeoutMillis = if (!isNormalAP) REQUEST_TIMEOUT_USE_4G else REQUEST_TIMEOUT_USE_STATION
                }
            }

            else -> {
                throw Exception("not support request method")
            }
        }
    }

    suspend inline fun <reified T> submitFormWithBinaryData(
        dataPara: String? = null,
        api: String,
        crossinline formBuilder: FormBuilder.() -> Unit
    ): T {
        // The form is built once and the same parts are reused for every host attempt.
        val formData = formData { formBuilder() }
        var result: T? = null
        val hostArray = getHostArray(dataPara, api)
        for (index in hostArray.indices) {
            val newApi = hostArray[index]
            try {
                result = request<T>(newApi, "post_form", formData = formData)
                // Success on the first host leaves the current host unchanged.
                if (index == 0) {
                    break
                }
                // A fallback host answered, so it becomes the device's current host
                val parts = Url(newApi)
                val switchHost = "${parts.protocol.name}://${parts.host}${parts.port.takeIf { it != 80 }?.let { ":$it" } ?: ""}"
                deviceAPHolder.switchHost(switchHost)
                break
            } catch (e: Exception) {
                // The next host, or null after the last one, is passed along, and the loop moves
                // on unless handleError throws.
                handleError(e, hostArray.getOrNull(index + 1), api)
            }
        }
        // An empty host array, or a failure on every host, leaves result null and ends in
        // UseCaseException.
        return result ?: throw UseCaseException("请求失败")
    }

    suspend inline fun <reified T> submitRemoteDataFormWithBinaryData(
        dataPara: String? = null,
        api: String,
        crossinline formBuilder: FormBuilder.() -> Unit
    ): T {
        val result = submitFormWithBinaryData<RemoteData<T>>(dataPara, api, formBuilder)
        // A success code with null data still throws, because of the !! on data.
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
