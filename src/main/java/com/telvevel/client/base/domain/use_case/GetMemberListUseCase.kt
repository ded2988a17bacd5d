/*
 * Fetches the member list on the IO dispatcher by sending a GET to "/member" on each candidate
 * host in turn until one succeeds. If a host other than the first one succeeds, its base address
 * is saved through deviceAPHolder. Each failure is passed to handleError along with the next host.
 * A response whose code is not 200 is logged and thrown as UseCaseException.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context

import com.telvevel.base.util.time.getCurrentTime
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.RemoteData
import com.telvevel.protocol.model.StoreUser

import io.ktor.client.HttpClient
import io.ktor.http.Url

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import m0.LoggerFactory

/**
 * 获取会员列表
 */
class GetMemberListUseCase(
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context,
) : BaseUseCase(context, httpClient, deviceAPHolder) {

    suspend operator fun invoke(): List<StoreUser> = withContext(Dispatchers.IO) {
        // 构造请求参数
        val param = mapOf(
            "key" to getCurrentTime()
        )

        var response: RemoteData<List<StoreUser>>? = null

        // The order matters: index 0 is treated as the host already in use.
        val uriArr: List<String> = getHostArray(null, "/member")

        for (index in uriArr.indices) {
            val uri = uriArr[index]
            try {
                // 进行请求
                response = request<RemoteData<List<StoreUser>>>(
                    url = uri,
                    method = "get",
                    params = param
                )
                // Only a fallback host is saved, so a success on the current host rewrites
                // nothing.
                if (index != 0) {
                    // 保存成功的地址
                    Url(uri).run {
                        deviceAPHolder.switchHost("${protocol.name}://$host${if (port != 80) ":$port" else ""}")
                    }
                }
                // Leaves the loop with response set; response stays null only if every host
                // failed.
                break
            } catch (e: Exception) {
                // 触发错误重试
                handleError(e, uriArr.getOrNull(index + 1), "/member")
            }
        }

        (response ?: throw UseCaseException("请求失败")).run {
            if (code != 200) {
                LoggerFactory.getLogger("BASE_USE_CASE").e("请求失败(null): $code -> $msg")
                throw UseCaseException(msg ?: "请求失败")
            }
            data!!
        }
    }
}
