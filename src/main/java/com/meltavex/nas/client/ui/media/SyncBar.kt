/*
 * Shows a 42dp strip over media content that reports backup state: a progress bar while syncing, a
 * failure summary after a finished run with errors, or a hint to turn on automatic backup. In pick
 * mode, or when auto backup is on and there is nothing to report, the strip collapses to zero
 * height. SyncBar and the two sync bars each find the MainViewModel on their own with the same
 * lookup against BaseViewModel.record. SyncBar chooses a bar from syncState, the error task list
 * and the autoBackup setting. The bars then read task lists and progress from syncFileUseCase, and
 * their clicks navigate, retry or reset that use case's state.
 */
package com.meltavex.nas.client.ui.media

import androidx.compose.animation.core.animateDpAsState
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
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondColor2
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.app_ui_base.widget.CommonPreView
import com.meltavex.nas.client.util.paintData
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.model.StateComplete
import com.telvevel.base.model.StateProgress
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import kotlinx.coroutines.flow.StateFlow

/**
 * Chooses which bar to show, in order of priority: pick mode always collapses the strip, a running
 * sync shows progress, and a finished sync with any failed task shows the error bar. Otherwise the
 * autoBackup setting decides between a zero-height box and the hint bar. When no view model
 * resolves, syncState and the setting are both null, so the hint bar shows.
 */
@Composable
fun SyncBar(
    pickState: StateFlow<Boolean>? = null,
) {
    // Reuse the view model kept for the back stack entry it was first created on, else create and record one
    val vmNavController = getNavController()
    // With no nav controller or no current route there is no view model. If the recorded screen
    // has no back stack entry, getBackStackEntry throws and the exception is treated as no entry.
    val mainVM: MainViewModel? = if (vmNavController == null) null else {
        val vmName = MainViewModel::class.java.name
        val info = BaseViewModel.record[vmName]
        val route = vmNavController.currentBackStackEntry?.destination?.route
        if (route == null) {
            null
        } else {
            val entry = info?.let {
                try {
                    vmNavController.getBackStackEntry(it.screen)
                } catch (e: Exception) {
                    null
                }
            }
            when {
                // A new view model from the current owner replaces the record with the current
                // route and its hash, so later lookups find this entry. A failure inside
                // hiltViewModel yields null instead of propagating.
                entry == null -> runCatching { hiltViewModel<MainViewModel>() }.getOrNull()?.also {
                    BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
                }
                // An entry that has reached DESTROYED yields no view model rather than one bound
                // to a finished entry.
                entry.maxLifecycle == Lifecycle.State.DESTROYED -> null
                else -> runCatching { hiltViewModel<MainViewModel>(entry) }.getOrNull()
            }
        }
    }
    val state = mainVM?.syncState?.collectAsState()?.value
    val localConfig = mainVM?.setting?.collectAsState()?.value

    val isPickMode = pickState?.collectAsState()?.value

    // A missing setting counts as auto backup off, so the hint bar is the fallback.
    val autoBackup = localConfig?.autoBackup ?: false
    val barModifier = Modifier
        .fillMaxWidth()
        .height(42.dp)
        .background(Color(0xFFF2F2F2))

    // animateDpAsState always targets 0dp here, so the box stays collapsed for as long as pick
    // mode is on.
    if (isPickMode == true) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(animateDpAsState(0.dp).value)
        )
    } else when (state) {
        is StateProgress -> Box(modifier = barModifier) { FileSyncBar() }
        is StateComplete -> {
            // The !! cannot fail, because state is only a StateComplete when mainVM was non-null.
            val hasErrorSyncState = mainVM!!.syncFileUseCase.errorTaskState.collectAsState().value
            // Any failed task outranks the autoBackup setting, so the failure summary shows even
            // with auto backup on.
            if (hasErrorSyncState.isNotEmpty()) {
                Box(modifier = barModifier) { FileSyncErrorBar() }
            }else if(autoBackup){
                Box(modifier = Modifier.fillMaxWidth().height(0.dp))
            }else {
                Box(modifier = barModifier) { AutoBackHintBar() }
            }
        }

        else -> {
            // Covers a null state, when there is no view model, and any state that is neither
            // progress nor complete.
            if(autoBackup){
                Box(modifier = Modifier.fillMaxWidth().height(0.dp))
            }else { // 显示打开自动备份的提示
                Box(modifier = barModifier) { AutoBackHintBar() }
            }
        }
    }
}

/**
 * Renders SyncBar with no pick state, so the bar shown depends on whether a nav controller and
 * view model resolve inside CommonPreView.
 */
@Composable
@Preview(showBackground = true)
fun PreviewSyncBar() {
    CommonPreView(false) {
        SyncBar()
    }
}

/**
 * Hint bar that fills its 42dp box. Tapping anywhere on it opens the auto backup settings page.
 */
@Composable
private fun AutoBackHintBar() {
    val navController = getNavController()
    Row(
        modifier = Modifier
            .fillMaxSize()
            .click(ripple = true) {
                navController?.navigateTo(ApplicationScreen.PAGE_SETTING_AUTO_BACKUP.info)
            }
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ResImage(
            modifier = Modifier.size(20.dp),
            resId = R.drawable.ic_backup,
        )
        Column(
            modifier = Modifier.padding(horizontal = 10.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "照片备份功能已关闭",
                color = mainTextColor,
                fontSize = 12.sp,
            )
            Text(
                text = "开启照片自动备份",
                color = secondTextColor,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Failure summary bar. Tapping the row retries the sync, and the trailing square clears the use
 * case state through its own click handler.
 */
@Composable
private fun FileSyncErrorBar() {
    val navController = getNavController()
    // Reuse the view model kept for the back stack entry it was first created on, else create and record one
    val vmNavController = getNavController()
    // Same lookup as in SyncBar, run again here, so this bar can also create and record a view
    // model.
    val mainVM: MainViewModel? = if (vmNavController == null) null else {
        val vmName = MainViewModel::class.java.name
        val info = BaseViewModel.record[vmName]
        val route = vmNavController.currentBackStackEntry?.destination?.route
        if (route == null) {
            null
        } else {
            val entry = info?.let {
                try {
                    vmNavController.getBackStackEntry(it.screen)
                } catch (e: Exception) {
                    null
                }
            }
            when {
                entry == null -> runCatching { hiltViewModel<MainViewModel>() }.getOrNull()?.also {
                    BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
                }
                entry.maxLifecycle == Lifecycle.State.DESTROYED -> null
                else -> runCatching { hiltViewModel<MainViewModel>(entry) }.getOrNull()
            }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxSize()
            .click(ripple = false) {
                mainVM?.retrySync()
            }
            .padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Despite its name, this holds the error task list. Its size is the failure count and its
        // first item supplies the thumbnail. For example, 3 successes and 2 errors put 3 and 2
        // into the text.
        val uploadingTask = mainVM?.syncFileUseCase?.errorTaskState?.collectAsState()?.value ?: emptyList()
        val finishTask = mainVM?.syncFileUseCase?.successTaskState?.collectAsState()?.value ?: emptyList()
        val task = uploadingTask.firstOrNull()
        Image(
            painter = paintData(task?.mediaData),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            contentScale = ContentScale.Crop
        )
        Text(
            text = "备份完成 · 成功${finishTask.size}项, 失败${uploadingTask.size}项, 点击重试",
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 9.dp),
            color = mainTextColor,
            fontSize = 12.sp,
        )
        // fillMaxHeight with aspectRatio 1 makes this a square as tall as the row.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .aspectRatio(1f)
                .click(ripple = false) {
                    mainVM?.syncFileUseCase?.resetState()
                },
            contentAlignment = Alignment.Center
        ) {
            ResImage(
                modifier = Modifier.size(20.dp),
                resId = R.drawable.ic_delete_1,
                tint = secondColor2,
            )
        }
    }
}

/**
 * Progress bar shown during a sync. The row opens the upload task page, and a 1dp line along the
 * bottom edge shows the fraction of items completed.
 */
@Composable
private fun FileSyncBar() {
    val navController = getNavController()
    // Reuse the view model kept for the back stack entry it was first created on, else create and record one
    val vmNavController = getNavController()
    val mainVM: MainViewModel? = if (vmNavController == null) null else {
        val vmName = MainViewModel::class.java.name
        val info = BaseViewModel.record[vmName]
        val route = vmNavController.currentBackStackEntry?.destination?.route
        if (route == null) {
            null
        } else {
            val entry = info?.let {
                try {
                    vmNavController.getBackStackEntry(it.screen)
                } catch (e: Exception) {
                    null
                }
            }
            when {
                entry == null -> runCatching { hiltViewModel<MainViewModel>() }.getOrNull()?.also {
                    BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
                }
                entry.maxLifecycle == Lifecycle.State.DESTROYED -> null
                else -> runCatching { hiltViewModel<MainViewModel>(entry) }.getOrNull()
            }
        }
    }
    Box(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .click(ripple = false) {
                    navController?.navigateTo(ApplicationScreen.PAGE_UPLOAD_TASK.info)
                }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The first uploading task supplies the thumbnail. With no tasks, paintData receives
            // null.
            val uploadingTask = mainVM?.syncFileUseCase?.uploadingTask?.collectAsState()
            val task = uploadingTask?.value?.firstOrNull()
            // Plain let rather than ?.let, so the null case is handled: when the state is not a
            // StateProgress, only an empty spacer is drawn.
            val state = mainVM?.syncState?.collectAsState(); (state?.value as? StateProgress).let {
                if (it == null) {
                    Spacer(modifier = Modifier.size(0.dp))
                } else {
                    Image(
                        painter = paintData(task?.mediaData),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        contentScale = ContentScale.Crop
                    )
                    // For example, total 10 and complete 4 gives 6. The clamp keeps the count at 0
                    // when complete exceeds total, such as 12 of 10.
                    val remain = (it.total - it.complete).coerceIn(0, Long.MAX_VALUE)
                    Text(
                        text = "正在备份 · 剩余${remain}项",
                        modifier = Modifier.padding(horizontal = 9.dp),
                        color = mainTextColor,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        // Thin line pinned to the bottom of the outer Box, drawn over the content row.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(1.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val state = mainVM?.syncState?.collectAsState()
            (state?.value as? StateProgress).let {
                if (it == null) {
                    Spacer(modifier = Modifier.size(0.dp))
                } else {
                    // For example, 3 complete of 12 gives 0.25, so the colored spacer takes a
                    // quarter of the width and the blank one takes the rest. Compose weights must
                    // be greater than 0, so the strict range check keeps a zero weight out of both
                    // spacers.
                    val progess: Float = it.complete * 1f / it.total
                    if (progess > 0 && progess < 1f) {
                        Spacer(
                            modifier = Modifier
                                .weight(progess)
                                .fillMaxHeight()
                                .background(mainColor)
                        )
                        Spacer(modifier = Modifier.weight(1f - progess))
                    } else if (progess >= 1) {
                        // Reached when complete is at least total, or when total is 0 and complete
                        // is positive, which gives Infinity. A progress of 0, or NaN from 0 of 0,
                        // fails both checks, and no line is drawn.
                        Spacer(modifier = Modifier
                            .fillMaxSize()
                            .background(mainColor)
                        )
                    }
                }
            }
        }
    }
}
