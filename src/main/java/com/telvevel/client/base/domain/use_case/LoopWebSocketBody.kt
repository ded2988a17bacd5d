package com.telvevel.client.base.domain.use_case

import io.ktor.client.features.websocket.webSocket
import io.ktor.http.Url
import io.ktor.http.cio.websocket.Frame
import io.ktor.http.cio.websocket.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import logging.Logger

/**
 * 保持websocket长链接: connects to ws://<host>:<port>/ws and reconnects 5 s after the link drops,
 * until the job running it is cancelled. host is either a bare host name with port, or a whole
 * "http://ip:port" origin with port null.
 */
internal suspend fun loopWebSocketBody(host: String, port: Int?, useCase: LoginDeviceUseCase) {
    val origin = Url(if (host.contains("://")) host else "http://$host${port?.let { ":$it" } ?: ""}")
    while (true) {
        try {
            useCase.httpClient.webSocket(host = origin.host, port = origin.port, path = "/ws") {
                Logger.tag("LoginDeviceUseCase").e("websocket connected: $origin")
                for (frame in incoming) {
                    if (frame is Frame.Text) {
                        Logger.tag("LoginDeviceUseCase").e("websocket message: ${frame.readText()}")
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.tag("LoginDeviceUseCase").e("websocket failed($origin): ${e.message}")
        }
        delay(5000)
    }
}
