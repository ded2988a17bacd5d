/*
 * A login answer holding the session token and the device's info, each null when absent.
 */
package com.telvevel.protocol.model.response

import com.google.gson.annotations.SerializedName
import com.telvevel.protocol.model.NasDeviceInfoRemote

data class LoginInfo(
    @SerializedName("token")
    val token: String? = null,
    @SerializedName("device")
    val device: NasDeviceInfoRemote? = null
)
