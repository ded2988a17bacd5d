/*
 * Lists a remote directory for the client. A scan turns each listed resource into a NetFile, adds
 * new ones to the directory's children in place, and publishes the directory through _currentDir.
 * Only one scan runs at a time; requests that arrive meanwhile keep only the latest, which starts
 * when the running scan ends. A failure sets the state to STATE_EXCEPTION.
 */
package com.telvevel.client.base.client.webdav

import com.thegrizzlylabs.sardineandroid.model.Allprop
import com.thegrizzlylabs.sardineandroid.model.Propfind
import com.telvevel.client.base.client.NFClient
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
 * Defaults: the state starts as STATE_CONNECTED, the current directory is an empty NetFile and
 * scans run in an IO scope.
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
    override fun scanFiles(dir: NetFile) {
        // Example: a remote path of /a b/ is encoded to /a%20b/, trimmed of slashes at both ends
        // and given one trailing slash, giving a%20b/.
        val remotePath = toRemotePath(dir).encodeURLPath().trim('/') + "/"
        LoggerFactory.getLogger("NETWORK_FILE_CLIENT").e("request scan -> relative:${dir.path}, remote:$remotePath")
        if (dir.type != FileType.DIR) {
            return
        }
        // While a scan is active, a request only replaces the pending one. So if A, B and C arrive
        // in quick succession, A finishes and then only C runs.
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
            val remoteDir = dir
            try {
                var newDir = remoteDir
                val prop = Propfind().apply {
                    allprop = Allprop()
                }
                // Index 0 is taken as the directory itself and later indexes as its children.
                // Entries whose relative path is / are dropped.
                sardine.e(remotePath, 1, prop)
                    .onEachIndexed { i, davResource ->
                        val relative = toRelativePath(davResource)
                        if (relative == "/") return@onEachIndexed
                        val netFile = davResource.toNetFile(relative)
                        if (i == 0) {
                            LoggerFactory.getLogger("NETWORK_FILE_CLIENT").e(" scanFiles remote -> $relative")
                            // The directory takes the path form reported for it by the server.
                            if (relative != remoteDir.path) {
                                remoteDir.path = relative
                                newDir = remoteDir
                            }
                        } else {
                            // A child with the same hash and path is already listed, so a rescan
                            // adds nothing twice.
                            if (newDir.children.any {
                                    it.hashCode() == netFile.hashCode()
                                            && it.path == netFile.path
                                }) {
                                return@onEachIndexed
                            }
                            LoggerFactory.getLogger("NETWORK_FILE_CLIENT").e(" scanFiles local -> ${netFile.path}")
                            remoteDir.children.add(netFile)
                        }
                        if (scanJob?.isActive != true) {
                            LoggerFactory.getLogger("NETWORK_FILE_CLIENT").e("scan: request to terminate, return")
                        }
                    }
                _currentDir.emit(newDir)

            } catch (e: Exception) {
                LoggerFactory.getLogger("NETWORK_FILE_CLIENT").e(e, "scan file failed")
                _state.emit("STATE_EXCEPTION")
            } finally {
                if (nextScan != null) {
                    val tmp = nextScan
                    nextScan = null
                    // Cleared before the call because this job is still active inside finally;
                    // otherwise the call would only queue the path again.
                    scanJob = null
                    scanFiles(tmp!!)
                }
            }
        }

    }
}
