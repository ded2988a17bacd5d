package com.meltavex.nas.client.viewmodel

import com.telvevel.client.base.domain.model.MediaData

/**
 * Defaults are read from media only at construction; copy(media = other) keeps the old derived
 * values rather than recomputing them.
 */
data class MediaDataWrapper(
    val media: MediaData,
    override val uploadMark: Boolean = false,
    override val orderTime: Long = media.modifierTime,
    override val isVideo: Boolean = media.type == 1,
    override val duration: Long = media.duration,
    override val id: String = media.id.toString(),
    override val mediaW: Int? = null,
    override val mediaH: Int? = null,
    // Only the known media type codes 0 and 1 are kept; any other code becomes null
    override val type: Int? = when (media.type) {
        0 -> 0
        1 -> 1
        else -> null
    }
) : IMedia
