/*
 * Read-only properties of one media item: id, size, duration, ordering time and flags.
 */
package com.meltavex.nas.client.viewmodel

interface IMedia {
    val duration: Long

    val id: String

    val mediaH: Int?

    val mediaW: Int?

    val orderTime: Long

    val type: Int?

    val uploadMark: Boolean

    val isVideo: Boolean
}
