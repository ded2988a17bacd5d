/*
 * Suspends while it forwards each progress value from the ProgressOutputStream into the optional
 * state flow, until that progress flow completes.
 */
package com.telvevel.client.base.client.ftp

import com.telvevel.base.util.file.ProgressOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

internal suspend fun collectDownloadProgress(
    fos: ProgressOutputStream,
    progressFlow: MutableStateFlow<Long>?
) {
    fos.progress.onEach {
        updateDownloadProgress(it, progressFlow)
    }.collect()
}
