/*
 * Suspends while copying each progress value of a `ProgressInputStream` into an optional state
 * flow, until collection ends or the caller cancels.
 */
package com.telvevel.client.base.client.smb

import com.telvevel.base.util.file.ProgressInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

suspend fun CoroutineScope.collectUploadProgress(
    fis: ProgressInputStream,
    progress: MutableStateFlow<Long>?
) {
    fis.progress.onEach {
        progress?.value = it
    }.collect()
}
