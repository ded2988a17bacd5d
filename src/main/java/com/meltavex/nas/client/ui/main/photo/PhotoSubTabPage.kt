/*
 * Renders the photo sub-tab with a sync bar above a photo list, both driven by one
 * RemoteMediaViewModel that is shared through BaseViewModel.record. The model is reused from the
 * recorded back-stack entry when that entry is still alive. It is created and recorded when no
 * entry is found. It is null when the entry is destroyed or a lookup fails. Failed load-more
 * states are shown as toasts.
 */
package com.meltavex.nas.client.ui.main.photo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle

import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.ui.media.SyncBar
import com.meltavex.nas.client.ui.widget.photo.PhotoList
import com.meltavex.nas.client.viewmodel.RemoteMediaViewModel

import com.telvevel.base.model.StateFailed
import com.telvevel.base.util.common.toast

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

/**
 * 照片子页
 */
@Composable
fun PhotoSubTabPage() {
    val context = LocalContext.current
    //按记录的页面路由复用ViewModel, 没有记录或页面已不存在时新建并记录
    val viewModel: RemoteMediaViewModel? = run {
        val navController = getNavController() ?: return@run null
        val vmName = RemoteMediaViewModel::class.java.name
        val recordInfo = BaseViewModel.record[vmName]
        // Without a current route nothing is created or recorded, so the page renders with a null
        // model.
        val route = navController.currentBackStackEntry?.destination?.route ?: return@run null
        val backStackEntry = if (recordInfo != null) {
            try {
                // getBackStackEntry throws when the recorded route is no longer on the back stack;
                // treating that as null makes a stale record lead to a fresh model.
                navController.getBackStackEntry(recordInfo.screen)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        if (backStackEntry == null) {
            val created = runCatching { hiltViewModel<RemoteMediaViewModel>() }.getOrNull()
                ?: return@run null
            // Stores the current route as the record's screen, so later lookups resolve the model
            // from this entry.
            BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, created.hashCode())
            created
        } else if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) {
            null
        } else {
            runCatching { hiltViewModel<RemoteMediaViewModel>(backStackEntry) }.getOrNull()
        }
    }

    // Keyed on the resolved model, so collection restarts when it changes; with null nothing is
    // collected.
    LaunchedEffect(viewModel) {
        viewModel?.loadMoreDataState?.onEach {
            //判断当前更多状态  只有失败时显示Toast
            if (it is StateFailed) {
                context.toast(it.message)
            }
        }?.collect()
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top
    ) {
        // A null model passes null down to both SyncBar and PhotoList.
        SyncBar(pickState = viewModel?.pickState)
        //相册Page
        PhotoList(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            model = viewModel
        )
    }

}
