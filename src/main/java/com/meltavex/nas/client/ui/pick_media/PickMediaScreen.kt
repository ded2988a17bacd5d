/*
 * Lets the user pick media either from the device or from the server. PickMediaScreen packs its
 * arguments into a Bundle and sends it, by source, to one of two screens. Each of those screens
 * gets its view model, initializes it with that Bundle, builds a pick action and hands both to the
 * shared PickScreen layout. PickScreen watches the view model's fetch state and date-grouped data
 * to choose between an error page, a spinner, an empty page and the media list. It then layers an
 * optional bottom bar, the top bar and the album selector over that content.
 */
package com.meltavex.nas.client.ui.pick_media

import android.app.Activity
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.accompanist.insets.navigationBarsPadding
import com.google.accompanist.insets.statusBarsPadding
import com.meltavex.app_ui_base.dialog.AlertDialog
import com.meltavex.app_ui_base.theme.BackgroundColor
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.meltavex.app_ui_base.widget.CommonPreView
import com.meltavex.nas.client.ui.widget.error_page.CommonErrorPage
import com.meltavex.nas.client.viewmodel.BasePickViewModel
import com.meltavex.nas.client.viewmodel.IMedia
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.PickLocalViewModel
import com.meltavex.nas.client.viewmodel.PickMediaViewModel
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateProgress
import com.telvevel.base.ui.dialog.dialogs
import com.telvevel.base.ui.widget.Loading
import kotlinx.coroutines.CoroutineScope

@Composable
fun PickMediaScreen(action: Int? = null, source: Int? = null, albumId: Long? = null) {
    // Null arguments are stored as 0, and the when below reads the same default, so a
    // null source opens the device screen.
    val init = Bundle().apply {
        putInt("action", action ?: 0)
        putInt("source", source ?: 0)
        putLong("album_id", albumId ?: 0L)
    }
    // source 0 picks from the device, anything else from the server
    when (source ?: 0) {
        0 -> PickLocalFileScreen(argument = init)
        else -> PickRemoteFileScreen(argument = init)
    }
}

@Composable
private fun PickRemoteFileScreen(argument: Bundle? = null) {
    // Both view models come from getViewModel and may be null, so every use below goes through
    // safe calls.
    val pickVM = getViewModel<PickMediaViewModel>()
    val mainVM = getViewModel<MainViewModel>()
    // init sits directly in the composable body, so it runs again on every recomposition, each
    // time with this Bundle and the main view model's current space.
    pickVM?.init(argument, mainVM?.currentSpace)
    // This is called after init, so the action and source it receives are the view model's values
    // once init has run.
    val pickAction = getPickAction(pickVM?.action, pickVM?.source)
    // Here the bottom bar and the "下一步" label both depend on action being 0.
    PickScreen(
        pickVM = pickVM,
        hasBottomBar = pickVM != null && pickVM.action == 0,
        rightButtonText = if (pickVM?.action == 0) "下一步" else "确定",
        onRefreshAlbumClick = { pickVM?.fetchAllData() },
        onRightMenuClick = { pickAction() },
    )
}

@Composable
private fun PickLocalFileScreen(argument: Bundle? = null) {
    val act = LocalContext.current as? Activity
    // This looks for the first AlertDialog among the activity's dialogs. It is null when the
    // context is not an Activity or when no such dialog exists. The same dialog goes to init and
    // to refresh.
    val alertDialog = (LocalContext.current as? Activity)?.dialogs?.allDialogs
        ?.firstOrNull { it is AlertDialog } as? AlertDialog
    val pickVM = getViewModel<PickLocalViewModel>()
    pickVM?.init(argument, act, alertDialog)
    val pickAction = getPickAction(pickVM?.action, pickVM?.source)
    // Unlike the remote screen, the label here is chosen by source, while the bottom bar still
    // follows action.
    PickScreen(
        pickVM = pickVM,
        hasBottomBar = pickVM != null && pickVM.action == 0,
        rightButtonText = if (pickVM?.source == 0) "下一步" else "确定",
        onRefreshAlbumClick = { pickVM?.refreshAllData(act, alertDialog) },
        onRightMenuClick = { pickAction() },
    )
}

@Composable
private fun <T : IMedia> PickScreen(
    pickVM: BasePickViewModel<T>?,
    hasBottomBar: Boolean,
    rightButtonText: String,
    onRefreshAlbumClick: suspend CoroutineScope.() -> Unit = {},
    onRightMenuClick: suspend CoroutineScope.() -> Unit,
) {
    Box(
        modifier = Modifier
            .background(BackgroundColor)
            .statusBarsPadding()
            .navigationBarsPadding()
            .fillMaxSize()
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = TOP_BAR_HEIGHT)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RectangleShape)
            ) {
                // collectAsState makes this Box recompose when either flow emits. A null view
                // model leaves both values null, which leads to the empty-photo page.
                val fetchState = pickVM?.fetchState?.collectAsState()?.value
                val data = pickVM?.groupedByDateData?.collectAsState()?.value
                // The branch order gives failure priority over progress, and progress over data,
                // so any data already loaded is hidden while a fetch is failed or in progress.
                when {
                    fetchState is StateFailed -> CommonErrorPage(
                        fetchState.message,
                        onRefreshAlbumClick,
                    )
                    fetchState is StateProgress -> Loading(
                        Modifier
                            .align(Alignment.Center)
                            .size(100.dp),
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.2f),
                    )
                    data.isNullOrEmpty() -> CommonErrorPage(
                        "无照片",
                        onRefreshAlbumClick,
                    )
                    else -> MediaList(
                        Modifier.fillMaxSize(),
                        pickVM,
                        data
                    )
                }
            }
        }
        // Box draws later children on top, so the bottom bar, the top bar and the album popup
        // overlay the column. The column's top padding keeps the list out from under the top bar.
        if (hasBottomBar) {
            Box(Modifier.align(Alignment.BottomCenter)) { BottomBar(pickVM) }
        }
        TopBar(pickVM, rightButtonText, onRightMenuClick)
        // This is drawn last, so the popup sits above the top bar.
        AlbumSelectorPop(pickVM)
    }
}

@Composable
fun PreviewPickMediaScreen() {
    CommonPreView(true) {
    }
}
