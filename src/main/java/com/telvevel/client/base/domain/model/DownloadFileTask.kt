/*
 * Describes one download of a remote file for a given device and account, with start offset, total
 * size, state and live progress.
 */
package com.telvevel.client.base.domain.model

import com.telvevel.base.model.State
import com.telvevel.base.model.StateIdle
import com.telvevel.protocol.model.response.RemoteFile
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * copy() reuses the same progress MutableStateFlow, so copies share progress updates.
 */
data class DownloadFileTask(
    val remoteFile: RemoteFile,
    val from: Int = 0,
    val total: Long = 0L,
    val currentState: State = StateIdle,
    val progress: MutableStateFlow<Long> = MutableStateFlow(0),
    val deviceId: String,
    val account: String,
)
