/*
 * Backs a local media picker that reads the device's images or videos, marks the ones already in
 * the upload record table, and groups them by album for the base picker. Startup goes through
 * init, which requests storage permission, waits briefly and then calls the base class's
 * fetchAllData. The base class then calls fetchAllAlbum, which scans the media and fills the
 * per-album map, and fetchGroupData later reads that map. Permission failures and scan failures
 * are reported through the shared _fetchState instead of being thrown.
 */
package com.meltavex.nas.client.viewmodel

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.meltavex.app_ui_base.dialog.AlertDialog
import com.meltavex.app_ui_base.dialog.PermissionDialog
import com.meltavex.nas.client.domain.user_case.GetDeviceInfoUseCase
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateProgress
import com.telvevel.base.model.StateSuccess
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.ui.widget.image.deleteMedia
import com.telvevel.base.util.common.toast
import com.telvevel.base.util.permission.launchAppPermissionSetting
import com.telvevel.base.util.permission.requestPermissions
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.use_case.GetDeviceSettingUseCase
import com.telvevel.client.base.domain.use_case.ScanLocalMediaFilesUseCase
import com.telvevel.client.base.domain.use_case.file.GetAllUploadFileRecordUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logger.Logger

@SuppressLint("StaticFieldLeak")
@HiltViewModel
class PickLocalViewModel @Inject constructor(
    private val scanLocalMediaFilesUseCase: ScanLocalMediaFilesUseCase,
    private val getAllUploadFileRecordUseCase: GetAllUploadFileRecordUseCase,
    getDeviceInfoUseCase: GetDeviceInfoUseCase,
    getDeviceSettingUseCase: GetDeviceSettingUseCase,
    deviceAPHolder: DeviceAPHolder
) : BasePickViewModel<MediaDataWrapper>(getDeviceInfoUseCase, getDeviceSettingUseCase, deviceAPHolder) {

    /**
     * Blocks repeated init calls; it becomes true only after fetchAllData returns, and a failed
     * permission check sets it back to false.
     */
    private var initFlag = false

    /**
     * Holds the last full scan result, written by fetchAllAlbum.
     */
    private val _data = MutableStateFlow<List<MediaDataWrapper>>(emptyList())
    val data: StateFlow<List<MediaDataWrapper>> = _data

    /**
     * Maps each album name, plus allDataKey for everything, to its items; fetchData fills it and
     * fetchGroupData reads it.
     */
    private val _allGroupedData =
        MutableStateFlow<Map<String, List<MediaDataWrapper>>>(emptyMap())

    private val _allGroupedByDayData =
        MutableStateFlow<Map<String, List<BasePickViewModel.DateGroupMediaData<MediaDataWrapper>>>>(
            emptyMap()
        )

    /**
     * Every scan returns the whole list at once, so there is no paging.
     */
    override val enableLoadMore: Boolean
        get() = false

    override val columnSizeInRow: Int
        get() = 4

    /**
     * Returns true only if every requested permission is granted; a null activity gives a null
     * result and so returns false.
     */
    private suspend fun checkLocalPermission(activity: Activity?): Boolean {
        val requestResult = activity?.requestPermissions(
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // The PermissionDialog is looked up before the result is checked, but it is only shown
        // when permission is missing.
        val dialog = activity?.getDialogs()?.allDialogs?.firstOrNull { it is PermissionDialog }
                as? PermissionDialog
        if (requestResult?.values?.all { it } == true) {
            return true
        }
        initFlag = false
        _fetchState.value = StateFailed(message = "缺少文件权限")
        // Opens the app settings only when the dialog's display call returns true.
        val result = dialog?.display(3) == true
        if (result) {
            activity?.launchAppPermissionSetting()
        }
        return false
    }


    private suspend fun fetchData(): List<MediaDataWrapper> =
        withContext(Dispatchers.IO) {
            // The media scan and the upload-record query run in parallel on IO, and both are
            // awaited before merging.
            val scanLocalMediaFiles = async(Dispatchers.IO) {
                try {
                    // 1: images only, 2: videos only, otherwise all media
                    val result = when (fileType) {
                        1 -> scanLocalMediaFilesUseCase.scanImage()
                        2 -> scanLocalMediaFilesUseCase.scanVideo()
                        else -> scanLocalMediaFilesUseCase()
                    }
                    _fetchState.value = StateSuccess()
                    result
                } catch (e: Exception) {
                    Logger.tag(TAG).error(e, "扫描本地所有照片失败")
                    _fetchState.value = StateFailed(
                        message = e.message
                            ?: "扫描本地图片失败"
                    )
                    // A failed scan gives an empty list, so the groups and album list end up empty
                    // instead of the call throwing.
                    emptyList()
                }
            }
            val fileUpdateRecords = async(Dispatchers.IO) {
                getAllUploadFileRecordUseCase()
            }
            // An item is marked when any record's path equals its URI string or its file path, so
            // each item is checked against the full record list.
            val uploadRecord = fileUpdateRecords.await()
            // 标记在上传记录表中的文件
            val data = scanLocalMediaFiles.await().map { data ->
                MediaDataWrapper(
                    media = data,
                    uploadMark = uploadRecord.any { record ->
                        record.path == data.uri?.toString() || record.path == data.path
                    }
                )
            }

            // 更新分组信息
            val groupedData = mutableMapOf<String, List<MediaDataWrapper>>()
            groupedData[allDataKey] = data
            // Every album has its own entry next to the allDataKey entry, a single album too.
            groupedData.putAll(data.groupBy {
                it.media.albumName
            })
            // If an album is named the same as allDataKey, putAll overwrites the combined entry
            // with that album's items.
            _allGroupedData.value = groupedData
            data
        }

    fun clearAllLocalRecord(context: Context) {
        viewModelScope.launch {
            // Items without a URI are skipped, so the toast's total counts only the items that
            // were actually passed to deleteMedia.
            val localRecords = selectedData.value.mapNotNull { wrapper ->
                wrapper.media.uri
            }
            val deletedCount = deleteMedia(context, localRecords)
            toast(context, "删除（$deletedCount/${localRecords.size}）")
        }
    }

    /**
     * For example, 3 items in album A and 2 in album B give [all: 5, A: 3, B: 2], with the
     * combined entry first and isAll set; each entry's data is the first item of its group, or
     * null if the group is empty.
     */
    override suspend fun fetchAllAlbum(): List<BasePickViewModel.AlbumData<MediaDataWrapper>> {
        _fetchState.value = StateProgress()
        val data = fetchData()
        _data.value = data
        val albumList = data.groupBy {
            it.media.albumName
        }.map {
            BasePickViewModel.AlbumData<MediaDataWrapper>(
                count = it.value.count(),
                name = it.key,
                data = it.value.firstOrNull()
            )
        }.toMutableList().apply {
            add(
                0,
                BasePickViewModel.AlbumData<MediaDataWrapper>(
                    count = data.count(),
                    name = allDataKey,
                    data = data.firstOrNull(),
                    isAll = true
                )
            )

        }
        return albumList
    }

    /**
     * Reads only what fetchData stored, so fetchAllAlbum must run first; a null album or an
     * unknown name gives an empty list, and isRestore is ignored.
     */
    override suspend fun fetchGroupData(
        data: BasePickViewModel.AlbumData<MediaDataWrapper>?,
        isRestore: Boolean
    ): List<MediaDataWrapper> =
        _allGroupedData.value[data?.name] ?: emptyList()

    fun init(bundle: Bundle? = null, activity: Activity?, dialog: AlertDialog?) {
        if (initFlag) {
            return
        }
        // Stores the bundle in argument before launching, so the base class can read it when it
        // loads.
        argument = bundle
        viewModelScope.launch {
            initDevice()
            val result = checkLocalPermission(activity)
            if (!result) {
                initFlag = false
                return@launch
            }
            // Waits half a second after permission is granted before loading.
            delay(500)
            fetchAllData()
            initFlag = true
        }
    }

    /**
     * Unlike init, this ignores initFlag and reloads every time permission is granted.
     */
    suspend fun refreshAllData(activity: Activity?, dialog: AlertDialog?) {
        if (!checkLocalPermission(activity)) {
            return
        }
        fetchAllData()
    }

    companion object {
        const val allDataKey = "最近项目"
    }
}
