/*
 * The phone number and code sent to verify an SMS code.
 */
package com.telvevel.protocol.model.response

import com.google.gson.annotations.SerializedName

data class SmsVerifyParam(
    @SerializedName("phone")
    val phone: String,
    @SerializedName("code")
    val code: String
)
