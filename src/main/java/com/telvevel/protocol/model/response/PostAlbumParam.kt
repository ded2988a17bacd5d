package com.telvevel.protocol.model.response

import com.google.gson.annotations.SerializedName

/**
 * name + key (the space) creates an album, name + albumId renames one, albumId alone deletes it.
 */
data class PostAlbumParam(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("key")
    val key: String? = null,
    @SerializedName("album_id")
    val albumId: Long? = null
)
