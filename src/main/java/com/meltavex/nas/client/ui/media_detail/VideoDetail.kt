/*
 * Shows one video page for an item that is either local media or a remote file, picking the player
 * view that fits the current playback state. It first works out a URI string, reading a remote
 * file's host and token from a shared MainViewModel. It then takes a player holder from the pool
 * in LocalPlayerPools and prepares its controller with that URI. It pauses while the page is
 * scrolling, and it recycles the controller when the controller changes or leaves composition. The
 * bottom bar's padding follows barVisibleState.
 */
package com.meltavex.nas.client.ui.media_detail

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.google.android.exoplayer2.Player
import com.meltavex.app_ui_base.theme.secondColor
import com.meltavex.app_ui_base.ui.widget.BOTTOM_BAR_HEIGHT
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.app_ui_base.widget.video.LocalPlayerPools
import com.meltavex.app_ui_base.widget.video.widget.BottomBar
import com.meltavex.app_ui_base.widget.video.widget.PlayPauseButton
import com.meltavex.app_ui_base.widget.video.widget.PlayerSurface
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.MediaDataWrapper
import com.meltavex.nas.client.viewmodel.RemoteFileWrapper
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.Loading

@Composable
fun <T> VideoDetail(modifier: Modifier, item: T, isScrollEnd: Boolean, toggleBar: ((Offset) -> Unit)?, barVisibleState: Boolean) {
    // Local media uses its URI, and a remote file builds a full path from host and token. Any
    // other item type gives null, which shows the error text below.
    val videoUri = when (item) {
        is MediaDataWrapper -> item.media.uri?.toString()
        is RemoteFileWrapper -> {
            // With no nav controller there is no view model, so getFullPath gets a null host and a
            // null token.
            val navController = getNavController()
            // 复用已记录页面的 MainViewModel，否则新建并记录
            val viewModel: MainViewModel? = if (navController == null) null else {
                val vmName = MainViewModel::class.java.name
                // The record, keyed by class name, holds the route of the screen where a
                // MainViewModel was last created.
                val info = BaseViewModel.record[vmName]
                val route = navController.currentBackStackEntry?.destination?.route
                // Without a current route there is nothing to record, so no view model is looked
                // up or created.
                if (route == null) {
                    null
                } else {
                    val backStackEntry = info?.let {
                        // getBackStackEntry throws when the recorded screen has left the back
                        // stack, and that case is handled as if there were no record.
                        try {
                            navController.getBackStackEntry(it.screen)
                        } catch (e: Exception) {
                            null
                        }
                    }
                    when {
                        // This creates a view model scoped to the current entry and records it
                        // under the current route and its hashCode. If creation fails, the result
                        // is null and nothing is recorded.
                        backStackEntry == null -> runCatching { hiltViewModel<MainViewModel>() }.getOrNull()
                            ?.also { BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode()) }
                        // A destroyed entry gives null rather than a view model from a dead scope.
                        backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED -> null
                        else -> runCatching { hiltViewModel<MainViewModel>(backStackEntry) }.getOrNull()
                    }
                }
            }
            // Collecting the host as state recomposes this page when the host changes, so the path
            // is rebuilt.
            val host = viewModel?.deviceAPHolder?.currentHost?.collectAsState()?.value
            item.remoteFile.getFullPath(host, viewModel?.deviceAPHolder?.token)
        }
        else -> null
    }
    // This returns before any player holder is taken, so a bad item never holds a pooled player.
    if (videoUri == null) {
        Box(modifier, Alignment.TopStart) {
            Text(
                "视频地址错误($videoUri)", fontSize = 16.sp, color = Color.White,
                modifier = Modifier.align(Alignment.Center)
            )
        }
        return
    }

    // The holder is null when no pool is provided, and then only an empty tappable box is drawn.
    val holder = LocalPlayerPools.current?.getHolder(item.hashCode(), videoUri, isScrollEnd)
    val controller = holder?.controller
    // 非空闲时处理
    if (!isScrollEnd) {
        // This runs only while scrolling and is keyed on isScrollEnd, so pause is called once each
        // time scrolling starts.
        LaunchedEffect(isScrollEnd) {
            controller?.pause()
        }
    }
    // Keyed on controller, a newly handed-out controller is prepared and the old one is recycled.
    DisposableEffect(controller) {
        controller?.prepare(videoUri)

        onDispose {
            controller?.recycle()
        }
    }
    Box(modifier, Alignment.TopStart) {
        when (holder?.controller?.playbackState?.collectAsState()?.value) {
            Player.STATE_BUFFERING -> {
                Loading(modifier = Modifier
                    .align(Alignment.Center)
                    .size(100.dp),
                    color = Color.Transparent,
                    secondColor = secondColor
                )
            }
            // In the idle state a tap prepares the same URI again. holder is non-null here because
            // the state was read from it.
            Player.STATE_IDLE -> {
                Box(modifier = Modifier
                    .fillMaxSize()
                    .click {
                        holder!!.controller.prepare(videoUri)
                    }) {
                    Text("加载视频失败", fontSize = 16.sp, color = Color.White,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
            }
            else -> {
                Box(Modifier.fillMaxSize()
                    .pointerInput(holder) {
                        detectTapGestures(
                            onDoubleTap = { holder?.controller?.playPause() },
                            onTap = toggleBar
                        )
                    }) {
                    holder?.run {
                        PlayerSurface(key = key)
                        PlayPauseButton(
                            modifier = Modifier.align(Alignment.Center),
                            key = key
                        )
                    }
                }
            }
        }

        Box(Modifier.align(Alignment.BottomCenter)) {
            holder?.run {
                // The padding animates to BOTTOM_BAR_HEIGHT while bars are shown and to 0 when
                // they are hidden.
                val paddBottom by animateDpAsState(
                    if (barVisibleState)
                        BOTTOM_BAR_HEIGHT
                    else
                        0.dp
                )
                BottomBar(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 15.dp, end = 20.dp, bottom = paddBottom)
                        .height(50.dp),
                    key = key
                )
            }
        }
    }
}
