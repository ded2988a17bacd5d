/*
 * Shows the location albums from a remote album view model as a list of two-album rows, with
 * loading, error and empty screens. The view model is found through a shared record keyed by class
 * name, so screens share one instance while the recorded back-stack entry exists. The album list
 * and refresh state are collected as Compose state, and the refresh state picks the screen before
 * the album count does.
 */
package com.meltavex.nas.client.ui.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.ui.media.ErrorPage
import com.meltavex.nas.client.viewmodel.RemoteAlbumViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateProgress
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.Loading
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.protocol.model.response.RemoteAlbum
import kotlinx.coroutines.CoroutineScope

@Composable
fun LocationAlbumList(
    onItemClick: suspend CoroutineScope.(RemoteAlbum) -> Unit,
) {
    // Reuse the view model recorded for a still living screen; otherwise create one here and record it
    val albumVM: RemoteAlbumViewModel? = getNavController()?.let { nav ->
        val vmName = RemoteAlbumViewModel::class.java.name
        val recordInfo = BaseViewModel.record[vmName]
        // With no current route the whole lookup yields null, so the screen falls through to the
        // empty state.
        val route = nav.currentBackStackEntry?.destination?.route ?: return@let null
        val backStackEntry = try {
            // getBackStackEntry throws when the recorded route is no longer on the stack; that is
            // caught and treated like no record, so a new view model is made.
            recordInfo?.let { nav.getBackStackEntry(it.screen) }
        } catch (e: Exception) {
            null
        }
        when {
            // Without an entry the view model is scoped to the current owner, and its route and
            // hash are recorded so later calls reuse it.
            backStackEntry == null -> runCatching { hiltViewModel<RemoteAlbumViewModel>() }
                .getOrNull()
                ?.also { BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode()) }

            // A destroyed entry gives no view model, so albums is null, rowCount is 0 and the
            // empty screen shows.
            backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED -> null

            else -> runCatching { hiltViewModel<RemoteAlbumViewModel>(backStackEntry) }.getOrNull()
        }
    }
    val albums = albumVM?.subAlbum?.collectAsState()?.value
    val dataState = albumVM?.refreshDataState?.collectAsState()?.value
    // Rounds up to two albums per row: 5 albums give 2 + 1 = 3 rows, 4 give 2.
    val rowCount = (albums?.size ?: 0).let {
        (it / 2) + if ((it % 2) > 0) 1 else 0
    }

    when {
        // Progress is checked before failure and before the album count, so a refresh hides any
        // albums already loaded.
        dataState is StateProgress -> Box(
            modifier = Modifier.fillMaxSize()
        ) {
            Loading(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(100.dp),
                color = Color.Transparent,
                secondColor = Color.Black.copy(0.2f)
            )
        }

        // Tapping anywhere on the error page refetches with true.
        dataState is StateFailed -> ErrorPage(
            modifier = Modifier
                .fillMaxSize()
                .click { albumVM?.fetchData(true) }
        )

        // Also reached when there is no view model or no data state yet.
        rowCount == 0 -> Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ResImage(
                modifier = Modifier.height(50.dp),
                resId = R.drawable.ic_album_location,
                contentScale = ContentScale.FillHeight
            )
            Spacer(modifier = Modifier.height(17.dp))
            Text(
                text = "未上传包含地点信息的照片",
                color = secondTextColor,
                fontSize = 14.sp
            )
        }

        else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(
                count = rowCount,
                itemContent = { rowIndex ->
                    if (albums?.getOrNull(rowIndex) != null) {
                        AlbumRowItem(rowIndex, albums, onItemClick)
                    }
                }
            )
        }
    }
}
