package com.telvevel.protocol.model

import com.google.gson.annotations.SerializedName

/**
 * The answer of /device/info. An empty admin means no one has registered the device yet.
 */
data class NasDeviceInfoRemote(
    @SerializedName("id")
    val id: String = "",
    @SerializedName("nas_id")
    val nasId: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("admin")
    val admin: String? = null,
    @SerializedName("address")
    val address: String = "",
    @SerializedName("platform")
    val platform: String = "",
    @SerializedName("ftp_port")
    val ftpPort: Int = -1,
    @SerializedName("smb_port")
    val smbPort: Int = -1,
    @SerializedName("http_port")
    val httpPort: Int = -1,
    @SerializedName("model")
    val model: String = "",
    @SerializedName("storage")
    val storage: List<StorageInfoRemote> = emptyList()
)
