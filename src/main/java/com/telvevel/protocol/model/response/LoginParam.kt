package com.telvevel.protocol.model.response

import com.google.gson.annotations.SerializedName

/**
 * The body of /login; phone and code are only sent when registering the first user.
 */
data class LoginParam(
    @SerializedName("user")
    val user: String,
    @SerializedName("pwd")
    val pwdMd5: String,
    @SerializedName("phone")
    val phone: String? = null,
    @SerializedName("code")
    val code: String? = null
)
