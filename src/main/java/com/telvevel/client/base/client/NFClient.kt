/*
 * Defines an abstract network-file client that keeps its connection state and current directory in
 * state flows and leaves file operations, listing, existence checks and transfers to subclasses.
 * Navigation goes through openDir and closeDir, which first set the current directory and then
 * call the subclass's scanFiles on it. recycle cancels the shared IO scope, which ends any
 * coroutines running in mainScope.
 */
package com.telvevel.client.base.client

import com.telvevel.client.base.model.FileType
import com.telvevel.client.base.model.NetFile
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import m0.LoggerFactory

/**
 * The mutable flows are public constructor properties, so a caller holding them can change the
 * state or directory without going through openDir or closeDir.
 */
abstract class NFClient(
   val _state: MutableStateFlow<String> =
      MutableStateFlow(STATE_CONNECTED),
   val  _currentDir: MutableStateFlow<NetFile> = MutableStateFlow(NetFile()),
   val mainScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) {
   /**
    * This is the fallback target when closeDir leaves a directory that has no parent.
    */
   val rootDir = NetFile()
   /**
    * The cast returns the same flow object, so anything written to _state shows up here at once.
    */
   val state = _state as StateFlow<String>
   val currentDir = _currentDir as StateFlow<NetFile>

   enum class PROTOCOL {
      SMB, FTP, WEBDAV
   }

   abstract fun rename(file: NetFile, name: String)

   abstract fun moveFile(file: NetFile, target: String)

   abstract fun copyFile(file: NetFile, target: String)

   abstract fun deleteFile(file: NetFile)

   abstract fun mkdir(dir: NetFile = currentDir.value, name: String)

   abstract suspend fun renameAsync(file: NetFile, name: String): Boolean?

   abstract suspend fun moveFileAsync(file: NetFile, target: String): Boolean?

   abstract suspend fun copyFileAsync(file: NetFile, target: String): Boolean?

   abstract suspend fun deleteFileAsync(file: NetFile): Int?

   abstract suspend fun mkdirAsync(dir: NetFile, name: String): Boolean?

   abstract fun scanFiles(dir: NetFile = currentDir.value)

   abstract suspend fun exists(path: String, isDir: Boolean = false): Boolean?

   /**
    * 上传本地文件
    */
   open suspend fun uploadSingleFileSync(
      remoteFile: NetFile,
      localFile: File,
      progress: MutableStateFlow<Long>? = null,
      overwrite: Boolean = true,
      params: Map<String, Any>
   ): Int? = -1

   /**
    * 上传本地文件
    */
   open suspend fun uploadSingleFileSync(
      remoteFile: NetFile,
      name: String,
      stream: InputStream,
      progress: MutableStateFlow<Long>? = null,
      overwrite: Boolean = true,
      params: Map<String, Any>
   ): Int? = -1

   /**
    * 下载远程文件
    */
   open suspend fun downloadSingleFileSync(
      file: File,
      remotePath: String,
      name: String,
      progress: MutableStateFlow<Long>? = null,
      total: MutableStateFlow<Long>? = null
   ) = Unit

   /**
    * The base download overloads do nothing until overridden.
    */
   open suspend fun downloadSingleFileSync(
      stream: OutputStream,
      remotePath: String,
      progress: MutableStateFlow<Long>? = null,
      total: MutableStateFlow<Long>? = null
   ) = Unit

   open fun recycle() {
      mainScope.cancel()
   }

   open fun openDir(dir: NetFile) {
      // Non-directory entries are ignored, leaving the current directory and its listing as they
      // were.
      if (dir.type != FileType.DIR) {
         return
      }
      LoggerFactory.getLogger(TAG).e("open dir: [${dir.name}, ${dir.path}, cache files -> ${dir.files.joinToString { it.name }}]")
      // The directory is switched before scanFiles runs, so observers of currentDir see the change
      // before the refresh.
      _currentDir.value = dir
      scanFiles(dir)
   }

   open fun closeDir() {
      val oldDir = currentDir.value
      if (oldDir.type != FileType.DIR) {
         return
      }
      // For example, leaving /a/b whose parent is /a goes to /a, while an entry with a null parent
      // falls back to rootDir.
      val dir = oldDir.parent ?: rootDir
      _currentDir.value = dir
      scanFiles(dir)
      // The logged "now" path comes from oldDir.parent, so it reads null when rootDir was used.
      LoggerFactory.getLogger(TAG).e("close dir: ${oldDir.path}, now: ${oldDir.parent?.path}, cache files -> [${oldDir.parent?.files?.joinToString { it.name }}]")
   }

   companion object {
      const val STATE_CONNECTED = "STATE_CONNECTED"
      const val STATE_CONNECTING = "STATE_CONNECTING"
      const val STATE_IDLE = ""
      const val STATE_DISCONNECTED = "STATE_DISCONNECTED"
      const val STATE_CONNECT_ERROR = "STATE_CONNECT_ERROR"
      const val STATE_CONNECT_AUTH_ERROR = "STATE_CONNECT_AUTH_ERROR"
      const val TAG = "NETWORK_FILE_CLIENT"
   }
}
