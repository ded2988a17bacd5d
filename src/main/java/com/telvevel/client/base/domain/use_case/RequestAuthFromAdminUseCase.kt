/*
 * Asks a device to request authorization from its admin by posting to that host and parsing the
 * reply as RemoteData, on the IO dispatcher.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context

import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.protocol.model.RemoteData

import io.ktor.client.HttpClient
import io.ktor.client.request.post

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RequestAuthFromAdminUseCase(
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context
) : BaseUseCase(context, httpClient, deviceAPHolder) {
    suspend operator fun invoke(deviceHost: String) = withContext(Dispatchers.IO) {
        httpClient.post<RemoteData<*>>("${deviceHost.trimEnd('/')}/request_auth_from_admin")
    }
}
