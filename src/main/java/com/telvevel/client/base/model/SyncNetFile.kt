/*
 * Describes one transfer from a source path to a destination path; progress and speed start at -1.
 */
package com.telvevel.client.base.model

import kotlinx.coroutines.flow.MutableStateFlow

data class SyncNetFile(
    val srcName: String,
    val srcPath: String,
    val isSrcDir: Boolean = false,
    val size: Long,
    val destPath: String,
    val progress: MutableStateFlow<Long> = MutableStateFlow(-1L),
    val speed: MutableStateFlow<Long> = MutableStateFlow(-1L),
) {
    fun getRemotePath(): String {
        // Destination "/" with name "a" gives "/a", and "/d" gives "/d/a".
        return "${if (destPath == "/") "" else destPath}/${srcName}"
    }
}
