/*
 * Configures a Ktor HttpTimeout block: IP targets get a shorter connect limit, and the request and
 * socket limits are equal.
 */
package com.telvevel.client.base.domain.use_case

import io.ktor.client.features.HttpTimeout

class RequestTimeoutConfig4(
    private val isIp: Boolean,
) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {

    override fun invoke(
        httpTimeoutCapabilityConfiguration: HttpTimeout.HttpTimeoutCapabilityConfiguration,
    ) {
        val connectionTimeout =
            if (isIp) 1000L * 10 else 1000L * 15
        // The request and socket limits both use 15000 ms, so with isIp false all three limits
        // match.
        val requestTimeout = 1000L * 15
        httpTimeoutCapabilityConfiguration.connectTimeoutMillis = connectionTimeout
        httpTimeoutCapabilityConfiguration.requestTimeoutMillis = requestTimeout
        httpTimeoutCapabilityConfiguration.socketTimeoutMillis = requestTimeout
    }
}
