/*
 * Runs HTTP GET requests through Ktor and falls back to a second host when the first request
 * fails. getHostArray builds one or two full URLs from the requested domain or from the holder's
 * current and next hosts. get and getRemoteData try those URLs in order and stop at the first
 * response. When a later URL answers, they record its origin through deviceAPHolder.switchHost.
 * getRemoteData also unwraps a RemoteData envelope and returns its data only when the code is 200.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context

import androidx.compose.runtime.internal.StabilityInferred
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.RemoteData
import logging.LoggerFactory
import util.HostUtils

import io.ktor.client.HttpClient
import io.ktor.client.features.timeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.Url

/**
 * Subclasses provide the client and the host holder; enableSwitchHost is open, so a subclass can
 * decide whether the fallback host is used.
 */
@StabilityInferred(parameters = 0)
abstract class BaseUseCase(
    val context: Context,
    val httpClient: HttpClient,
    val deviceAPHolder: DeviceAPHolder,
    open val enableSwitchHost: Boolean,
) {

    // The requested host comes first; the next host is only added when no host was given and switching is enabled.
    fun getHostArray(
        domain: String?,
        api: String
    ): List<String> {
        var path = "${domain ?: deviceAPHolder.currentHost.value}"
            .trimEnd(*charArrayOf()) + api
        // When nextHost is null, the function returns early with only the primary URL.
        val nextPath = if (domain == null && enableSwitchHost) {
            "${deviceAPHolder.nextHost ?: return listOfNotNull(path, null)}".trimEnd(*charArrayOf()) + api
        } else null
        // listOfNotNull drops a null nextPath, so the list has one or two entries.
        return listOfNotNull(path, nextPath)
    }

    suspend inline fun <reified T> get(
        domain: String?,
        api: String,
        params: Map<String, Any?>? = null
    ): T {
        // Stays null until a request succeeds; it is still null at the end only if no request
        // succeeded.
        var ret: T? = null
        val hosts = getHostArray(domain, api)
        for (index in 0..hosts.size) {
            val host = hosts[index]
            try {
                // Local hosts get a 3 s connect timeout instead of 10 s, so a dead local host
                // fails quickly and the fallback is reached sooner.
                val isLocalHost = HostUtils.isLocalHost(Url(host).host)
                LoggerFactory.tag("BASE_USE_CASE").e("start request(get) $host")
                val response = httpClient.get<T>(host) {
                    timeout {
                        connectTimeoutMillis = if (isLocalHost) 3_000L else 10_000L
                    }
                    params?.forEach { (key, value) ->
                        parameter(key, value)
                    }
                }
                ret = response
                // 保存此次好的host
                if (index != 0) {
                    val url = Url(host)
                    val port = if (url.port == 80) null else url.port
                    deviceAPHolder.switchHost(
                        "${url.protocol.name}://${url.host}${
                            if (port != null) ":$port" else ""
                        }"
                    )
                }
                break
            } catch (e: Exception) {
                // Passes the next URL, or null when no URL remains, to handleError together with
                // api.
                handleError(e, hosts.getOrNull(index + 1), api)
            }
        }
        return ret ?: throw UseCaseException("")
    }

    suspend inline fun <reified T> getRemoteData(
        domain: String?,
        api: String,
        params: Map<String, Any?>? = null
    ): T {
        // Holds the whole envelope rather than the payload, so code and msg can be checked after
        // the loop.
        var ret: RemoteData<T>? = null
        val hosts = getHostArray(domain, api)
        for (index in 0..hosts.size) {
            val host = hosts[index]
            try {
                val isLocalHost = HostUtils.isLocalHost(Url(host).host)
                LoggerFactory.tag("BASE_USE_CASE").e("start request(get) $host")
                val response = httpClient.get<RemoteData<T>>(host) {
                    timeout {
                        connectTimeoutMillis = if (isLocalHost) 3_000L else 10_000L
                    }
                    params?.forEach { (key, value) ->
                        parameter(key, value)
                    }
                }
                ret = response
                if (index != 0) {
                    val url = Url(host)
                    val port = if (url.port == 80) null else url.port
                    deviceAPHolder.switchHost(
                        "${url.protocol.name}://${url.host}${
                            if (port != null) ":$port" else ""
                        }"
                    )
                }
                break
            } catch (e: Exception) {
                handleError(e, hosts.getOrNull(index + 1), api)
            }
        }
        // No response at all gives an exception with an empty message.
        if (ret == null) throw UseCaseException("")
        // A code of 200 returns data, asserted non-null; any other code logs code and msg, then
        // throws with msg, or with empty text when msg is null.
        if (ret!!.code == 200) return ret!!.data!!
        else {
            LoggerFactory.tag("BASE_USE_CASE")
                .e("$domain): ${ret!!.code} -> ${ret!!.msg}")
            throw UseCaseException(ret!!.msg ?: "")
        }
    }

}
