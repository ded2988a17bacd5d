package com.telvevel.protocol.model.response

import com.google.gson.annotations.SerializedName

/**
 * An album; the first file of list is its cover. subType is "" for an album the user made,
 * otherwise "screen_shot", "gif", "video", "location" or another kind the device groups by itself;
 * a "location" album holds its places in subAlbum.
 */
data class RemoteAlbum(
    @SerializedName("id")
    val id: Long = 0,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("count")
    val count: Int = 0,
    @SerializedName("list")
    val list: List<RemoteFile>? = null,
    @SerializedName("sub_type")
    val subType: String = "",
    @SerializedName("sub_album")
    val subAlbum: List<RemoteAlbum>? = null
)
