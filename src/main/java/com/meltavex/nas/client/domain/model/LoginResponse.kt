/*
 * Wraps the single token string of a login response.
 */
package com.meltavex.nas.client.domain.model

data class LoginResponse(
    val token: String
)
