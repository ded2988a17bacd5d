package com.telvevel.protocol.model

import com.google.gson.annotations.SerializedName

/**
 * The envelope of every NAS answer: code 200 means success, otherwise msg says why.
 * status 0 on the root probe means the device is offline.
 */
data class RemoteData<T>(
    @SerializedName("code")
    val code: Int = 0,
    @SerializedName("msg")
    val msg: String? = null,
    @SerializedName("data")
    val data: T? = null,
    @SerializedName("status")
    val status: Int = 0
)
