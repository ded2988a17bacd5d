/*
 * Shows the remote album list as a Compose page. It binds the album view model to the main view
 * model's current space and sync state. It then picks one of three views from the fetch state: a
 * spinner while loading, an error page that retries when tapped, or a swipe-to-refresh list.
 * Failures of a swipe refresh appear as toasts.
 */
package com.meltavex.nas.client.ui.main.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.meltavex.nas.client.ui.media.ErrorPage
import com.meltavex.nas.client.ui.media.album.AlbumList
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.RemoteAlbumListViewModel
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateProgress
import com.telvevel.base.ui.widget.Loading
import com.telvevel.base.ui.widget.click
import com.telvevel.base.util.common.toast
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

@Composable
fun AlbumSubTabPage() {
    val mainViewModel = getViewModel<MainViewModel>()
    // The apply block sits in the composable body, so both binds run again on every recomposition.
    val albumViewModel = getViewModel<RemoteAlbumListViewModel>()?.apply {
        bindSpace(mainViewModel?.currentSpace)
        bindSyncState(mainViewModel?.syncState)
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        Arrangement.Top,
        Alignment.Start
    ) {

        // weight(1f) lets whichever view is chosen fill the height left in the Column. All three
        // branches share this modifier.
        val modifier = Modifier
            .fillMaxWidth()
            .weight(1f)

        // If the view model is null, the state is null too, so neither early branch matches and
        // the list is shown.
        val mediaFetchState = albumViewModel?.fetchState?.collectAsState()?.value

        if (mediaFetchState is StateProgress) {
            // 正在获取照片列表
            Box(
                modifier = modifier,
                contentAlignment = Alignment.TopStart
            ) {
                Loading(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(100.dp),
                    color = Color.Transparent,
                    secondColor = Color.Black.copy(alpha = 0.2f)
                )
            }
            // Returning from the Column lambda skips the refresh collector and the list while the
            // first fetch runs.
            return@Column
        }

        if (mediaFetchState is StateFailed) {
            // 获取列表失败提示
            ErrorPage(
                modifier = modifier.click { albumViewModel?.fetchData() }
            )
            return@Column
        }

        val swipeState = albumViewModel?.swipeState?.collectAsState()?.value
        val context = LocalContext.current

        // The Unit key starts this collector once and keeps it until the page leaves composition,
        // so each failed swipe state shows one toast.
        LaunchedEffect(key1 = Unit) {
            albumViewModel?.swipeState?.onEach {
                if (it is StateFailed) {
                    context.toast(it.message)
                }
            }?.collect()
        }

        // The refresh indicator stays on only while swipeState is StateProgress.
        SwipeRefresh(
            state = rememberSwipeRefreshState(isRefreshing = swipeState is StateProgress),
            onRefresh = { albumViewModel?.fetchData(true) },
            modifier = modifier
        ) {
            // 相册子页: the album list fills the whole page.
            AlbumList(modifier = Modifier.fillMaxSize())
        }
    }
}
