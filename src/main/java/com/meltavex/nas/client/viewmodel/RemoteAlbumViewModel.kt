/*
 * Drives the screen for one remote album. It loads the album's files or, for location albums, its
 * sub-albums, adds and removes files, renames or deletes the album, and opens the pick-media flow.
 * Each user action finds a dialog of the needed type in the activity's dialog list, shows it, and
 * goes on only after a usable result. Use case calls run inside LoadingDialog.startRequest and
 * take the album id from the inherited album state, which init and openSubType set before any
 * load. Outcomes are shown as toasts, and a success reloads this view's data or the album list
 * passed in.
 */
package com.meltavex.nas.client.viewmodel

import android.app.Activity
import android.content.Context
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.meltavex.app_ui_base.dialog.AlertDialog
import com.meltavex.app_ui_base.dialog.InputDialog
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.nas.client.domain.user_case.GetDeviceInfoUseCase
import com.meltavex.nas.client.ui.dialog.AlbumActionDialog
import com.meltavex.nas.client.ui.dialog.showDeleteAlbum
import com.meltavex.nas.client.ui.dialog.showDeleteRemoteFileFromAlbum
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.util.common.toast
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.use_case.AddRemoteFileToAlbumUseCase
import com.telvevel.client.base.domain.use_case.DeleteRemoteAlbumUseCase
import com.telvevel.client.base.domain.use_case.FetchRemoteRecourseUseCase
import com.telvevel.client.base.domain.use_case.RemoveRemoteFileFromAlbumUseCase
import com.telvevel.client.base.domain.use_case.UpdateRemoteAlbumUseCase
import com.telvevel.protocol.model.response.RemoteAlbum
import com.telvevel.protocol.model.response.RemoteFile
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import logging.LoggerFactory

@HiltViewModel
class RemoteAlbumViewModel @Inject constructor(
    private val updateRemoteAlbumUseCase: UpdateRemoteAlbumUseCase,
    private val deleteRemoteAlbumUseCase: DeleteRemoteAlbumUseCase,
    private val addRemoteFileToAlbumUseCase: AddRemoteFileToAlbumUseCase,
    private val removeRemoteFileFromAlbumUseCase: RemoveRemoteFileFromAlbumUseCase,
    fetchRemoteRecourseUseCase: FetchRemoteRecourseUseCase,
    getDeviceInfoUseCase: GetDeviceInfoUseCase,
    deviceAPHolder: DeviceAPHolder
) : BaseRemoteMediaViewModel(
    getDeviceInfoUseCase, fetchRemoteRecourseUseCase, deviceAPHolder
) {

    /**
     * The media grid of this screen always uses three columns.
     */
    override val columnSizeInRow: Int
        get() = 3

    /**
     * Holds the title of a sub-album opened through openSubType, and stays null until then.
     */
    private val _detailAlbumTitle = MutableStateFlow<String?>(null)
    val detailAlbumTitle: StateFlow<String?> = _detailAlbumTitle

    /**
     * Filled only for location albums, from the album's own subAlbum list, with no fetch.
     */
    private val _subAlbum = MutableStateFlow<List<RemoteAlbum>>(emptyList())
    val subAlbum: StateFlow<List<RemoteAlbum>> = _subAlbum

    fun init(album: RemoteAlbum?) {
        if (album == null) {
            return
        }
        // The album is replaced whenever it differs from the current one, but a reload starts only
        // on the first call or when the id changes. For example, an album with the same id and a
        // new name updates the state without fetching again.
        val before = _album.value
        if (before != album) {
            _album.value = album
        }
        if (before == null || before.id != album.id) {
            viewModelScope.launch {
                // Location albums call initDevice(false) and show their embedded sub-albums,
                // treating null as an empty list. Every other subtype calls initDevice(true) and
                // then fetchDataAsync(true).
                val isLocation = album.subType == "location"
                initDevice(!isLocation)
                if (isLocation) {
                    _subAlbum.value = album.subAlbum ?: emptyList()
                } else {
                    fetchDataAsync(true)
                }
            }
        }
    }

    fun addFileToAlbum(
        context: Context?,
        files: List<RemoteFile>,
        onComplete: () -> Unit = {}
    ) {
        viewModelScope.launch {
            try {
                // Without an Activity or a registered LoadingDialog, the coroutine ends quietly
                // and nothing is added.
                val activity = context as? Activity ?: return@launch
                val dialog =
                    activity.getDialogs().allDialogs.filterIsInstance<LoadingDialog>()
                        .firstOrNull() ?: return@launch
                dialog.startRequest {
                    val result = addRemoteFileToAlbumUseCase.invoke(album.value?.id, files.map { it.path })
                    // The result is a count compared with the number of files sent. For example, 3
                    // of 5 shows a toast with (3/5), still refreshes and calls onComplete. A
                    // result of 0 shows (0/5) and skips both.
                    if (result != files.size) {
                        context.toast("添加失败: (${result}/${files.size})")
                    }
                    if (result > 0) {
                        fetchData()
                        onComplete.invoke()
                    }
                }
            } catch (e: Exception) {
                context?.toast(e.message ?: "请求错误")
            }
        }
    }

    /**
     * Overrides the base removal so that files are only taken out of this album by path, after the
     * album-specific confirmation dialog.
     */
    override suspend fun deleteRemoteFile(context: Context?, files: List<RemoteFile>?) {
        if (files == null) return
        val activity = context as? Activity ?: return
        val result = activity
            .getDialogs()
            .allDialogs
            .filterIsInstance<AlertDialog>()
            .firstOrNull()
            ?.showDeleteRemoteFileFromAlbum()
        // Only a dialog result of 1 goes on with the removal
        if (result != 1) return
        val dialog =
            activity.getDialogs().allDialogs.filterIsInstance<LoadingDialog>().firstOrNull()
        try {
            dialog?.startRequest {
                removeRemoteFileFromAlbumUseCase.invoke(
                    album.value?.id,
                    files.map { it.path }
                )
            }
            context.toast("删除成功")
            // After a successful removal, pick mode is turned off before the forced reload.
            togglePickState(false)
            fetchData(true)
        } catch (e: Exception) {
            LoggerFactory.tag("RemoteAlbumVM").error(e, "删除照片失败")
            context.toast("删除失败")
        }
    }

    /**
     * Shows the album action menu and handles the chosen item. If no AlbumActionDialog is found,
     * or the menu returns no item, control falls to the else branch and nothing happens.
     */
    suspend fun onMenuClick(
        activity: Activity?,
        listViewModel: RemoteAlbumListViewModel?,
        controller: NavController?
    ) {
        activity ?: return
        val dialogs = activity.getDialogs()
        val actionDialog = dialogs
            .allDialogs
            .filterIsInstance<AlbumActionDialog>()
            .firstOrNull()
        val loadingDialog = dialogs
            .allDialogs
            .filterIsInstance<LoadingDialog>()
            .firstOrNull()
        when (val item = actionDialog?.showWithResult()) {
            AlbumActionDialog.Item.RENAME -> {
                val name = dialogs
                    .allDialogs
                    .filterIsInstance<InputDialog>()
                    .firstOrNull()
                    ?.show(
                        title = AnnotatedString("相册重命名"),
                        message = "输入新的相册名称",
                        cancelText = "取消",
                        confirmText = "确定",
                        highlightButton = InputDialog.BUTTON_CONFIRM
                    )
                // A null name (no InputDialog found, or the dialog is cancelled) or an empty name
                // stops the rename before any request.
                if (name.isNullOrEmpty()) return
                try {
                    (loadingDialog ?: return).startRequest {
                        updateRemoteAlbumUseCase.invoke(_album.value?.id, name)
                        listViewModel?.fetchData()
                    }
                    activity.toast("重命名成功")
                } catch (e: Exception) {
                    activity.toast(e.message ?: "请求失败")
                }
            }

            AlbumActionDialog.Item.DELETE -> {
                val result = dialogs
                    .allDialogs
                    .filterIsInstance<AlertDialog>()
                    .firstOrNull()?.showDeleteAlbum()
                // Only a dialog result of 1 goes on with the deletion
                if (result != 1) return
                try {
                    (loadingDialog ?: return).startRequest {
                        deleteRemoteAlbumUseCase.invoke(_album.value?.id)
                        listViewModel?.fetchData()
                    }
                    activity.toast("删除成功")
                    // Leaves the detail screen only after a successful delete. If the call throws,
                    // the user stays on the page and sees the error message.
                    controller?.popBackStack()
                } catch (e: Exception) {
                    LoggerFactory.tag("AlbumVM").error(e, "删除相册失败")
                    activity.toast(e.message ?: "请求失败")
                }
            }

            AlbumActionDialog.Item.LOCAL,
            AlbumActionDialog.Item.PERSONAL,
            AlbumActionDialog.Item.COMMON -> {
                // Maps the chosen source to the value passed as "source": LOCAL 0, PERSONAL 1,
                // COMMON 2.
                val type = when (item) {
                    AlbumActionDialog.Item.LOCAL -> 0
                    AlbumActionDialog.Item.PERSONAL -> 1
                    else -> 2
                }
                controller.navigateTo(
                    ApplicationScreen.PAGE_PICK_MEDIA_LIST.info,
                    mapOf(
                        "action" to 2,
                        "source" to type,
                        "album_id" to album.value?.id
                    )
                )
            }

            else -> return
        }
    }

    /**
     * Makes the chosen sub-album the current album and loads it before navigating. A later init
     * with this same album then finds the id unchanged and starts no second load.
     */
    fun openSubType(controller: NavController?, subType: RemoteAlbum) {
        if (controller == null) return
        // The sub-album name becomes the detail title, which is separate from the album state that
        // drives loading.
        _detailAlbumTitle.value = subType.name
        _album.value = subType
        fetchData(true)
        controller.navigateTo(
            ApplicationScreen.PAGE_ALBUM_MEDIA_MAIN.info,
            mapOf("album" to subType)
        )
    }
}
