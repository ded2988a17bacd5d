/*
 * Fetches remote device info for a list of nas ids, trying each candidate host in order until one
 * request succeeds. A failed attempt goes to handleError with the next host, and success on a
 * fallback host makes it the holder's active host. Only codes 200 or 20000 count as success;
 * otherwise the message is logged and thrown.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.RemoteDeviceInfo
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.RemoteData
import io.ktor.client.HttpClient
import io.ktor.http.Url
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import m0.LoggerFactory

class GetRemoteDeviceInfoUseCase(httpClient: HttpClient, deviceAPHolder: DeviceAPHolder, context: Context) :
    BaseUseCase(context, httpClient, deviceAPHolder) {
    override val enableSwitchHost: Boolean
        get() = false

    suspend operator fun invoke(nasId: List<String>): List<RemoteDeviceInfo> {
        return withContext(Dispatchers.IO) {
            val baseUrl = "http://mapi.example"
            val path = "/web_api/getApiAddress"
            val params = mapOf("nas_id" to nasId)
            val hosts = getHostArray(baseUrl, path)
            var remoteData: RemoteData<List<RemoteDeviceInfo>>? = null
            for ((index, host) in hosts.withIndex()) {
                try {
                    val hostname = Url(host).host
                    remoteData = request<RemoteData<List<RemoteDeviceInfo>>>(host, "get", params)
                    // a fallback host answered, so make it the active one
                    if (index != 0)
                        Url(host).let {
                        deviceAPHolder.switchHost("${it.protocol.name}://${it.host}${if(it.port!=80)":${it.port}" else ""}")
                    }
                    break
                } catch (e: Exception) {
                    // When the last host fails, this receives null.
                    handleError(e, hosts.getOrNull(index + 1), path)
                }
            }
            // Reached when the host list is empty or every host threw.
            if (remoteData == null) throw UseCaseException("请求失败")
            if(remoteData.code != 200 && remoteData.code != 20000) {
                LoggerFactory.getLogger("BASE_USE_CASE").e("请求失败($baseUrl/${path}): param:${params}, ${remoteData.code} -> ${remoteData.msg}")
                throw UseCaseException(remoteData.msg?:"请求失败")
            }
            // A null data field throws NullPointerException here.
            remoteData.data!!
        }
    }
}
