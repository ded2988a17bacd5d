/*
 * Gives a WebDAV server the file-client operations of NFClient, turning each NetFile path into a
 * full remote URL by putting the base address from startClient in front of it. The fire-and-forget
 * methods (mkdir, rename, copyFile, moveFile, deleteFile) launch their suspend counterparts on
 * mainScope, and those switch to Dispatchers.IO. After mkdir, copy, move or delete, the current
 * directory is scanned again whenever the touched item sits in it. scanFiles allows one scan job
 * at a time and keeps only the latest request that arrives while one is running.
 */
package com.telvevel.client.base.client.webdav

import com.thegrizzlylabs.sardineandroid.model.Allprop
import com.thegrizzlylabs.sardineandroid.model.Propfind
import com.telvevel.base.util.file.ProgressOutputStream
import com.telvevel.client.base.client.NFClient
import com.telvevel.client.base.client.ftp.collectDownloadProgress
import com.telvevel.client.base.model.FileType
import com.telvevel.client.base.model.NetFile
import io.ktor.client.HttpClient
import io.ktor.http.encodeURLPath
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import logging.LoggerFactory
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The defaults give a client that starts in "STATE_CONNECTED" state, with an empty NetFile as
 * current directory and an IO-dispatched scope; the state and directory flows are handed to
 * NFClient unchanged.
 */
class WebDavClient (
    private val httpClient: OkHttpClient,
    val client: HttpClient,
    _state: MutableStateFlow<String> = MutableStateFlow("STATE_CONNECTED"),
    _currentDir: MutableStateFlow<NetFile> = MutableStateFlow(NetFile()),
    mainScope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    ) : NFClient(
    _state,
    _currentDir,
    mainScope
){
    /**
     * Built from httpClient on first use, so constructing the client does no network setup.
     */
    internal val sardine by lazy { n.a_2(httpClient) }

    /**
     * The remote path is built and logged before the type check, so a non-directory is logged and
     * then ignored. While a scan is still active, the request is stored in nextScan and the method
     * returns, so a newer request replaces an older one.
     */
    override fun scanFiles(dir: NetFile) {
        val remotePath = toRemotePath(dir).encodeURLPath().trim('/') + "/"
        LoggerFactory.getLogger("NETWORK_FILE_CLIENT").e("request scan -> relative:${dir.path}, remote:$remotePath")
        if (dir.type != FileType.DIR) {
            return
        }
        if (scanJob?.isActive == true) {
            LoggerFactory.getLogger("NETWORK_FILE_CLIENT").e("scan: add to wait for scan -> ${dir.path}")
            if (nextScan != dir) {
                nextScan = dir
            }
            return
        } else {
            nextScan = null
        }
        scanJob?.cancel()
        scanJob = mainScope.launch(Dispatchers.IO) {
            scanFilesBody(dir, remotePath)
        }
    }

    /**
     * Prefix removed from a server path after the base address; with the default "/", a leading
     * slash is dropped and then put back by toRelativePath.
     */
    var rootPath = "/"

    var nextScan: NetFile? = null
    var scanJob: Job? = null

    private var currentUser = ""
    private var currentPwd = ""
    /**
     * Base address set by startClient; until then it is empty and remote paths come out as bare
     * relative paths.
     */
    private var fullRemotePath = ""



    private fun toRelativePath(resource: m.a_2): String {
        var path = resource.b()
        if (path.startsWith(fullRemotePath)) {
            path = path.substring(fullRemotePath.length)
        }
        if (rootPath.isNotEmpty()) {
            if (path.startsWith(rootPath)) {
                path = path.substring(rootPath.length)
            }
        }
        if (!path.startsWith("/")) {
            path = "/$path"
        }
        return path
    }
    fun toRemotePath(file: NetFile): String {
        // A remote path already stored on the NetFile wins over one rebuilt from its relative
        // path.
        val relative = file.fullRemotePath
        if (relative != null) {
            return relative
        }
        return toRemotePath(file.path, file.type == FileType.DIR)
    }
    fun toRemotePath(file: String, isDir: Boolean): String {
        var relative = file
        if (relative.startsWith("/")) {
            relative = relative.substring(1)
        }
        if (isDir && !relative.endsWith("/")) {
            relative += "/"
        } else {
            relative = relative.trimEnd()
        }
        if (relative == "/") relative = ""


        var path = fullRemotePath.trimEnd()
        if (relative.isNotEmpty()) {
            path += "/"
        }
        path += relative
        return path
    }



    override fun mkdir(dir: NetFile, name: String) {
        mainScope.launch {
            mkdirAsync(dir, name)
        }
    }

    override suspend fun mkdirAsync(dir: NetFile, name: String): Boolean {
        return withContext(Dispatchers.IO){
            var success = false
            try {
                // The trailing slash of the parent is removed before the name is added, so no "//"
                // appears; the whole URL is then encoded.
                val path = "${toRemotePath(dir).trimEnd('/')}/$name".encodeURLPath()
                sardine.b(path)
                LoggerFactory.getLogger("NETWORK_FILE_CLIENT").e("mkdirAsync dir:$dir, name:$name")
                success = true
            } catch (e: Exception) {
                LoggerFactory.getLogger("NETWORK_FILE_CLIENT").e(e, "mkdirAsync dir failed:$dir, name:$name")
            } finally {
                // Runs in finally, so the listing is refreshed even when creation failed.
                if (dir.path == currentDir.value.path) {
                    scanFiles(_currentDir.value)
                }
            }
            success
        }
    }

    override fun rename(file: NetFile, name: String) {
        mainScope.launch {
            renameAsync(file, name)
        }
    }

    override suspend fun renameAsync(file: NetFile, name: String): Boolean {
        return withContext(Dispatchers.IO) {
            var success = renameAsyncBody(file, name)

            success
        }
    }


    override fun copyFile(file: NetFile, dirPath: String) {
        mainScope.launch {
            copyFileAsync(file, dirPath)
        }
    }

    /**
     * Any exception is swallowed without logging and only shows up as a false result. The target
     * is the file's own name inside dirPath, and a rescan follows only when the source's parent is
     * the current directory.
     */
    override suspend fun copyFileAsync(file: NetFile, dirPath: String): Boolean {
        return withContext(Dispatchers.IO){
            var success = false
            try {
                val providePath = toRemotePath(file).encodeURLPath()
                val targetPath = "${toRemotePath(dirPath, true).trimEnd('/')}/${file.name}".encodeURLPath()
                sardine.a(providePath, targetPath)
                success = true
            } catch (e: Exception) {
                success = false
            } finally {
                if (file.parent?.path == currentDir.value.path) {
                    scanFiles(_currentDir.value)
                }
            }
            success
        }
    }

    override fun moveFile(file: NetFile, dirPath: String) {
        mainScope.launch {
            moveFileAsync(file, dirPath)
        }
    }

    /**
     * Same path building and error handling as copyFileAsync; a destination that is the current
     * directory does not trigger a rescan here.
     */
    override suspend fun moveFileAsync(file: NetFile, dirPath: String): Boolean {
        return withContext(Dispatchers.IO) {
            var success = false
            try {
                val from = toRemotePath(file).encodeURLPath()
                val to = "${toRemotePath(dirPath, true).trimEnd('/')}/${file.name}".encodeURLPath()
                sardine.d(from, to)
                success = true
            } catch (e: Exception) {
                success = false
            } finally {
                if (file.parent?.path == currentDir.value.path) {
                    scanFiles(_currentDir.value)
                }
            }
            success
        }

    }

    override fun deleteFile(file: NetFile) {
        mainScope.launch {
            deleteFileAsync(file)
        }
    }

    /**
     * Returns 1 on success and 0 on any failure. An invalid URL makes Request.Builder.url throw,
     * which lands in the catch block and yields 0.
     */
    override suspend fun deleteFileAsync(file: NetFile): Int {
        return withContext(Dispatchers.IO){
            var success = 0
            try {
                val path = toRemotePath(file).encodeURLPath()

                LoggerFactory.getLogger("NETWORK_FILE_CLIENT").e("delete $path -> \n $file")
                sardine.c(
                    Request.Builder()
                        .url(path)
                        .delete()
                        .build()
                )
                success = 1
            } catch (ex: Exception) {
                LoggerFactory.getLogger("NETWORK_FILE_CLIENT").e(ex, "delete $file failed")
            } finally {
                if (file.parent?.path == currentDir.value.path) {
                    scanFiles(_currentDir.value)
                }
            }
            success
        }

    }

    /**
     * Must run before any path conversion, since every remote path starts with the address stored
     * here; only trailing whitespace is trimmed, not slashes.
     */
    fun startClient(address: String, scan:Boolean = false) {
        fullRemotePath = address.trimEnd()
        if (scan) {
            mainScope.launch(Dispatchers.IO) {
                openDir(rootDir)
            }
        }
    }

    override suspend fun exists(remotePath: String, isDir: Boolean): Boolean {
        return withContext(Dispatchers.IO) {
            val check = toRemotePath(remotePath, isDir).encodeURLPath()
            val prop = Propfind().apply {
                allprop = Allprop()
            }
            val res = sardine.e(check, 1, prop).getOrNull(0)
            // Only the first returned entry counts; the result is true when an entry exists and
            // its being a "httpd/unix-directory" matches isDir. Exceptions from the request are
            // not caught here and reach the caller.
            res != null && ("httpd/unix-directory" == res.b.a) == isDir
        }

    }

    override suspend fun uploadSingleFileSync(
        file: NetFile,
        parent:String,
        data:InputStream,
        progress: MutableStateFlow<Long>?,
        overwrite: Boolean,
        opts: Map<String, Any>
    ): Int {
        return withContext(Dispatchers.IO){
            uploadSingleFileSyncBlock(file, parent, overwrite, opts, data, progress)
        }
    }


    override suspend fun downloadSingleFileSync(
        output: OutputStream,
        path: String,
        seek: MutableStateFlow<Long>?,
        progress: MutableStateFlow<Long>?
    ) {
        withContext(Dispatchers.IO) {
            // seek is the caller's progress flow (NFClient's third argument); it follows the bytes written
            ProgressOutputStream(output).let {
                // Unconfined starts the collector at once in this thread, so updates begin before
                // bytes are written; it is a child of withContext.
                val progressJob = launch(Dispatchers.Unconfined) { collectDownloadProgress(it, seek) }
                downloadSingleFileBody(it, path)
                // withContext waits for its children, so without this cancel the call would not
                // return until the collector ends.
                progressJob.cancel()
            }
        }
    }
}
