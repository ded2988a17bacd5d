/*
 * Gson-mapped device login record: deviceId, pwd and account are declared non-null, while token
 * and remote host may be null.
 */
package com.telvevel.client.base.domain.model

import com.google.gson.annotations.SerializedName

data class DeviceAccount(
    @SerializedName("deviceId")
    val deviceId: String,
    @SerializedName("pwd")
    val pwd: String,
    @SerializedName("account")
    val account: String,
    @SerializedName("token")
    val token: String?,
    @SerializedName("remote_host")
    val remoteHost: String?,
)
