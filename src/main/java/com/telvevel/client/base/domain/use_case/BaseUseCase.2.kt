package com.telvevel.client.base.domain.use_case

import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.RemoteData
import io.ktor.client.HttpClient
import io.ktor.client.features.timeout
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import logging.LoggerFactory
import util.HostUtils

/**
 * Requests are sent through httpClient, and the host that answered is recorded in deviceAPHolder.
 */
abstract class BaseUseCase(
    @PublishedApi internal val httpClient: HttpClient,
    @PublishedApi internal val deviceAPHolder: DeviceAPHolder
) {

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
        val hosts = getHostArray(baseUrl, apiPath)
        var res: T? = null;
        for ((index, host) in hosts.withIndex()) {
            val nextBaseUrl: String? = hosts.getOrNull(index + 1)
            try {
                res = block(host);
                // Index 0 is the host already in use, so the source is switched only when a
                // fallback host succeeded.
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
                // A null result from block also stops the loop here, so the remaining hosts are
                // not tried and the null check below throws.
                break
            } catch (ex: Exception) {
                // nextBaseUrl is null on the last attempt.
                handleError(ex, nextBaseUrl, apiPath)
            }
        }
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
        return innerRequest<T>(baseUrl, apiPath) {
            val isLocalhost = HostUtils.isLocalHost(Url(it).host)
            val log = it
            LoggerFactory.getLogger("BASE_USE_CASE").error("start request(post) $log")
            httpClient.post<T> {
                url(it)
                // 本地地址与远程地址使用不同的请求超时
                timeout { requestTimeoutMillis = if (isLocalhost) 10000L else 6000L }
                // Without param, no body or JSON content type is set.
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
            // This logs the baseUrl argument, which may be null, not the host that answered.
            LoggerFactory.getLogger("BASE_USE_CASE").error("请求失败($baseUrl/$apiPath): param:$param, ${res.code} -> ${res.msg}")
            throw UseCaseException(res.msg ?: "请求失败")
        }

        // If the status code means success but data is null, this throws a NullPointerException
        // instead of UseCaseException.
        return res.data!!
    }
}
