package com.telvevel.client.base.client.smb

import com.telvevel.client.base.client.NFClient
import com.telvevel.client.base.model.FileType
import com.telvevel.client.base.model.NetFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import jcifs.smb.NtlmPasswordAuthentication
import jcifs.smb.SmbAuthException
import jcifs.smb.SmbFile
import logging.LoggerFactory

/**
 * The defaults give a client whose state starts as STATE_CONNECTED, with an empty NetFile as the
 * current directory and its own IO-dispatcher scope. The flows are handed to NFClient, and this
 * class writes _state only on failures.
 */
class SMBClient(
    _state: MutableStateFlow<String> = MutableStateFlow("STATE_CONNECTED"),
    _currentDir: MutableStateFlow<NetFile>  = MutableStateFlow(NetFile()),
    mainScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : NFClient(_state,_currentDir,mainScope) {

    companion object {
        const val TAG = "NETWORK_FILE_CLIENT_SMB"
    }

    /**
     * Set only by startClient, which must run before any other operation because every SmbFile is
     * opened with these credentials.
     */
    private lateinit var auth: NtlmPasswordAuthentication
    private var remoteRootPath = ""

    private fun remotePath(file: NetFile): String = "$remoteRootPath${file.path}${if (file.type == FileType.DIR && file.path != "/") "/" else ""}"

    /**
     * Connects eagerly so that failures surface here. The node's dirStateChannel goes to SCANNING,
     * then FINISH on success or ERROR on failure. An SmbAuthException also switches _state to
     * STATE_CONNECT_AUTH_ERROR. The exception is rethrown, so callers must catch it.
     */
    private suspend fun toSmbFile(file: NetFile): SmbFile = withContext(Dispatchers.IO) {
        val remotePath = remotePath(file)

        try {
            file.dirStateChannel.value = "DIR_STATE_SCANNING"

            val service = SmbFile(remotePath, auth)
            service.connect()

            file.dirStateChannel.value = "DIR_STATE_FINISH"

            return@withContext service
        }catch (e: Exception) {
            LoggerFactory.getLogger(TAG).info("connect smb failed: path=$remotePath, u=${auth.username}")
            if (e is SmbAuthException){
                _state.value = "STATE_CONNECT_AUTH_ERROR"
            }

            file.dirStateChannel.value = "DIR_STATE_ERROR"

            throw e
        }
    }

    internal suspend fun toSmbFile(path: String, isDir: Boolean = false): SmbFile? {
        val p = if(path.endsWith("/")) {
            path.substring(0,path.lastIndex)
        }else path

        return withContext(Dispatchers.IO) {
            try {
                val remotePath = "$remoteRootPath$p${if(isDir) "/" else ""}"

                val service = SmbFile(remotePath,auth)
                service.connect()

                return@withContext service
            }catch (e: Exception) {
                return@withContext null
            }
        }
    }

    /**
     * Replaces the node's children with a fresh listing from the server. On failure the error is
     * logged, the node is marked DIR_STATE_ERROR and its previous list stays in place.
     */
    private suspend fun scanFilesAsync(file: NetFile = rootDir)  {
        val remotePath = remoteRootPath + file.path

        LoggerFactory.getLogger(TAG).e("start scan: $remotePath")

        file.dirStateChannel.value = "DIR_STATE_SCANNING"

        withContext(Dispatchers.IO) {
            try {
                // This call also drives dirStateChannel; if it throws, the catch below marks the
                // node ERROR.
                val service = toSmbFile(file)
                // 22: directory, hidden and system entries
                val files = service.listFiles("*").mapNotNull {
                    // Child paths are joined to the parent's path: under the root an entry named
                    // docs gets /docs, and under /share it gets /share/docs.
                    val p = if(file.path == "/") "/" else file.path + "/"
                    // Entries that are neither file nor directory are dropped. isFile is tested
                    // first, so an entry matching both becomes FILE.
                    val type = when {
                            it.isFile -> FileType.FILE
                            it.isDirectory -> FileType.DIR
                            else -> return@mapNotNull null
                        }
                    // jcifs reports directory names with a trailing slash, which is stripped here
                    // so that name and path hold the bare name.
                    val name = it.name.let { item -> if (item.endsWith("/")) {
                        item.substring(0, item.lastIndex)
                    }else item }
                    val l = file.level + 1

                    NetFile(level = l,path = p + name,name = name, parent = file, type = type)
                }

                val tempList = files.toMutableList()
                // Assigned only after the whole listing has been built, so observers see either
                // the old list or the complete new one.
                file.files = tempList
                file.dirStateChannel.value = "DIR_STATE_FINISH"
                LoggerFactory.getLogger(TAG).e("scan: finish(${file.path}) -> [${tempList.joinToString(", "){ it.name }}]")
            }catch (e: Exception) {
                file.dirStateChannel.value = "DIR_STATE_ERROR"
                LoggerFactory.getLogger(TAG).e(e,"scan: error(${file.path})")
            }
        }
    }

    /**
     * Fire-and-forget wrapper; the Boolean from copyFileAsync is discarded.
     */
    override fun copyFile(file: NetFile, dirPath: String): Unit {
        mainScope.launch {
            copyFileAsync(file, dirPath)
        }
    }

    override suspend fun copyFileAsync(file: NetFile, dirPath: String): Boolean {
        var result = false

        val newPath = "${dirPath}/${file.name}"
        LoggerFactory.getLogger(TAG).e("copyFileAsync:$newPath")

        withContext(Dispatchers.IO) {
            try {
                // If the destination fails to open, the result is null rather than an exception; a
                // failure on the source throws into the catch.
                val destServer = toSmbFile(newPath, true)
                val srcServer = toSmbFile(file)

                srcServer.copyTo(destServer)

                result = true
                LoggerFactory.getLogger(TAG).e("copyFileAsync success:$newPath")
            }catch (e: Exception) {
                LoggerFactory.getLogger(TAG).e(e,"copyFileAsync failed")
            }finally {
                // Runs whether or not the copy succeeded. scanFiles only launches the rescan, so
                // it may still be running when the result is returned.
                if (dirPath == currentDir.value.path) {
                    scanFiles(_currentDir.value)
                }
            }
        }

        return result
    }

    override fun deleteFile(file: NetFile) {
        mainScope.launch {
            deleteFileAsync(file)
        }
    }

    /**
     * Returns 1 when the remote delete succeeds and 0 on any failure.
     */
    override suspend fun deleteFileAsync(file: NetFile):Int {
        return withContext(Dispatchers.IO) {
            try {
                val service = toSmbFile(file)
                service.delete()

                // Only a delete inside the directory currently shown triggers a rescan.
                // scanFiles() here is the NFClient overload that takes no arguments.
                if (file.parent == currentDir.value){
                    scanFiles()
                }

                return@withContext 1
            }catch (e: Exception) {
                LoggerFactory.getLogger("NETWORK_FILE_CLIENT_FTP").e(e,"delete file failed")
            }
            0
        }
    }

    override suspend fun downloadSingleFileSync(
        file: File,
        remotePath: String,
        localName: String,
        progress: MutableStateFlow<Long>?,
        total: MutableStateFlow<Long>?
    ) {
        withContext(Dispatchers.IO) {
            val service = toSmbFile(remotePath) ?: return@withContext
            // If the remote path cannot be opened, the method returns before this line and leaves
            // the local file untouched.
            total?.value = service.contentLength.toLong()

            service.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var count = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        count += read
                        // progress holds the running byte total after every chunk. If each read
                        // fills the 8192-byte buffer, a 20000-byte file reports 8192, 16384 and
                        // then 20000.
                        progress?.value = count
                    }
                }
            }
        }
    }

    override suspend fun exists(remotePath: String, isDir: Boolean): Boolean = withContext(Dispatchers.IO) {
        val service = toSmbFile(remotePath,isDir)
        if (service == null || !service.exists()){
            return@withContext false
        }

        // Passes only when the entry's kind matches isDir. For example, asking with isDir false
        // about a directory gives isFile false and isDirectory true, so both tests fail and the
        // result is false.
        if ((service.isFile == !isDir) || (service.isDirectory == isDir)){
            return@withContext true
        }
        false
    }

    override fun mkdir(dir: NetFile, name: String) {
        mainScope.launch {
            mkdirAsync(dir,name)
        }
    }

    override suspend fun mkdirAsync(file: NetFile, name: String): Boolean {
        var result = false

        val remotePath = "${file.path}/$name"
        LoggerFactory.getLogger(TAG).e("mkdirAsync:$remotePath")
        withContext(Dispatchers.IO) {
            try {
                // A null handle becomes an exception so that the catch logs it and the finally
                // still rescans.
                val service = toSmbFile(remotePath, true) ?: throw Exception("mkdirAsync($remotePath) connect remote file error")
                service.mkdir()

                result = true
            }catch (e: Exception) {
                LoggerFactory.getLogger(TAG).e(e,"mkdirAsync failed")
            }finally {
                if (file.path == currentDir.value.path) {
                    scanFiles(_currentDir.value)
                }
            }
        }

        return result
    }

    override fun moveFile(file: NetFile, dirPath: String): Unit {
        mainScope.launch {
            moveFileAsync(file, dirPath)
        }
    }

    override suspend fun moveFileAsync(file: NetFile, dirPath: String): Boolean {
        var result = false

        val newPath = "${dirPath}/${file.name}"
        LoggerFactory.getLogger(TAG).e("moveFileAsync:$newPath")

        withContext(Dispatchers.IO) {
            try {
                val destServer = toSmbFile(newPath, true)
                val srcServer = toSmbFile(file)
                // Same flow as copyFileAsync, but renameTo moves the entry. The current directory
                // is rescanned only when it is the destination.
                srcServer.renameTo(destServer)

                result = true
            }catch (e: Exception) {
                LoggerFactory.getLogger(TAG).e(e,"mkdirAsync failed")
            }finally {
                if (dirPath == currentDir.value.path) {
                    scanFiles(_currentDir.value)
                }
            }
        }

        return result
    }

    override fun rename(file: NetFile, name: String) {
        mainScope.launch {
            renameAsync(file, name)
        }
    }

    override suspend fun renameAsync(file: NetFile, name: String): Boolean {
        var result = false

        // The parent's path becomes the prefix unless the parent is missing or is the root; both
        // of those cases give an empty prefix. Parent /share/docs with b.txt gives
        // /share/docs/b.txt, and a root parent gives /b.txt.
        val dirPath = "${file.parent?.let { if (it.path == rootDir.path) null else it }?.path ?: ""}/"
        val newPath = "$dirPath$name"
        LoggerFactory.getLogger(TAG).e("renameAsync:$newPath")

        withContext(Dispatchers.IO) {
            try {
                val destServer = toSmbFile(newPath, true)
                val srcServer = toSmbFile(file)
                srcServer.renameTo(destServer)

                result = true
            }catch (e: Exception) {
                LoggerFactory.getLogger(TAG).e(e,"renameAsync failed")
            }finally {
                // Turns the prefix back into a directory path for the comparison: /share/docs/
                // becomes /share/docs, and a bare / becomes empty and then / again, which matches
                // the root.
                if (dirPath.removeSuffix("/").ifEmpty { "/" } == currentDir.value.path) {
                    scanFiles(_currentDir.value)
                }
            }
        }

        return result
    }

    override fun scanFiles(dir: NetFile) {
        // Only DIR nodes can be listed; other types are ignored without any error.
        if (dir.type != FileType.DIR)return
        mainScope.launch {
            scanFilesAsync(dir)
        }
    }

    fun startClient(address: String,user: String,pwd: String)  {
        mainScope.launch {
            // Built with an empty domain. Both fields are assigned inside the launched coroutine,
            // so they may not be set yet when startClient returns.
            auth = NtlmPasswordAuthentication("",user,pwd)
            remoteRootPath = "smb://$address"

            try {
                LoggerFactory.getLogger(TAG).e("start connect")
                scanFilesAsync(rootDir)
                LoggerFactory.getLogger(TAG).e("finish connect")
            }catch (e: Exception) {
                LoggerFactory.getLogger(TAG).e(e,"start client failed")
                // _state receives the exception message, or the class name if there is no message,
                // instead of a fixed state code.
                _state.value = e.message ?: e.javaClass.name
            }
        }
    }

    override suspend fun uploadSingleFileSync(
        file: NetFile,
        localFile: File,
        progress: MutableStateFlow<Long>?,
        overwrite: Boolean,
        extra: Map<String, Any>
    ): Int? {

        return withContext(Dispatchers.IO) {
            // The target is the local file name inside the node's path. For the root node the
            // empty prefix gives /a.txt rather than //a.txt.
            val remotePath = "${if (file.path == "/") "" else file.path}/${localFile.name}"
            val service = toSmbFile(remotePath) ?: return@withContext 0
            // Returns 0 when the remote path cannot be opened, or when the file exists and
            // overwrite is false. Returns 1 after a complete copy. Stream errors are not caught
            // here and reach the caller.
            if (!overwrite && service.exists()) return@withContext 0

            localFile.inputStream().use { input ->
                service.outputStream.use { output ->
                    val buffer = ByteArray(8192)
                    var count = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        count += read
                        progress?.value = count
                    }
                }
            }
            1
        }

    }
}
