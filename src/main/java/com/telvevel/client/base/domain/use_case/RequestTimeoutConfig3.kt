/*
 * Sets Ktor per-request timeouts: the connect limit depends on whether the target is an IP, while
 * the request and socket limits share one fixed value.
 */
package com.telvevel.client.base.domain.use_case

import io.ktor.client.features.HttpTimeout

class RequestTimeoutConfig3(
    private val isIp: Boolean,
) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {

    override fun invoke(
        httpTimeoutCapabilityConfiguration: HttpTimeout.HttpTimeoutCapabilityConfiguration,
    ) {
        // With isIp true the connect limit is 10000 ms, otherwise 15000 ms.
        val connectionTimeout =
            if (isIp) 1000L * 10 else 1000L * 15
        val requestTimeout = 1000L * 15
        httpTimeoutCapabilityConfiguration.connectTimeoutMillis = connectionTimeout
        httpTimeoutCapabilityConfiguration.requestTimeoutMillis =
            requestTimeout
        httpTimeoutCapabilityConfiguration.socketTimeoutMillis =
            requestTimeout
    }
}
