package com.telvevel.protocol.model.response

import com.google.gson.annotations.SerializedName
import java.net.URLEncoder

/**
 * A media file on the device. path is its path on the device including the space, e.g.
 * "/share_alice/MobileBackup/IMG_1.jpg"; month is 1-based; times are milliseconds.
 */
data class RemoteFile(
    @SerializedName("path")
    val path: String = "",
    @SerializedName("size")
    val size: Long = 0,
    @SerializedName("mime_type")
    val mimeType: String = "",
    @SerializedName("file_md5")
    val fileMd5: String = "",
    @SerializedName("upload_time")
    val uploadTime: Long = 0,
    @SerializedName("thumbnail_path")
    val thumbnailPath: String? = null,
    @SerializedName("year")
    val year: Int? = null,
    @SerializedName("month")
    val month: Int? = null,
    @SerializedName("day")
    val day: Int? = null,
    @SerializedName("extra")
    val extra: Extra? = null
) {
    data class Extra(
        /** when the photo or video was taken */
        @SerializedName("time")
        val time: Long? = null,
        /** milliseconds */
        @SerializedName("duration")
        val duration: Long? = null,
        @SerializedName("image_width")
        val imageWidth: Int? = null,
        @SerializedName("image_height")
        val imageHeight: Int? = null,
        @SerializedName("video_width")
        val videoWidth: Int? = null,
        @SerializedName("video_height")
        val videoHeight: Int? = null
    )

    val isImage: Boolean get() = mimeType.startsWith("image/")

    val isVideo: Boolean get() = mimeType.startsWith("video/")

    /**
     * The file itself on the same origin as the WebDAV share: host + the path with each segment
     * URL-encoded, plus "?token=<token>" for loaders that send no Authorization header.
     */
    fun getFullPath(host: String?, token: String? = null): String {
        val url = (host ?: "").trimEnd('/') + path.encodePath()
        return if (token.isNullOrEmpty()) url else url + "?token=" + URLEncoder.encode(token, "UTF-8")
    }

    /**
     * host + thumbnailPath as the device sent it; the file itself when the device sent none.
     */
    fun getThumbnailPath(host: String?): String {
        val thumb = thumbnailPath ?: return getFullPath(host)
        return (host ?: "").trimEnd('/') + "/" + thumb.trimStart('/')
    }

    private fun String.encodePath(): String = split('/').joinToString("/") {
        URLEncoder.encode(it, "UTF-8").replace("+", "%20")
    }.let { if (it.startsWith("/")) it else "/$it" }
}
