/*
 * Describes a NAS device announced by broadcast, with each JSON key bound through SerializedName,
 * plus helpers that build its HTTP base address and test its platform.
 */
package com.telvevel.protocol.model

import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor that Gson can use, and
 * absent keys keep these defaults.
 */
data class NasBroadCastInfo constructor(
    @SerializedName("identify")
    val identify: String = "",
    @SerializedName("nas_id")
    val nasId: String = "",
    @SerializedName("app")
    val app: String = "mobile_nas",
    @SerializedName("name")
    val name: String = "",
    @SerializedName("model")
    val model: String = "",
    @SerializedName("platform")
    val platform: String = "",
    @SerializedName("port")
    val httpPort: Int = -1,
    @SerializedName("ip")
    val ip: String = "",
    @SerializedName("storage")
    val storage: List<StorageInfoRemote> = emptyList()
) {
    val httpHost: String get() = StringBuilder()
        .apply {
            append("http://")
            append(ip)
            append(':')
            append(httpPort)
        }.toString()

    fun isAndroid(): Boolean {
        // Lowercasing first makes "Android" or "ANDROID" match.
        return platform.lowercase(Locale.getDefault()) == "android"
    }

    fun isIos(): Boolean {
        return platform.lowercase(Locale.getDefault()) == "ios"
    }
}
