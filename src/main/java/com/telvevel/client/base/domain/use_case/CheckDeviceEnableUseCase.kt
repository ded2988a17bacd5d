/*
 * Probes a device over HTTP to decide whether it is reachable, and re-picks the device host when
 * the wifi state changes. invoke strips any scheme from the host and builds a plain http URL with
 * an optional port and a time-based key. It returns true for a non-zero status, and broadcasts an
 * offline intent for status 0. recheckDeviceStatus runs only while an account is set: it probes
 * the remote or local host, and on success switches the holder's host, reconnecting the websocket
 * only when the host changed.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context
import android.content.Intent
import com.telvevel.base.util.time.getCurrentTime
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.protocol.model.RemoteData
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.network.sockets.ConnectTimeoutException
import io.ktor.network.sockets.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import logging.Logger

class CheckDeviceEnableUseCase(
    context: Context,
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    private val loginDeviceUseCase: LoginDeviceUseCase
) : BaseUseCase(context, httpClient, deviceAPHolder) {

    suspend operator fun invoke(host: String, port: Int? = null): Boolean {
        val hostPort = host.split("://").lastOrNull() ?: return false
        val hostWitPort = "http://" + hostPort +
            (port?.takeIf { it > 0 }?.let { ":$it" } ?: "") +
            "/?key=" + getCurrentTime()
        try {
            Logger.tag("CheckDevice").e("connecting device($hostWitPort)")
            val rep = withContext(Dispatchers.IO) {
                httpClient.get<RemoteData<Any?>>(hostWitPort)
            }
            // A status of 0 marks the device as offline
            if (rep.status != 0) {
                Logger.tag("CheckDevice").e("connect device($hostWitPort) success")
                return true
            } else {
                context.sendBroadcast(Intent("nas_device_offline_action"))
                return false
            }
        } catch(e: Exception) {
            // Only an unreachable host counts as the device being unavailable
            return e !is UnknownHostException && e !is ConnectTimeoutException && e !is SocketTimeoutException
        }
    }

    suspend fun recheckDeviceStatus(wifiState: Int) {
        withContext(Dispatchers.IO) {
            // With no current account, nothing is probed, switched or disconnected.
            deviceAPHolder.currentAccount ?: return@withContext
            val newHost: String
            val enabled: Boolean
            when(wifiState) {
                // State 0 only drops the websocket, with no probe.
                0 -> {
                    loginDeviceUseCase.disconnectWebSocket()
                    return@withContext
                }

                1 -> {
                    delay(2000)
                    // State 1 probes the remote host, and a missing remote host is handled like
                    // state 0.
                    newHost = deviceAPHolder.currentRemoteHost ?: run {
                        loginDeviceUseCase.disconnectWebSocket()
                        return@withContext
                    }
                    enabled = invoke(newHost)
                }

                3 -> {
                    delay(2000)
                    newHost = deviceAPHolder.currentLocalHost
                    enabled = invoke(deviceAPHolder.currentLocalHost)
                }

                else -> {
                    return@withContext
                }
            }
            // A failed probe leaves the current host and websocket untouched.
            if(!enabled) return@withContext
            val oldHost = deviceAPHolder.currentHost.value
            deviceAPHolder.switchHost(newHost)

            // oldHost is read before switchHost, so the websocket reconnects only when the host
            // really changed.
            if(oldHost != newHost) loginDeviceUseCase.connectWebSocket()
        }
    }
}
