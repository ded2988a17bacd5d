package com.telvevel.protocol.model

import com.google.gson.annotations.SerializedName

/**
 * A member of the device. avatar is the path on the device that /user/avatar answered with.
 */
data class StoreUser(
    @SerializedName("id")
    val id: Long = 0,
    @SerializedName("account")
    val account: String = "",
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("avatar")
    val avatar: String? = null,
    @SerializedName("is_admin")
    val isAdmin: Boolean = false,
    @SerializedName("phone")
    val phone: String? = null,
    @SerializedName("device_name")
    val deviceName: String? = null,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("allow")
    val allow: Boolean = false,
    @SerializedName("manager")
    val manager: String? = null
) {
    /**
     * host + avatar, e.g. "http://192.168.1.2:8080" + "/avatar/alice.png"; null without either.
     */
    fun getAvatarPath(host: String?): String? {
        if (host.isNullOrEmpty() || avatar.isNullOrEmpty()) return null
        return host.trimEnd('/') + "/" + avatar.trimStart('/')
    }
}
