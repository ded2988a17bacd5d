package com.telvevel.protocol.model.response

import com.google.gson.annotations.SerializedName

/**
 * key names the picture of /verify_pic, tr is where the slider was let go.
 */
data class SmsParam(
    @SerializedName("phone")
    val phone: String,
    @SerializedName("key")
    val key: String,
    @SerializedName("tr")
    val tr: Int
)
