/*
 * Registers a user by posting account, password and display name to the "/user" endpoint through
 * the inherited post helper, and returns the resulting StoreUser. Inputs are checked before any
 * request; the call runs on the IO dispatcher, and a null response or a code other than 200 or
 * 20000 raises UseCaseException.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.RemoteData
import com.telvevel.protocol.model.StoreUser
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import m0.LoggerFactory

class AddUserUseCase(
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context
) : BaseUseCase(context, httpClient, deviceAPHolder) {

    /**
     * name defaults to account, so invoke("alice", pwd = "x") sends "alice" as the name too.
     */
    suspend operator fun invoke(
        account: String? = null,
        name: String? = account,
        pwd: String? = null
    ): StoreUser {
        // Empty or null credentials throw a plain Exception, not UseCaseException.
        if (account.isNullOrEmpty()) {
            throw Exception("账号不能为空")
        }
        if (pwd.isNullOrEmpty()) {
            throw Exception("密码不能为空")
        }
        return withContext(Dispatchers.IO) {
            val path = "/user"
            val fields = mapOf(
                "account" to account,
                "password" to pwd,
                "name" to name
            )
            val data = post<RemoteData<StoreUser>>(null, path, fields)
            if (data == null) {
                throw UseCaseException("请求失败")
            } else if (data.code != 200 && data.code != 20000) {
                LoggerFactory.getLogger("BASE_USE_CASE")
                    .e("请求失败(null/$path): param:${fields - "password"}, ${data.code} -> ${data.msg}")
                throw UseCaseException(data.msg ?: "请求失败")
            }
            // A success code with null data throws NullPointerException here.
            data.data!!
        }
    }
}
