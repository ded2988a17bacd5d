/*
 * Runs batch uploads of local media files. invoke scans images and videos, drops those already
 * recorded as uploaded and queues the rest; upload queues a manual selection; retryErrorTask
 * re-queues failed tasks. Queued tasks sit in a first-in-first-out list that up to MAX_TASK_COUNT
 * coroutine workers drain through takeNextTask and startSingleTask. Each task moves from waiting
 * to uploading to complete, and its state is copied into StateFlows for the UI. resetSetting has
 * to come first: without a setting, invoke goes idle and the other entry points throw.
 */
package com.telvevel.client.base.domain.use_case.file

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.content.edit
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
import com.telvevel.client.base.domain.model.MediaData
import com.telvevel.client.base.domain.model.NasNetInfoInClient
import com.telvevel.client.base.domain.model.NasSetting
import com.telvevel.client.base.domain.model.UploadFileTask
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.client.base.domain.use_case.Query
import com.telvevel.client.base.domain.use_case.ScanLocalMediaFilesUseCase
import com.telvevel.client.base.util.SINGLE_IO
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import logging.LoggerFactory

class SyncFileUseCase(
    internal val context: Context,
    private val client: WebDavClient,
    private val deviceAPHolder: DeviceAPHolder,
    internal val scanLocalMediaFilesUseCase: ScanLocalMediaFilesUseCase,
    private val syncSingleFileUseCase: SyncSingleFileUseCase,
    internal val getAllUploadFileRecordUseCase: GetAllUploadFileRecordUseCase,
    internal val sp: SharedPreferences,
) {

    /**
     * Set by initDevice; it is lateinit, so reading it before that call throws.
     */
    private lateinit var nasDevice: NasNetInfoInClient

    /**
     * Stays null until resetSetting is called. invoke, addNewTask and upload all check it before
     * doing any work.
     */
    private var setting: NasSetting? = null

    companion object {
        val TAG: String = SyncFileUseCase::class.java.simpleName

        /**
         * Caps how many worker coroutines startLoop launches for one batch.
         */
        const val MAX_TASK_COUNT = 5
    }

    //异步
    private val mainScope = CoroutineScope(Dispatchers.SINGLE_IO)
    /**
     * Parent job of the current worker pool. startLoop checks isActive so it never runs two pools
     * at once, and upload and resetState cancel it, which also cancels every worker.
     */
    private var asyncJob: Job? = null

    //等待上传的任务
    private val _waitForUploadTask = mutableListOf<UploadFileTask>()

    //上传中的任务
    private val _completeTask = mutableListOf<UploadFileTask>()//已结束
    /**
     * Tasks currently inside startSingleTask. A worker that empties the queue finishes the batch
     * only when this list is empty, so the last worker to finish is the one that closes it.
     */
    internal val _uploadingTask = mutableListOf<UploadFileTask>()//进行中
    /**
     * Every task of the current batch, each entry replaced in place by path as it starts and ends.
     * It is cleared in onSyncTaskFinish.
     */
    private val _uiAllTask = MutableStateFlow<List<UploadFileTask>>(emptyList())
    val allTaskState: StateFlow<List<UploadFileTask>> = _uiAllTask
    private val _uiErrorTask = MutableStateFlow<List<UploadFileTask>>(emptyList())
    val errorTaskState: StateFlow<List<UploadFileTask>> = _uiErrorTask
    /**
     * Batch size shown to the UI. It is also the denominator in startSingleTask's progress, so it
     * must grow whenever tasks are appended.
     */
    private val _uiAllTaskCount = MutableStateFlow(0)
    val allTaskCount: StateFlow<Int> = _uiAllTaskCount

    private val _uiSuccessTask = MutableStateFlow<List<UploadFileTask>>(emptyList())
    val successTaskState: StateFlow<List<UploadFileTask>> = _uiSuccessTask

    private val _uiUploadingTask = MutableStateFlow<List<UploadFileTask>>(emptyList())
    val uploadingTask: StateFlow<List<UploadFileTask>> = _uiUploadingTask

    private val _sync = MutableStateFlow<State>(StateIdle)
    val syncState: StateFlow<State> = _sync

    private var davHost: String = ""

    /**
     * Enqueues tasks and makes sure a worker pool is running. When the UI list is empty it is
     * rebuilt from the whole waiting queue, so leftover queued tasks show up again. Otherwise only
     * the new tasks are appended: with 3 tasks shown and 2 added, the list and the count become 5.
     * Without a setting or current account it throws before enqueuing anything.
     */
    private suspend fun addNewTask(newTask: List<UploadFileTask>) =
        withContext(Dispatchers.SINGLE_IO) {
            val setting = setting ?: throw UseCaseException("暂无上传设置")
            val user = deviceAPHolder.currentAccount?.account
                ?: throw UseCaseException("")
            _waitForUploadTask.addAll(newTask)
            _uiAllTask.value = _uiAllTask.value.ifEmpty { null }?.toMutableList()?.apply {
                addAll(newTask)
            } ?: _waitForUploadTask.toMutableList()
            _uiAllTaskCount.value = _uiAllTask.value.size

            LoggerFactory.getLogger(TAG)
                .e("新增上传任务: ${newTask.size}, 新增后当前剩余的任务数量: ${_waitForUploadTask.size}")

            // Rule 1 is the full mode, the only mode in which onSyncTaskFinish records the batch
            // start time.
            val isFullUpdate = setting.autoBackupRule == 1
            // If a pool is already active this returns at once, and the running workers still pick
            // up the new tasks because they keep pulling until the queue is empty.
            startLoop(user, isFullUpdate)
        }

    /**
     * Publishes the batch outcome from _completeTask, then clears the batch lists so the next
     * batch starts from zero.
     */
    internal suspend fun onSyncTaskFinish(isFullUpdate: Boolean, user: String, startTime: Long) {
        withContext(Dispatchers.SINGLE_IO) {
            val completedSuccess = _completeTask.filter {
                it.currentState is StateSuccess
            }
            val failedCount = _completeTask.filter {
                it.currentState is StateFailed
            }
            val completeCount = _completeTask.size
            val successCount = completedSuccess.size
            val failedSize = failedCount.size

            _uiErrorTask.value = failedCount
            _uiSuccessTask.value = completedSuccess
            _uiAllTaskCount.value = 0
            _uiAllTask.value = emptyList()
            _completeTask.clear()

            LoggerFactory.getLogger(TAG).e("所有任务结束: 全部: $completeCount$successCount$failedSize")
            // The time is saved only in full mode and only when every finished task succeeded, so
            // a batch with any failure gets scanned again next time.
            if (successCount == completeCount && isFullUpdate) {
                withContext(Dispatchers.IO) {
                    sp.edit {
                        putLong("KEY_LAST_MEDIA_ASYNC_TIME_" + user, startTime)
                    }
                }
            }
            withContext(Dispatchers.Main) {
                toast(
                    context,
                    if (successCount == completeCount) "${if (successCount > 1) "($successCount)" else ""}"
                    else if (completedSuccess.isEmpty()) ""
                    else "上传完成, 成功:$successCount$failedSize"
                )
            }
            // Set last so that observers see complete only after the error and success lists have
            // been published.
            _sync.value = StateComplete()
        }
    }

    /**
     * 开始轮询任务
     */
    private fun startLoop(user: String, isFullUpdate: Boolean) {
        //轮询已在运行时不重复启动
        if (asyncJob?.isActive == true) return
        // Captured once per pool. The same start time goes to every upload and is what
        // onSyncTaskFinish may save.
        val now = getCurrentTime()
        asyncJob = mainScope.launch(Dispatchers.SINGLE_IO) {
            val total = _waitForUploadTask.size
            // With an empty queue no workers are launched, so the state is closed here instead of
            // through onSyncTaskFinish.
            if (total == 0) {
                if (_sync.value !is StateComplete)
                    //重置进度
                    _sync.value = StateComplete()
                return@launch
            }
            //开始进度
            _sync.value = StateProgress(total.toLong())


            LoggerFactory.getLogger(TAG).e("开始轮询任务: $total")
            // Launches one worker per task, up to the cap: 3 queued tasks give 3 workers, 12 give
            // 5. Each worker is a child of asyncJob, so cancelling it stops all of them.
            repeat(min(MAX_TASK_COUNT, _waitForUploadTask.size)) { poolIndex ->
                launch(Dispatchers.SINGLE_IO) {
                    //1.依次执行任务
                    //2.当所有的任务都结束了, _waitForUploadTasks为空, 退出循环
                    var nextTask: UploadFileTask? = takeNextTask()
                    // Runs one task at a time until the shared queue is empty, so the workers
                    // split the queue between them with no fixed assignment.
                    while (nextTask != null) {
                        startSingleTask(poolIndex, now, user, nextTask)
                        //从待上传任务队列中取下一个任务
                        nextTask = takeNextTask()
                    }
                    //最后一个任务
                    if (_uploadingTask.isEmpty()) {
                        // Called only by a worker that sees no task still uploading after the
                        // queue emptied.
                        onSyncTaskFinish(isFullUpdate, user, now)
                    }
                }
            }

        }
    }

    /**
     * Runs one upload and keeps the task's entry in the uploading, complete and all-task
     * collections in step. On success the error text is empty; on any other exception it is the
     * message, or "error" when there is none, so a failure never looks like success. Cancellation
     * removes the task from the uploading lists and rethrows, so a cancelled task is counted
     * neither as complete nor as failed.
     */
    internal suspend fun startSingleTask(
        poolIndex: Int,
        startTime: Long,
        user: String,
        task: UploadFileTask
    ) {
        //上传任务
        val nextTaskStart = task.copy(
            currentState = StateProgress(),
            progress = task.progress
        )
        // The task is registered as uploading before the transfer starts, which keeps a worker
        // that finishes at the same moment from ending the batch early.
        _uiUploadingTask.apply {
            value = value.toMutableList().apply {
                add(nextTaskStart)
            }.toList()
        }
        _uploadingTask.add(nextTaskStart)
        _uiAllTask.apply {
            value = value.map {
                // Tasks are matched by media path, so two tasks with the same path would both be
                // replaced.
                if (it.mediaData.path == nextTaskStart.mediaData.path) {
                    nextTaskStart
                } else it
            }
        }
        //执行
        val error = try {
            // The upload runs on Dispatchers.IO, and the bookkeeping before and after it runs in
            // the caller's context.
            withContext(Dispatchers.IO) {
                //正式执行
                syncSingleFileUseCase.invoke(startTime, user, nextTaskStart)
            }
            LoggerFactory.getLogger(TAG)
                .e("(${poolIndex}${nextTaskStart.mediaData.path}")
            ""
        } catch (e: Exception) {
            //取消(重置或手动上传)不记为失败, 任务也不再算上传中
            if (e is CancellationException) {
                // Removed here because the rethrow skips the cleanup at the end of this method.
                _uiUploadingTask.value = _uiUploadingTask.value - nextTaskStart
                _uploadingTask.remove(nextTaskStart)
                throw e
            }
            //记录失败
            LoggerFactory.getLogger(TAG)
                .exception(e, "(${poolIndex}${nextTaskStart.mediaData.path}")
            //没有消息的异常(如上传本身抛出的)同样记为失败
            e.message.orEmpty().ifEmpty { "error" }
        }
        //结束任务
        val nextTaskEnd = nextTaskStart.copy(
            currentState = if (error.isEmpty()) {
                StateSuccess()
            } else {
                StateFailed(
                    message = error
                )
            },
            progress = nextTaskStart.progress
        )
        // Added to the complete list before the progress update, so the count below includes this
        // task.
        _completeTask.add(nextTaskEnd)
        _uiAllTask.apply {
            value = value.map {
                if (it.mediaData.path == nextTaskStart.mediaData.path) {
                    nextTaskEnd
                } else it
            }
        }
        //更新进度
        val completeCount = _completeTask.size
        // max keeps the total from falling below the number done, for example after
        // onSyncTaskFinish has reset the count to 0. With a count of 8 and 3 done, the progress
        // shows 3 of 8.
        val totalCount = max(_uiAllTaskCount.value, completeCount)
        _sync.value = StateProgress(
            total = totalCount.toLong(),
            complete = completeCount.toLong()
        )
        LoggerFactory.getLogger(TAG)
            .e("(${poolIndex})更新进度(上传结束: ${nextTaskEnd.mediaData.path}): total:$totalCount, complete:$completeCount")
        //删除上传中的任务
        _uiUploadingTask.apply {
            value = value.toMutableList().apply {
                remove(nextTaskStart)
            }.toList()
        }
        // Removed last, after progress has been updated; from then on the worker's loop may see
        // the list empty and finish the batch.
        _uploadingTask.remove(nextTaskStart)
    }

    /**
     * Returns null when the queue is empty, which is how a worker loop knows to stop.
     */
    internal suspend fun takeNextTask(): UploadFileTask? {
        return withContext(Dispatchers.SINGLE_IO) {
            if (_waitForUploadTask.isEmpty())
                null
            else _waitForUploadTask.removeAt(0)
        }
    }


    fun initDevice(device: NasNetInfoInClient) {
        nasDevice = device
        LoggerFactory.getLogger(TAG).e("$device")
        // The host is kept in davHost and passed to the client before any upload.
        davHost = device.davHost
        client.startClient(davHost)
    }

    /**
     * Automatic backup. It shows progress at once, then goes back to idle when there is no setting
     * or backup is turned off. Scanning runs in mainScope, and scan errors are only logged.
     */
    operator fun invoke() {
        _sync.value = StateProgress()
        val setting = setting ?: run {
            LoggerFactory.getLogger(TAG).e("无设置，不执行")
            _sync.value = StateIdle
            return
        }
        if (!setting.autoBackup) {
            LoggerFactory.getLogger(TAG).e("未启用备份，不执行")
            _sync.value = StateIdle
            return
        }
        val currentAccount = deviceAPHolder.currentAccount ?: return
        val user = currentAccount.account
        val nasId = currentAccount.deviceId
        mainScope.launch(Dispatchers.SINGLE_IO) {
            if (context.checkSelfPermission(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                LoggerFactory.getLogger(TAG).e("")
                _sync.value = StateIdle
                return@launch
            }
            //模式: 0 增量, 1全量
            val autoBackupRuleTime = setting.autoBackupRuleTime.takeIf {
                setting.autoBackupRule == 0
            } ?: -1L
            //自动备份文件类型
            val backupTypes = setting.backupFileType.split(",").filter { it.isNotEmpty() }
            val withImage = backupTypes.isEmpty() || backupTypes.contains("image")
            val withVideo = backupTypes.isEmpty() || backupTypes.contains("video")
            try {
                val incrementalQuery = autoBackupRuleTime.takeIf { it > 0 }?.let {
                    Query.AfterTime(it)
                }
                val result = mutableListOf<MediaData>()

                // 并发异步任务
                val imageInitial = async(Dispatchers.IO) {
                    if (!withImage) emptyList()
                    else scanLocalMediaFilesUseCase.scanImage(incrementalQuery)
                }
                val videoInitial = async(Dispatchers.IO) {
                    if (!withVideo) emptyList()
                    else scanLocalMediaFilesUseCase.scanVideo(incrementalQuery)
                }
                val uploadedRecordInitial = async(Dispatchers.IO) {
                    getAllUploadFileRecordUseCase.invoke()
                }
                result.addAll(imageInitial.await())
                result.addAll(videoInitial.await())
                val uploadedRecord = uploadedRecordInitial.await()

                // A media item counts as uploaded when a record's path equals its URI string, or
                // its file path if it has no URI. The rest are sorted oldest modification time
                // first.
                val allNeedUpload = result.filterNot { media ->
                    val path = media.uri?.toString() ?: media.path
                    uploadedRecord.any { it.path == path }
                }.sortedBy {
                    it.modifierTime
                }
                val uploadTasks = mutableListOf<UploadFileTask>()
                for (need in allNeedUpload) {
                    uploadTasks.add(
                        UploadFileTask(
                            mediaData = need,
                            total = need.size,
                            deviceId = nasId,
                            davHost = deviceAPHolder.currentHost.value.trimEnd(*charArrayOf()) + "",
                            spacePath = setting.spacePath,
                            pathWithoutSpace = setting.backupPath,
                            conflictRule = setting.conflictRuleIntValue
                        )
                    )
                }
                LoggerFactory.getLogger(TAG).e("自动上传的任务: ${uploadTasks.size}")
                addNewTask(uploadTasks)
            } catch (exception: Exception) {
                LoggerFactory.getLogger(this.javaClass.simpleName).exception(exception, "")
            }

        }
    }

    /**
     * Only replaces the setting; a pool that is already running keeps the values it started with.
     */
    fun resetSetting(setting: NasSetting) {
        this.setting = setting
    }

    /**
     * Cancels the worker pool, which makes any task that is mid-upload rethrow cancellation, and
     * empties the queue and all UI lists.
     */
    fun resetState() {
        asyncJob?.cancel()
        _sync.value = StateIdle
        _waitForUploadTask.clear()
        _completeTask.clear()
        _uiAllTask.value = emptyList()
        _uiErrorTask.value = emptyList()
        _uiSuccessTask.value = emptyList()
        _uiAllTaskCount.value = 0
    }

    /**
     * 重新执行错误的任务
     */
    suspend fun retryErrorTask() = withContext(Dispatchers.SINGLE_IO) {
        if (context.checkSelfPermission(
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            LoggerFactory.getLogger(TAG).e("")
            throw UseCaseException("需要授权访问你的照片，才能将你的照片上传到私有云")
        }
        val failedList = _uiErrorTask.value
        if (failedList.isEmpty()) {
            if (_sync.value !is StateProgress || _waitForUploadTask.isEmpty()) {
                resetState()
            }
            return@withContext
        }
        LoggerFactory.getLogger(TAG).e("重新上传错误的任务: ${failedList.size}")
        _sync.value = StateProgress()
        _uiErrorTask.value = emptyList()
        _uiSuccessTask.value = emptyList()
        addNewTask(failedList)
    }

    /**
     * Manual upload. It first cancels the running pool so addNewTask can start a new one. Tasks
     * still waiting stay queued and run together with the new ones. Sizes come from File.length,
     * which is 0 for a path that cannot be read.
     */
    suspend fun upload(
        mediaData: List<MediaData>,
        spacePath: String,
        pathWithoutSpace: String,
        albumId: Long?
    ) {
        asyncJob?.cancel()
        withContext(Dispatchers.SINGLE_IO) {
            if (context.checkSelfPermission(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                LoggerFactory.getLogger(TAG).e("")
                throw UseCaseException("需要授权访问你的照片，才能将你的照片上传到私有云")
            }
            val setting = setting ?: throw UseCaseException("暂无上传设置")
            val user = deviceAPHolder.currentAccount?.deviceId
                ?: throw UseCaseException("")
            val newTask = mediaData.map {
                UploadFileTask(
                    mediaData = it,
                    from = 1,
                    total = File(it.path).length(),
                    deviceId = user,
                    davHost = deviceAPHolder.currentHost.value.trimEnd(*charArrayOf()) + "",
                    spacePath = spacePath,
                    pathWithoutSpace = pathWithoutSpace,
                    albumId = albumId,
                    conflictRule = setting.conflictRuleIntValue
                )
            }
            LoggerFactory.getLogger(TAG).e("手动上传的任务: ${newTask.size}")
            addNewTask(newTask)
        }
    }
}
