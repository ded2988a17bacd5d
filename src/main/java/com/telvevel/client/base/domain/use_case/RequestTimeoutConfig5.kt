/*
 * Applies HttpTimeout settings to a request, choosing the connect timeout from isIp and giving the
 * request and socket timeouts one shared value.
 */
package com.telvevel.client.base.domain.use_case

import io.ktor.client.features.HttpTimeout

class RequestTimeoutConfig5(
    private val isIp: Boolean,
) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {

    override fun invoke(
        httpTimeoutCapabilityConfiguration: HttpTimeout.HttpTimeoutCapabilityConfiguration,
    ) {
        // isIp true gives 1000 × 10 = 10000 ms; false gives 15000 ms, the same as the request
        // limit.
        val connectionTimeout =
            if (isIp) 1000L * 10 else 1000L * 15
        val requestTimeout = 1000L * 15
        httpTimeoutCapabilityConfiguration.connectTimeoutMillis = connectionTimeout
        httpTimeoutCapabilityConfiguration.requestTimeoutMillis = requestTimeout
        httpTimeoutCapabilityConfiguration.socketTimeoutMillis = requestTimeout
    }
}
