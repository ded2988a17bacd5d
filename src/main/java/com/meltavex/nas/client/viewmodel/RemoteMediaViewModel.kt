/*
 * Ties remote album data to the currently selected user space and lets the user delete or move
 * picked remote files. bindSpace starts a single collector that first loads device info without
 * fetching, then clears the lists and refetches from scratch whenever the space name changes.
 * Delete and move each look up a loading dialog attached to the activity and run their use case
 * inside its request. On success they leave pick mode and refetch; any exception only shows a
 * failure toast.
 */
package com.meltavex.nas.client.viewmodel

import android.app.Activity
import android.content.Context

import androidx.lifecycle.viewModelScope

import com.meltavex.app_ui_base.dialog.AlertDialog
import com.meltavex.nas.client.domain.user_case.GetDeviceInfoUseCase
import com.meltavex.nas.client.ui.dialog.showDeleteRemoteFile
import com.meltavex.nas.client.ui.media.MediaTabPage
import com.meltavex.nas.client.ui.media.MediaTabPhoto
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.ui.dialog.dialogs
import com.telvevel.base.util.common.toast
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UserSpace
import com.telvevel.client.base.domain.use_case.FetchRemoteRecourseUseCase
import com.telvevel.client.base.domain.use_case.RemoveRemoteFileFromAlbumUseCase
import com.telvevel.client.base.domain.use_case.file.MoveRemoteFileUseCase
import com.telvevel.protocol.model.response.RemoteFile

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

@HiltViewModel
class RemoteMediaViewModel @Inject constructor(
    private val removeRemoteFileFromAlbumUseCase: RemoveRemoteFileFromAlbumUseCase,
    private val moveRemoteFileUseCase: MoveRemoteFileUseCase,
    getDeviceInfoUseCase: GetDeviceInfoUseCase,
    fetchRemoteRecourseUseCase: FetchRemoteRecourseUseCase,
    deviceAPHolder: DeviceAPHolder
) : BaseRemoteMediaViewModel(
    getDeviceInfoUseCase, fetchRemoteRecourseUseCase, deviceAPHolder
) {
    var subTabIndex = 0

    /** 当前子 Tab 页 */
    val page: MutableStateFlow<MediaTabPage> = MutableStateFlow(MediaTabPhoto.INSTANCE)

    /**
     * Set by the first call with a non-null flow; later calls return early, so only that first
     * flow is ever collected for the life of the view model.
     */
    private var initJob: Job? = null

    fun bindSpace(flow: StateFlow<UserSpace?>?) {
        if (flow == null) return
        if (initJob != null) return
        initJob = viewModelScope.launch {
            // Device info is loaded before the first space is collected, so the first fetch sees
            // it; the space's fetch is the first, none is sent without the space.
            initDevice(fetchData = false)
            flow.onEach { space ->
                if (_currentSpace.value?.name != space?.name) {
                    _currentSpace.value = space
                    _spacePopFlag.value = false
                    // Both lists are emptied before the fetch so items from the previous space are
                    // not shown while the new data loads.
                    _data.value = emptyList()
                    _groupDataByDay.value = emptyList()
                    fetchData(true)
                }
            }.collect()
        }
    }

    override suspend fun deleteRemoteFile(context: Context?, list: List<RemoteFile>?) {
        list ?: return
        val activity = (context as? Activity) ?: return
        // If no alert dialog is attached, result is null and nothing is deleted; only a result of
        // 1 goes on.
        val dialog = activity.dialogs.allDialogs.filterIsInstance<AlertDialog>().firstOrNull()
        val result = dialog?.showDeleteRemoteFile()

        if (result != 1) return
        val loading =
            activity.dialogs.allDialogs.filterIsInstance<LoadingDialog>().firstOrNull()
        try {
            loading?.startRequest {
                // The paths of all chosen files are sent in one call.
                removeRemoteFileFromAlbumUseCase(filePath = list.map { remoteFile -> remoteFile.path })
            }
            context.toast("删除成功")
            togglePickState(false)
            fetchData(true)
        } catch (e: Exception) {
            context.toast("删除失败")
        }
    }

    /**
     * Three items per row in the grid.
     */
    override val columnSizeInRow: Int = 3

    /**
     * Unlike delete, no confirmation is asked; a null list, a null album or a context that is not
     * an Activity returns silently.
     */
    suspend fun moveRemoteFile(context: Context?, list: List<RemoteFile>?, targetAlbum: String?) {
        list ?: return
        targetAlbum ?: return
        val activity = (context as? Activity) ?: return
        val loading =
            activity.dialogs.allDialogs.filterIsInstance<LoadingDialog>().firstOrNull()
        try {
            loading?.startRequest {
                moveRemoteFileUseCase(
                    targetAlbum,
                    list.map { remoteFile -> remoteFile.path }
                )
            }
            context.toast("移动成功")
            togglePickState(false)
            fetchData(true)
        } catch (e: Exception) {
            context.toast("移动失败")
        }
    }
}
