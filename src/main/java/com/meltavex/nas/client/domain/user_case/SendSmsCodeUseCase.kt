/*
 * Wraps two remote POST calls for SMS verification: invoke asks the server to send a code to a
 * phone, and verifyCode submits the code the user entered. Both switch to the IO dispatcher and go
 * through BaseUseCase's postRemoteDataWithNothing with a path and a parameter object.
 */
package com.meltavex.nas.client.domain.user_case

import android.content.Context
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.use_case.BaseUseCase
import com.telvevel.protocol.model.response.SmsParam
import com.telvevel.protocol.model.response.SmsVerifyParam
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SendSmsCodeUseCase(
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context,
) : BaseUseCase(context, httpClient, deviceAPHolder) {
    /**
     * key and tr are passed through unchanged inside SmsParam.
     */
    suspend operator fun invoke(phone: String, key: String, tr: Int) = withContext(Dispatchers.IO) {
        postRemoteDataWithNothing(
            path = "/send_sms_code",
            params = SmsParam(
                key = key, phone = phone, tr = tr
            )
        )
    }

    suspend fun verifyCode(phone: String, code: String) = withContext(Dispatchers.IO) {
        postRemoteDataWithNothing(
            path = "/verify_sms_code",
            params = SmsVerifyParam(
                phone = phone, code = code
            )
        )
    }
}
