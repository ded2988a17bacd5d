/*
 * Models a node of a remote file tree: createChild gives each child the parent's level plus one
 * and a joined path, and appends it to the parent's files. Only assigning files pushes a list into
 * filesInDir, so in-place appends emit nothing. dirStateChannel carries the scan state as one of
 * the companion strings.
 */
package com.telvevel.client.base.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class NetFile(
    val level: Int = 0,
    val path: String = "/",
    val fullRemotePath: String? = null,
    val name: String = "",
    val parent: NetFile? = null,
    val type: FileType = FileType.DIR,
    val syncNetFile: SyncNetFile? = null,
    val dirStateChannel: MutableStateFlow<String> = MutableStateFlow(STATE_IDLE),
    private val _filesInDir: MutableStateFlow<List<NetFile>> = MutableStateFlow(emptyList()),
) {
    // The path as the prefix of its children: one trailing slash, doubled slashes collapsed
    val parentPrefix: String
        get() = if (path == "/") "/" else ((path.takeIf {
            it.endsWith("/")
        }?.substring(0, path.lastIndex) ?: path) + "/").replace("//", "/")


    var files = mutableListOf<NetFile>()
        set(value) {
            _filesInDir.value = value
            field = value
        }

    val filesInDir: StateFlow<List<NetFile>>
        get() = _filesInDir

    val dirState: StateFlow<String>
        get() = dirStateChannel

    fun createChild(name: String, type: FileType): NetFile {
        return NetFile(
            level = this.level + 1,
            path = "${this.path.trimEnd('/')}/${name}",
            name = name, parent = this,
            type = type
        ).also {
            this.files.add(it)
        }
    }

    fun composeKey(): String {
        // The key includes the current progress value, so it changes as a transfer advances;
        // without a sync file it ends in "null".
        return "$type-$path-${syncNetFile?.progress?.value}"
    }

    companion object {
        const val STATE_IDLE = ""
        const val DIR_STATE_ERROR = "DIR_STATE_ERROR"
        const val DIR_STATE_FINISH = "DIR_STATE_FINISH"
        const val DIR_STATE_SCANNING = "DIR_STATE_SCANNING"
    }

}
