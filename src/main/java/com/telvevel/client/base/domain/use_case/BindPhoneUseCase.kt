/*
 * Binds a phone number to the user: it rejects a missing phone or SMS code, then posts both as the
 * phone and code parameters to /user/bind_phone through the inherited helper on the IO dispatcher.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BindPhoneUseCase(
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context,
) : BaseUseCase(context, httpClient, deviceAPHolder) {

    suspend operator fun invoke(phone: String?, smsCode: String?) {
        // A null phone or code throws before any request is made, but an empty string still passes
        // these checks.
        if (phone == null) {
            throw Exception("电话号码不能为空")
        }
        if (smsCode == null) {
            throw Exception("验证码为空")
        }
        withContext(Dispatchers.IO) {
            val map =
                mapOf(
                    "phone" to phone,
                    "code" to smsCode,
                )
            // The first parameter keeps its default value
            postRemoteDataWithNothing(path = "/user/bind_phone", params = map)
        }
    }
}
