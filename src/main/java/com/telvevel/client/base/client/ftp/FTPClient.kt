/*
 * Implements the shared NFClient file operations over FTP using FtpConnection objects. One
 * connection, mainClient, is kept for basic work, and each file task goes through
 * startTaskWithClientInPools. That method picks a pooled connection, reconnects it if its socket
 * is not connected, and runs the task on the IO dispatcher while the holder tracks it. Each
 * non-suspending variant just launches its suspend counterpart on mainScope. startClient records
 * the credentials before connecting, and stopClient cancels any scan and closes every connection.
 */
package com.telvevel.client.base.client.ftp

import android.content.Context
import com.telvevel.client.base.client.NFClient
import com.telvevel.client.base.model.FileType
import com.telvevel.client.base.model.NetFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import logging.LoggerFactory
import net.renvatec.client.FtpConnection
import java.io.File

/**
 * By default the state flow starts as "STATE_CONNECTED" and work runs in an IO-dispatcher scope.
 */
class FTPClient constructor(
    internal val context: Context,
    _state: MutableStateFlow<String> = MutableStateFlow("STATE_CONNECTED"),
    _currentDir: MutableStateFlow<NetFile> = MutableStateFlow(NetFile()),
    mainScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : NFClient(_state, _currentDir, mainScope) {

    internal val mainClient = FtpConnection()  // 基本操作使用的链接

    /**
     * Holders are added only inside startTaskWithClientInPools, on the Main dispatcher, up to
     * TRANSFORM_POOLS_NUM.
     */
    private val clientPools = mutableListOf<FTPClientHolder>()  // 多任务传输使用的链接池

    /* ------------------------------------------------- scan -------------------------------------------------- */
    internal var scanJob: Job? = null  // 当前scan的job，扫描中再次扫描时改为排队到nextScan

    internal var nextScan: NetFile? = null  // 下一个要scan的对象

    /**
     * These keep the values from the most recent startClient call.
     */
    internal var currentHost = ""
    internal var currentPort = 0
    internal var currentUser = ""
    internal var currentPwd = ""

    internal var handleScan = true

    override fun scanFiles(dir: NetFile) {
        if (dir.type != FileType.DIR) {
            return
        }
        // Only one scan runs at a time, and a later request overwrites the queued one. For
        // example, if B and then C arrive while A is scanning, only C is kept in nextScan.
        if (scanJob?.isActive == true) {
            LoggerFactory.getLogger(TAG).e("scan: add to wait for scan -> " + dir.path)
            nextScan = dir
            return
        }
        // Any earlier queued directory is dropped, and a finished previous job is cancelled before
        // the new scan starts.
        nextScan = null
        scanJob?.cancel()
        scanJob = mainScope.launch(Dispatchers.IO) { scanFilesJob(dir) }
    }

    private suspend fun <T> startTaskWithClientInPools(
        block: suspend CoroutineScope.(FtpConnection) -> T,
    ): T = withContext(Dispatchers.Main) {
        // While the pool has fewer than five holders, every task gets a new holder, even if
        // existing ones are idle. After that, the holder with the smallest queueCount is reused.
        val holder: FTPClientHolder = (if (clientPools.size < TRANSFORM_POOLS_NUM) {
            FTPClientHolder().also {
                clientPools.add(it)
            }
        } else {
            clientPools.minByOrNull { it.queueCount } ?: FTPClientHolder().also {
                clientPools.add(it)
            }
        }).also {
            // A holder whose socket is not connected is reconnected with the stored settings
            // before the task runs.
            checkConnect(it.client)   // 检查是否重新链接了
        }
        // This id pairs holder.startJob with the matching holder.free for this task.
        val taskId = System.currentTimeMillis()
        holder.startJob(taskId)
        val result = try {
            withContext(Dispatchers.IO) { block(holder.client) }
        } finally {
            holder.free(taskId)
        }
        return@withContext result
    }

    fun startClient(host: String, port: Int, user: String, pwd: String) {
        currentHost = host
        currentPort = port
        currentUser = user
        currentPwd = pwd
        // The credentials are stored before the launch, so they are already set when the
        // connection job runs.
        mainScope.launch { startClientJob(host, port, user, pwd) }
    }

    suspend fun checkConnect(connection: FtpConnection): Boolean {
        // A null socket is treated like a disconnected one and leads to a reconnect.
        if (connection.socket?.isConnected ?: false) {
            return true
        }
        LoggerFactory.getLogger(TAG).e("is not connect, reconnect")
        return connect(connection)
    }

    internal suspend fun connect(connection: FtpConnection): Boolean =
        withContext(Dispatchers.IO) { connectSuspend(connection) }

    override suspend fun uploadSingleFileSync(
        remoteFile: NetFile,
        localFile: File,
        progress: MutableStateFlow<Long>?,
        deleteLocal: Boolean,
        clientMap: Map<String, Any>,
    ): Int = startTaskWithClientInPools {
        uploadSingleFileBlock(it, localFile, remoteFile, clientMap, this@FTPClient, progress)
    }

    override suspend fun downloadSingleFileSync(
        localFile: File,
        remotePath: String,
        savePath: String,
        progress: MutableStateFlow<Long>?,
        speed: MutableStateFlow<Long>?,
    ) {
        startTaskWithClientInPools {
            with(DownloadSingleFileSync(localFile, savePath, remotePath, progress)) { download(it) }
        }
    }

    override suspend fun moveFileAsync(file: NetFile, path: String): Boolean =
        startTaskWithClientInPools { MoveFileAsync(path, file, this@FTPClient).run(it) }

    override fun moveFile(file: NetFile, dirPath: String) {
        mainScope.launch { moveFileAsync(file, dirPath) }
    }

    override suspend fun copyFileAsync(file: NetFile, path: String): Boolean =
        startTaskWithClientInPools { copyFileAsyncSuspend(path, file, it) }

    override fun copyFile(file: NetFile, dirPath: String) {
        mainScope.launch { copyFileAsync(file, dirPath) }
    }

    suspend fun deleteFileAsync(client: FtpConnection, num: Int, size: Int, path: String): Int =
        withContext(Dispatchers.IO) { deleteFileAsyncStep(path, size, client, num) }

    /**
     * A delete starts its recursive step from the file's path, with both counters at zero.
     */
    override suspend fun deleteFileAsync(file: NetFile): Int = startTaskWithClientInPools { client ->
        deleteFileAsync(client, 0, 0, file.path)
    }

    override fun deleteFile(file: NetFile) {
        mainScope.launch { deleteFileAsync(file) }
    }

    override fun mkdir(dir: NetFile, name: String) {
        mainScope.launch {
            mkdirAsync(dir, name)
        }
    }

    override suspend fun mkdirAsync(file: NetFile, dirName: String): Boolean =
        startTaskWithClientInPools { MkdirAsync(file, dirName, this@FTPClient).run(it) }

    override fun rename(file: NetFile, name: String) {
        mainScope.launch { renameAsync(file, name) }
    }

    override suspend fun renameAsync(file: NetFile, name: String): Boolean =
        startTaskWithClientInPools { RenameAsync(file, name, this@FTPClient).run(it) }

    override suspend fun exists(path: String, isFile: Boolean): Boolean =
        startTaskWithClientInPools { ExistsCheck(path, isFile).check(it) }

    /**
     * Each holder's connection is closed and its tasks are freed. The list itself is kept, so
     * later tasks reuse these holders, and checkConnect reconnects them.
     */
    fun stopClient() {
        scanJob?.cancel()
        mainClient.close()
        clientPools.forEach {
            it.client.close()
            it.freeAll()
        }
    }

    fun setHandleScan(value: Boolean) {
        this.handleScan = value
    }

    fun getHandleScan() = this.handleScan

    companion object {
        const val TAG = "NETWORK_FILE_CLIENT_FTP"
        /**
         * This is the upper limit on pooled transfer connections used when choosing a holder.
         */
        const val TRANSFORM_POOLS_NUM = 5
    }
}
