/*
 * Describes one upload of a MediaData item; since copy() is shallow, every copy shares the same
 * progress MutableStateFlow, so progress updates reach all copies while currentState changes need
 * a new copy.
 */
package com.telvevel.client.base.domain.model

import com.telvevel.base.model.State
import com.telvevel.base.model.StateIdle
import kotlinx.coroutines.flow.MutableStateFlow

data class UploadFileTask(
    val mediaData: MediaData,
    val from: Int = 0,
    val total: Long = 0L,
    val fileMd5: String = "",
    val currentState: State = StateIdle,
    val progress: MutableStateFlow<Long> = MutableStateFlow(0L),
    val deviceId: String,
    val davHost: String,
    val albumId: Long? = null,
    val spacePath: String,
    val pathWithoutSpace: String,
    val conflictRule: Int
)
