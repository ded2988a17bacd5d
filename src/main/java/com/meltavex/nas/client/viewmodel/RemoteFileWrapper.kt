/*
 * Adapts a protocol RemoteFile into IMedia, deriving each media property from the file's path,
 * flags and optional extra metadata.
 */
package com.meltavex.nas.client.viewmodel

import com.telvevel.protocol.model.response.RemoteFile

/**
 * Defaults fall back in order: orderTime uses extra time, else upload time; width and height
 * prefer image over video values. With extra null, duration becomes 0 and both dimensions null.
 */
data class RemoteFileWrapper(
    val remoteFile: RemoteFile,
    override val uploadMark: Boolean = false,
    override val id: String = remoteFile.path,
    override val orderTime: Long = remoteFile.extra?.time ?: remoteFile.uploadTime,
    override val isVideo: Boolean = remoteFile.isVideo,
    override val duration: Long = remoteFile.extra?.duration ?: 0,
    override val mediaW: Int? = remoteFile.extra?.imageWidth ?: remoteFile.extra?.videoWidth,
    override val mediaH: Int? = remoteFile.extra?.imageHeight ?: remoteFile.extra?.videoHeight,
    // 0 for images, 1 for videos, null otherwise
    override val type: Int? = if (remoteFile.isImage) 0 else if (remoteFile.isVideo) 1 else null
) : IMedia
