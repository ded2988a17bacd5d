/*
 * Checks user-profile and password input, then posts it to user endpoints on the IO dispatcher
 * through the inherited postRemoteDataWithNothing. Each check runs before any network work and
 * throws a plain Exception on failure. Passwords leave this class only as md5 hashes.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context

import com.telvevel.base.util.encrypt.md5
import com.telvevel.client.base.data.data_source.DeviceAPHolder

import io.ktor.client.HttpClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateUserInfoUseCase : BaseUseCase {
    /**
     * Hands its dependencies to BaseUseCase with context moved to the front.
     */
    constructor(
        httpClient: HttpClient,
        deviceAPHolder: DeviceAPHolder,
        context: Context
    ) : super(
        context,
        httpClient,
        deviceAPHolder
    )

    suspend operator fun invoke(
        name: String? = null
    ) {
        // isNullOrEmpty smart-casts name to String, which lets it go into the Map<String, Any>
        // below.
        if (name.isNullOrEmpty()) {
            throw Exception("名字不能为空")
        }
        withContext(Dispatchers.IO) {
            val body = mapOf<String, Any>("name" to name)
            postRemoteDataWithNothing(path = "/user/info", params = body)
        }
    }

    /**
     * Sends only the user and the hashed new password, to the same path as updatePwd but with no
     * old_pwd.
     */
    suspend fun resetPwd(
        user: String? = null,
        pwd: String? = null
    ) {
        if (user.isNullOrEmpty()) {
            throw Exception("用户不能为空")
        }
        if (pwd.isNullOrEmpty()) {
            throw Exception("密码不能为空")
        }

        withContext(Dispatchers.IO) {
            val body = mapOf<String, Any>(
                "user" to user,
                "new_pwd" to pwd.md5()
            )
            postRemoteDataWithNothing(path = "/user/pwd", params = body)
        }
    }

    suspend fun updatePwd(
        user: String? = null,
        oldPwd: String? = null,
        newPwd: String? = null,
        confirmPwd: String? = null
    ) {
        if (user.isNullOrEmpty()) {
            throw Exception("用户不能为空")
        }

        if (oldPwd.isNullOrEmpty()) {
            throw Exception("旧密码不能为空")
        }
        if (newPwd.isNullOrEmpty()) {
            throw Exception("新密码不能为空")
        }
        if (confirmPwd.isNullOrEmpty()) {
            throw Exception("确认密码不能为空")
        }

        // Compares plain text before hashing, so for example "abc" against "abd" fails here
        // without a request.
        if (newPwd != confirmPwd) {
            throw Exception("密码不一致")
        }

        withContext(Dispatchers.IO) {
            val body = mapOf<String, Any?>(
                "user" to user,
                "new_pwd" to newPwd.md5(),
                "old_pwd" to oldPwd.md5()
            )
            postRemoteDataWithNothing(path = "/user/pwd", params = body)
        }
    }
}
