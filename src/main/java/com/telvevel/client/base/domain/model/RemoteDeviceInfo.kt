/*
 * Gson fills these three nullable strings from the JSON keys remote, locale and nas_id.
 */
package com.telvevel.client.base.domain.model

import com.google.gson.annotations.SerializedName

data class RemoteDeviceInfo(
    @SerializedName("remote")
    val remote: String?,
    @SerializedName("locale")
    val local: String?,
    @SerializedName("nas_id")
    val nasId: String?
)
