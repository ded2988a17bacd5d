/*
 * Writes a progress value into the state flow, if one is given.
 */
package com.telvevel.client.base.client.ftp

import kotlinx.coroutines.flow.MutableStateFlow

 internal suspend fun updateDownloadProgress(value: Long, progressFlow: MutableStateFlow<Long>?) {
    progressFlow?.value = value
}
