package com.telvevel.protocol.model

import com.google.gson.annotations.SerializedName

/**
 * One disk of the device; total and free are bytes.
 */
data class StorageInfoRemote(
    @SerializedName("name")
    val name: String = "",
    @SerializedName("total")
    val total: Long = 0,
    @SerializedName("free")
    val free: Long = 0
)
