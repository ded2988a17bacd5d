/*
 * Copies each progress value of the stream into the receiver flow, dropping values when it is
 * null, and suspends until the progress flow ends.
 */
package com.telvevel.client.base.client.ftp

import com.telvevel.base.util.file.ProgressInputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

internal suspend fun MutableStateFlow<Long>?.uploadProgress(fis: ProgressInputStream) {
    fis.progress.onEach {
        this@uploadProgress?.value = it
    }
        .collect()
}
