/*
 * Queues remote files for download and runs them through up to five concurrent worker pools,
 * publishing a per-file task list and an overall progress state as flows. download wraps each file
 * as a task for the current account, appends it to allTask and calls startLoop, which launches one
 * run job that starts the pools. Each pool repeatedly takes the head of allTask, hands it to
 * DownloadSingleFileUseCase, records the result in completeTask and recurses until allTask is
 * empty. The pool that brings completeTask up to runTaskSize reports completion, shows a toast,
 * resets the state and starts any files queued meanwhile. allTask, completeTask and runTaskSize
 * are mutable state shared by every pool.
 */
package com.telvevel.client.base.domain.use_case.file

import android.content.Context
import com.telvevel.base.model.State
import com.telvevel.base.model.StateComplete
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateIdle
import com.telvevel.base.model.StateProgress
import com.telvevel.base.model.StateSuccess
import com.telvevel.base.util.common.toast
import com.telvevel.base.util.time.getCurrentTime
import com.telvevel.client.base.client.webdav.WebDavClient
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.DownloadFileTask
import com.telvevel.client.base.domain.model.NasNetInfoInClient
import com.telvevel.client.base.util.SINGLE_IO
import com.telvevel.protocol.model.response.RemoteFile
import log.LoggerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.min

class DownloadFileUseCase(
    private val context: Context,
    private val client: WebDavClient,
    private val deviceAPHolder: DeviceAPHolder,
    private val downloadSingleFileUseCase: DownloadSingleFileUseCase
) {

    /**
     * Job launched by startLoop; while it or any of its child pools is running, new downloads join
     * it instead of starting a new run.
     */
    private var downloadJob: Job? = null

    private lateinit var nasDevice: NasNetInfoInClient

    /**
     * Run jobs are launched here, and pools are then started as children of each run job.
     */
    private val mainScope = CoroutineScope(Dispatchers.IO)

    /**
     * Tasks not yet started; pools remove from the front, so files start in the order they were
     * added.
     */
    private val allTask: MutableList<DownloadFileTask> = mutableListOf()

    /**
     * Finished tasks of the current run, successful or failed; its size against runTaskSize
     * decides when the run is over, and it is cleared after each run.
     */
    private val completeTask: MutableList<DownloadFileTask> = mutableListOf()

    /**
     * Every queued task with its latest state; entries are replaced by path as they start and
     * finish, not removed.
     */
    private val _allTask: MutableStateFlow<List<DownloadFileTask>> =
        MutableStateFlow(emptyList())
    val allTaskState: StateFlow<List<DownloadFileTask>> = _allTask

    private val _sync: MutableStateFlow<State> =
        MutableStateFlow(StateIdle)
    val syncState: StateFlow<State> = _sync

    private var davHost = ""

    /**
     * Total number of files in the current run, used as the progress total and as the end
     * condition.
     */
    private var runTaskSize = 0

    suspend fun download(list: List<RemoteFile>) {
        withContext(Dispatchers.SINGLE_IO) {
            // Without a current account, nothing is queued.
            val currentAccount = deviceAPHolder.currentAccount ?: return@withContext
            val deviceAccessToken = currentAccount.account
            val deviceId = currentAccount.deviceId
            // Each task takes the file size as its total and carries the account string and device
            // id read at call time.
            val tasks = list.map { remoteFile ->
                DownloadFileTask(
                    remoteFile = remoteFile,
                    total = remoteFile.size,
                    deviceId = deviceId,
                    account = deviceAccessToken,
                )
            }
            // Files join a run whose pools are still pulling; a run that is ending starts them after.
            if (downloadJob?.isActive == true && completeTask.size < runTaskSize) {
                runTaskSize += tasks.size
            }
            allTask.addAll(tasks)
            _allTask.value = allTask.toList()
            // startLoop returns at once when a run is already active.
            startLoop(deviceAccessToken)
        }
    }

    private fun startLoop(deviceAccess: String) {
        // A running job's pools keep pulling from allTask until it is empty, so files added
        // meanwhile join that run, or start when it ends, instead of starting another.
        if (downloadJob != null) {
            if (downloadJob!!.isActive) {
                return
            }
        }
        val currentTime = getCurrentTime()
        // Pools are launched as children of this job, so isActive stays true until every pool has
        // returned.
        downloadJob = mainScope.launch(Dispatchers.SINGLE_IO) {
            // This count starts the run's total, which grows as files join the run and is used
            // both for progress and for detecting the end.
            val initTaskSize = allTask.size
            runTaskSize = initTaskSize
            if (initTaskSize == 0) {
                // 任务为空
                _sync.value = StateIdle
                return@launch
            }
            _sync.value = StateProgress(initTaskSize.toLong())
            LoggerFactory.getLogger(TAG).e("开始轮询任务: $initTaskSize")

            // 最多同时启动 MAX_TASK_COUNT 个任务池
            val maxTaskSize = min(MAX_TASK_COUNT, allTask.size)
            // With 3 queued files, min(5, 3) = 3 pools start; with 12 files only 5 start, and they
            // share the rest as each one finishes a file.
            for (i in 0..<maxTaskSize) {
                startTaskPool(i, this, initTaskSize, currentTime, deviceAccess)
            }
        }
    }

    /**
     * Runs one pool's loop: takes the next queued task, downloads it, records the result and calls
     * itself until the queue is empty.
     */
    private suspend fun startSingleTask(taskIndex: Int, totalTaskSize: Int, currentTime: Long, deviceAccess: String) {
        if (allTask.isEmpty()) {
            return
        }

        // 取出下一个任务并标记为进行中
        val latestTask = allTask.removeAt(0).run {
            copy(
                currentState = StateProgress(),
                progress = progress
            )
        }
        // Used for the log's rest count, which is the current task plus those still queued.
        val sortTask: MutableList<DownloadFileTask> = mutableListOf()
        sortTask.add(latestTask)
        sortTask.addAll(allTask)

        // 更新任务列表中该任务的状态
        _allTask.value = _allTask.value.map { task ->
            if (task.remoteFile.path == latestTask.remoteFile.path) {
                latestTask
            } else {
                task
            }
        }
        LoggerFactory.getLogger(TAG).e("($taskIndex)执行下一个任务: ${latestTask.remoteFile.path} -> rest:${sortTask.size}")


        // A thrown exception marks the task failed; its message, or "error" when it has none,
        // becomes the failure text, and an empty string means success.
        val exeMsg = try {
            withContext(Dispatchers.IO) {
                downloadSingleFileUseCase.invoke(latestTask)
            }
            LoggerFactory.getLogger(TAG).e("($taskIndex)下载成功: ${latestTask.remoteFile.path}")
            ""
        } catch (e: Exception) {
            LoggerFactory.getLogger(TAG).error(e, "($taskIndex)下载失败: ${latestTask.remoteFile.path}")
            e.message ?: "error"
        }
        val finalTask = latestTask.run {
            copy(
                currentState = if (exeMsg.isEmpty()) StateSuccess() else StateFailed(null, exeMsg),
                progress = progress
            )
        }
        completeTask.add(finalTask)

        // 将结束的任务状态同步到任务列表
        _allTask.value = _allTask.value.map { task ->
            if (task.remoteFile.path == latestTask.remoteFile.path) {
                finalTask
            } else {
                task
            }
        }

        val longComplete = completeTask.size.toLong()
        // With runTaskSize 3, the first finished file publishes StateProgress(3, 1); failures
        // count as completed.
        _sync.value = StateProgress(runTaskSize.toLong(), longComplete)
        LoggerFactory.getLogger(TAG).e("($taskIndex)更新进度(下载结束: ${finalTask.remoteFile.path}): total:$runTaskSize, complete:${longComplete}")

        // The tail call keeps this pool pulling tasks one at a time until allTask is empty.
        startSingleTask(taskIndex, totalTaskSize, currentTime, deviceAccess)
    }

    /**
     * Launches one worker in the given scope; when its loop ends and it finds every task of the
     * run complete, it closes the run.
     */
    private suspend fun startTaskPool(taskIndex: Int, scope: CoroutineScope, totalTaskSize: Int, currentTime: Long, deviceAccess: String) {
        // 任务池依次执行任务，全部任务结束后汇总结果
        scope.launch(Dispatchers.SINGLE_IO) {

            startSingleTask(taskIndex, totalTaskSize, currentTime, deviceAccess)

            // Pools that finish while others still have files in flight exit here; only a pool
            // that sees completeTask reach runTaskSize goes on.
            if (completeTask.size < runTaskSize) {
                return@launch
            }
            val success = completeTask.filter { it.currentState is StateSuccess }
            val failed = completeTask.filter { it.currentState is StateFailed }
            LoggerFactory.getLogger(TAG).e("所有任务结束: 全部: $runTaskSize 成功: ${success.size}, 失败: ${failed.size}")
            _sync.value = StateComplete()
            withContext(Dispatchers.Main) {
                // For 5 files with 4 successes, the toast shows the partial count 4/5.
                val text = if (runTaskSize == success.size) {
                    "下载完成"
                } else {
                    "下载完成(${success.size}/${runTaskSize})"
                }
                toast(context, text)
            }
            // StateComplete stays published for 200 ms before the state returns to StateIdle.
            delay(200)
            _sync.value = StateIdle
            completeTask.clear()
            // Files added while the run was ending make a run of their own.
            if (allTask.isNotEmpty()) {
                runTaskSize = allTask.size
                _sync.value = StateProgress(runTaskSize.toLong())
                // A single pool handles this batch, launched as a child of the finishing pool, so
                // its files run one at a time and the run job stays active.
                startTaskPool(taskIndex, this, runTaskSize, currentTime, deviceAccess)
            }
        }
    }

    /**
     * Stores the device and its dav host and starts the WebDAV client against that host.
     */
    fun initDevice(device: NasNetInfoInClient) {
        nasDevice = device
        LoggerFactory.getLogger(TAG).e("初始化设备: $device")
        davHost = device.davHost
        client.startClient(davHost)
    }

    companion object {
        val TAG: String = DownloadFileUseCase::class.java.simpleName
        /**
         * Upper bound on the pools started at the beginning of a run.
         */
        const val MAX_TASK_COUNT = 5
    }
}
