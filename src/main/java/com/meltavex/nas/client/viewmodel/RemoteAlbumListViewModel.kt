/*
 * Backs a screen that lists remote albums for one user space. bindSpace starts a single collector
 * on a space flow; whenever the space name changes, it resets the pop flag and album list and
 * calls fetchData. fetchData loads the device info once, then loads the album list for the space's
 * remote path. It reports progress on fetchState, or on swipeState for swipe refreshes, and
 * cancels any earlier fetch so only the latest one writes results. addAlbum asks for a name in a
 * dialog and appends the created album locally, while openAlbum stores the chosen album in
 * currentAlbum before navigating.
 */
package com.meltavex.nas.client.viewmodel

import android.app.Activity
import android.content.Context
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.meltavex.app_ui_base.dialog.InputDialog
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.nas.client.domain.user_case.GetAllSpaceUseCase
import com.meltavex.nas.client.domain.user_case.GetDeviceInfoUseCase
import com.telvevel.base.model.State
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateIdle
import com.telvevel.base.model.StateProgress
import com.telvevel.base.model.StateSuccess
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.util.common.toast
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient
import com.telvevel.client.base.domain.model.UserSpace
import com.telvevel.client.base.domain.use_case.AddRemoteAlbumUseCase
import com.telvevel.client.base.domain.use_case.GetAllRemoteAlbumUseCase
import com.telvevel.protocol.model.response.RemoteAlbum
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import logging.LoggerFactory

@HiltViewModel
class RemoteAlbumListViewModel @Inject constructor(
    private val getDeviceInfoUseCase: GetDeviceInfoUseCase,
    private val getAllSpaceUseCase: GetAllSpaceUseCase,
    private val getAllRemoteAlbumUseCase: GetAllRemoteAlbumUseCase,
    private val addRemoteAlbumUseCase: AddRemoteAlbumUseCase,
    val deviceAPHolder: DeviceAPHolder,
) : BaseViewModel() {

    /**
     * Toggled by togglePopFlag and forced back to false whenever the bound space changes.
     */
    private val _spacePopFlag = MutableStateFlow(false)
    val spacePopFlag: StateFlow<Boolean> = _spacePopFlag

    private val _currentSpace = MutableStateFlow<UserSpace?>(null)
    val currentSpace: StateFlow<UserSpace?> = _currentSpace

    private val _album = MutableStateFlow<List<RemoteAlbum>>(emptyList())
    val album: StateFlow<List<RemoteAlbum>> = _album

    private val _fetchState = MutableStateFlow<State>(StateIdle)
    val fetchState: StateFlow<State> = _fetchState
    private val _swipeState = MutableStateFlow<State>(StateIdle)
    val swipeState: StateFlow<State> = _swipeState

    /**
     * Set by openAlbum and, after each successful fetch, replaced by the list entry with the same
     * id, or null if no entry matches.
     */
    private val _currentAlbum = MutableStateFlow<RemoteAlbum?>(null)
    val currentAlbum: StateFlow<RemoteAlbum?> = _currentAlbum

    /**
     * Loaded on the first fetch and reused by later fetches; it is fetched again only while it is
     * still null.
     */
    private val device = MutableStateFlow<NasDeviceInfoInClient?>(null)

    private var initJob: Job? = null

    fun bindSpace(
        currentSpaceFlow: StateFlow<UserSpace?>?,
    ) {
        if (currentSpaceFlow == null) return
        // Only the first non-null flow is ever bound; later calls are ignored, even with a
        // different flow.
        if (initJob != null) return
        initJob = viewModelScope.launch {
            currentSpaceFlow.onEach { space ->
                if (_currentSpace.value?.name != space?.name) {
                    _currentSpace.value = space
                    _spacePopFlag.value = false
                    _album.value = emptyList()
                    fetchData()
                }
            }.collect()
        }
    }

    fun togglePopFlag() {
        _spacePopFlag.value = !_spacePopFlag.value
    }

    // 页面方法
    override fun onSyncComplete() {
        fetchData()
    }

    private var fetchJob: Job? = null

    fun fetchData(isSwipe: Boolean = false) {
        // Cancelling first stops a slower earlier request from overwriting the results of this
        // one.
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            if (device.value == null) {
                val deviceId = deviceAPHolder.currentAccount?.deviceId
                device.value = getDeviceInfoUseCase.getDevice(deviceId)
            }

            // The flag picks which state flow reports this fetch; the other one is left untouched.
            val fetchStateFlow = if (isSwipe) _swipeState else _fetchState
            // This instance is kept so the cancellation branch can compare it by identity.
            val progress = StateProgress()
            fetchStateFlow.value = progress
            try {
                val remotePath = currentSpace.value?.remotePath

                _album.value = getAllRemoteAlbumUseCase.invoke(remotePath)
                // 更新 currentAlbum 到最新数据
                _currentAlbum.value = _album.value.find { it.id == _currentAlbum.value?.id }

                fetchStateFlow.value = StateSuccess()
            } catch (e: Exception) {
                // Rethrowing lets coroutine cancellation propagate instead of being reported as a
                // failed request.
                if (e is CancellationException) {
                    // A cancelled fetch leaves its state idle, unless a newer fetch has set it.
                    if (fetchStateFlow.value === progress) fetchStateFlow.value = StateIdle
                    throw e
                }
                LoggerFactory.getLogger("RALVM").error(e, "获取相册列表失败")
                fetchStateFlow.value = StateFailed(message = e.message ?: "请求失败")
            }
        }
    }

    fun addAlbum(context: Context?) {
        // A non-Activity or null context yields no dialogs. The input dialog is then null, result
        // becomes null, and the coroutine returns without doing anything.
        val activity = context as? Activity
        val dialogs = activity?.let { getDialogs(it) }

        val inputDialog = dialogs?.allDialogs?.filterIsInstance<InputDialog>()?.firstOrNull()
        val loadingDialog = dialogs?.allDialogs?.filterIsInstance<LoadingDialog>()?.firstOrNull()

        viewModelScope.launch {
            val result =
                inputDialog?.show(
                    title = AnnotatedString("新建相册"),
                    message = "输入相册名称",
                    cancelText = "取消",
                    confirmText = "确定",
                    highlightButton = InputDialog.BUTTON_CONFIRM
                )
                    ?: return@launch
            try {
                val album = loadingDialog?.startRequest {
                    // Leading and trailing slashes are stripped, so "/photos/" becomes "photos".
                    val remotePath = _currentSpace.value?.remotePath?.trim('/')
                    addRemoteAlbumUseCase.invoke(
                        space = remotePath,
                        name = result
                    )
                }
                // The new album is appended to the end of the local list without a refetch, so it
                // shows up at once.
                if (album != null) {
                    val list = _album.value.toMutableList()
                    list.add(album)
                    _album.value = list
                }

                context?.toast("添加成功")
            } catch (e: Exception) {
                // Any failure from the request inside the loading dialog ends here as a toast, and
                // the list stays unchanged.
                context?.toast(e.message ?: "请求失败")
            }
        }
    }

    fun openAlbum(controller: NavController?, album: RemoteAlbum?) {
        if (controller == null) return
        if (album == null) return

        // For location albums, fetchData only launches a coroutine. currentAlbum is therefore set
        // below first, and the refresh later replaces it with the fresh entry that has the same
        // id.
        val targetPage = if (album.subType == "location") {
            fetchData()
            ApplicationScreen.PAGE_ALBUM_MEDIA_LOCATION
        } else {
            ApplicationScreen.PAGE_ALBUM_MEDIA_MAIN
        }

        _currentAlbum.value = album
        controller.navigateTo(targetPage.info)
    }
}
