/*
 * Shows the upload queue screen, choosing what to list from the sync state of a shared
 * MainViewModel. UploadTaskQueueScreen finds or creates that view model through the navigation
 * back stack and BaseViewModel.record, then collects its syncState. While syncing it lists every
 * task from syncFileUseCase.allTaskState, and once complete it lists only errorTaskState; any
 * other state shows an empty-queue placeholder. TaskItem draws one UploadFileTask row with a
 * thumbnail, the file name, byte progress while running and a state label. PreviewUploadTaskQueue
 * wraps the screen in MainTheme.
 */
package com.meltavex.nas.client.ui.upload

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.google.accompanist.insets.statusBarsPadding
import com.meltavex.app_ui_base.theme.MainTheme
import com.meltavex.app_ui_base.theme.backgroundColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.util.paintData
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.model.StateComplete
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateIdle
import com.telvevel.base.model.StateProgress
import com.telvevel.base.model.StateSuccess
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.util.format.formatDataSize
import com.telvevel.client.base.domain.model.UploadFileTask

@Composable
fun PreviewUploadTaskQueue() {
    MainTheme {
        UploadTaskQueueScreen()
    }
}

/**
 * Lays out the top bar above a list area that takes the remaining height with weight(1f). Which
 * list it shows depends on the sync state of the shared MainViewModel, and with no view model it
 * falls back to the placeholder.
 */
@Composable
fun UploadTaskQueueScreen() {
    Column(
        modifier = Modifier
            .statusBarsPadding()
            .fillMaxSize()
            .background(backgroundColor),
        verticalArrangement = Arrangement.Top
    ) {
        TopBar()
        // 获取MainViewModel
        val navController = getNavController()
        // Yields null when there is no nav controller or no current route. If a record exists for
        // MainViewModel's class name, it reuses the instance scoped to that recorded back stack
        // entry. Otherwise it creates one scoped to the current entry and records the current
        // route, so later screens resolve to the same instance.
        val mainViewModel: MainViewModel? = run {
            if (navController == null) return@run null
            val vmName = MainViewModel::class.java.name
            val recordInfo = BaseViewModel.record[vmName]
            val route = navController.currentBackStackEntry?.destination?.route ?: return@run null
            if (recordInfo != null) {
                // 优先复用已记录页面中的实例
                val backStackEntry = try {
                    // getBackStackEntry throws when the route is not on the back stack; that is
                    // mapped to null so the code falls through to creating a new instance.
                    navController.getBackStackEntry(recordInfo.screen)
                } catch (e: Exception) {
                    null
                }
                if (backStackEntry != null) {
                    // A destroyed owner entry returns null, so the placeholder shows instead of
                    // creating a second instance here.
                    if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) return@run null
                    return@run runCatching { hiltViewModel<MainViewModel>(backStackEntry) }.getOrNull()
                }
            }
            // 在当前页面创建并记录所属路由
            val created = runCatching { hiltViewModel<MainViewModel>() }.getOrNull() ?: return@run null
            // This replaces a record whose route was no longer on the stack, pointing future
            // lookups at this page.
            BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, created.hashCode())
            created
        }
        // A null view model makes syncState null, which lands in the else branch. Because of that,
        // the !! in the two state branches only runs when mainViewModel is non-null.
        val syncState = mainViewModel?.syncState?.collectAsState()?.value
        when (syncState) {
            is StateProgress -> {
                val updatingFiles = mainViewModel!!.syncFileUseCase.allTaskState.collectAsState().value
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    items(updatingFiles.size) { index ->
                        val item = updatingFiles.getOrNull(index) ?: return@items
                        // Succeeded tasks keep their slot in the list but animate out of view
                        // rather than being removed.
                        AnimatedVisibility(visible = item.currentState !is StateSuccess) {
                            TaskItem(item = item)
                        }
                    }
                }
            }

            is StateComplete -> {
                // After completion only the failed tasks remain listed.
                val errorTask = mainViewModel!!.syncFileUseCase.errorTaskState.collectAsState().value
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    items(errorTask.size) { index ->
                        val item = errorTask.getOrNull(index) ?: return@items
                        TaskItem(item = item)
                    }
                }
            }

            else -> {
                // Covers every other state, including null, and shows the empty-queue hint
                // centered in the remaining space.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        ResImage(modifier = Modifier.size(width = 72.dp, height=52.dp), resId = R.drawable.ic_error_hint)
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(text = "无上传队列", fontSize = 13.sp, color = secondTextColor)
                    }
                }
            }
        }
    }
}

@Composable
fun TaskItem(item: UploadFileTask) {
    val mediaData = item.mediaData
    val currentState = item.currentState
    val isRunning = currentState is StateProgress
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val modifier = Modifier
            .fillMaxHeight()
            .aspectRatio(1f)
        Image(
            paintData(mediaData),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 20.dp)
        ) {
            Column {
                Text(
                    text = mediaData.fileName,
                    color = mainTextColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // The collected progress is widened to Long so that it can be formatted with
                // formatDataSize and divided as a float below.
                val progress = item.progress.collectAsState().value.toLong()
                val total = item.total.takeIf { it > 0 }
                // For example, progress 512 of total 2048 gives 0.25 × 100, formatted as "25.00".
                // A total of zero or less becomes "-", which avoids dividing by zero.
                // String.format uses the default locale, so the decimal separator may be a comma.
                val percent =
                    total?.let { String.format("%.2f", (progress * 1f / it) * 100) } ?: "-"
                // Byte counts and the percentage appear only while the task is uploading; other
                // states show just the name.
                if (isRunning) {
                    val totalStr = item.total.formatDataSize()
                    val progressStr = progress.formatDataSize()
                    Text(
                        text = "${progressStr}/${totalStr}, ${percent}%",
                        color = Color(0xFF959595),
                        fontSize = 14.sp,
                    )
                }
            }
        }
        // There is no else branch, so this when expression must be exhaustive over currentState's
        // type. Any new state subtype has to get a label here before the code compiles.
        val stateText = when (currentState) {
            is StateProgress -> "上传中"
            is StateFailed -> "上传失败"
            is StateComplete -> "已完成"
            is StateIdle -> "待上传"
        }
        Text(
            modifier = Modifier.padding(end = 14.dp),
            text = stateText,
            color = Color(0xFF959595),
            fontSize = 14.sp,
        )
    }
}
