package com.telvevel.protocol.model.response

import com.google.gson.annotations.SerializedName

/**
 * One group of /user/media with group_type: the files of one year, month or day.
 */
data class GroupedRemoteFileData(
    @SerializedName("year")
    val year: Int? = null,
    @SerializedName("month")
    val month: Int? = null,
    @SerializedName("day")
    val day: Int? = null,
    @SerializedName("count")
    val count: Int = 0,
    @SerializedName("list")
    val list: List<RemoteFile> = emptyList(),
    @SerializedName("is_title")
    val isTitle: Boolean = false,
    @SerializedName("album_id")
    val albumId: Long? = null
)
