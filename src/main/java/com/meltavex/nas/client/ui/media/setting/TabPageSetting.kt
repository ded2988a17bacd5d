/*
 * Draws a settings screen with two tappable rows, one for the auto-backup state and one for the
 * number of pending upload tasks. TabPageSetting first resolves a MainViewModel through the shared
 * BaseViewModel.record map, which is keyed by class name. This lets it reuse the instance held by
 * a recorded back stack entry instead of always creating a new one. It then collects the device,
 * sync state and setting flows as Compose state, so when no view model resolves, every row falls
 * back to its default text. Each row is built by SettingItem, and tapping it navigates to an
 * ApplicationScreen destination.
 */
package com.meltavex.nas.client.ui.media.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.google.accompanist.insets.statusBarsPadding
import com.meltavex.app_ui_base.theme.MainColor
import com.meltavex.app_ui_base.theme.MainTextColor
import com.meltavex.app_ui_base.theme.MainTheme
import com.meltavex.app_ui_base.theme.SecondTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.ui.media.MediaScreenTopBar
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.model.StateProgress
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import kotlinx.coroutines.CoroutineScope

@Preview
@Composable
fun PreviewSetting() {
    MainTheme {
    }
}

/**
 * Lays out a white rounded card with a bold title on the left, a grey hint aligned to the end and
 * a tinted arrow; onClick is a suspend lambda handed to the click modifier.
 */
@Composable
private fun SettingItem(title: String, hint: String, onClick: suspend CoroutineScope.() -> Unit) {
    // Padding before background insets the card 12dp from the screen edges, while the padding
    // after height insets the content inside the card.
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .background(Color.White, RoundedCornerShape(9.dp))
            .click(onClick = onClick)
            .fillMaxWidth()
            .height(56.dp)
            .padding(start = 14.dp, end = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            color = MainTextColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        // The weighted spacer takes the leftover width, pushing the hint and arrow to the far end.
        Spacer(modifier = Modifier.weight(1f))
        // The hint is capped at 150dp so a long value wraps instead of squeezing the title.
        Text(
            hint,
            modifier = Modifier.sizeIn(maxWidth = 150.dp),
            color = SecondTextColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
        Spacer(modifier = Modifier.width(14.dp))
        ResImage(
            modifier = Modifier.size(10.dp, 16.dp),
            resId = R.drawable.ic_arrow_forward,
            tint = MainColor
        )
    }
}

@Deprecated(message = "第二大版本里这个页面已经被去掉了")
@Composable
fun TabPageSetting() {
    Column(
        modifier = Modifier
            .statusBarsPadding()
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top
    ) {
        val navController = getNavController()
        // Reuses the view model recorded for its screen's back stack entry when that entry is still alive
        val viewModel = getNavController()?.let { controller ->
            val vmName = MainViewModel::class.java.name
            val info = BaseViewModel.record[vmName]
            val route = controller.currentBackStackEntry?.destination?.route
            // Without a current route no view model is produced, so every value collected below
            // stays null.
            if (route == null) {
                null
            } else if (info == null) {
                runCatching { hiltViewModel<MainViewModel>() }.getOrNull()?.also {
                    BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
                }
            } else {
                // Navigation's getBackStackEntry throws when the route is not on the back stack,
                // which is turned into null here.
                val backStackEntry = try {
                    controller.getBackStackEntry(info.screen)
                } catch (e: Exception) {
                    null
                }
                // The recorded screen is gone, so a fresh instance is created and the record is
                // overwritten with the current route.
                if (backStackEntry == null) {
                    runCatching { hiltViewModel<MainViewModel>() }.getOrNull()?.also {
                        BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
                    }
                } else if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) {
                    null
                } else {
                    // Scoping to the recorded entry returns the instance stored for that screen;
                    // runCatching turns any failure into null.
                    runCatching { hiltViewModel<MainViewModel>(backStackEntry) }.getOrNull()
                }
            }
        }
        val deviceStatus = viewModel?.device?.collectAsState()?.value
        val syncState = viewModel?.syncState?.collectAsState()?.value
        // Only a StateProgress sync state carries task counts; any other state leaves progress
        // null.
        val progress = syncState as? StateProgress
        val setting = viewModel?.setting?.collectAsState()?.value
        MediaScreenTopBar(title = "设置")
        Spacer(modifier = Modifier.height(16.dp))
        SettingItem(
            "自动备份",
            if (setting?.autoBackup == true) {
                "已启用"
            } else {
                "未启用"
            }
        ) {
            navController.navigateTo(ApplicationScreen.PAGE_SETTING_AUTO_BACKUP.info)
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The pending count is total minus complete, so total 10 and complete 7 shows 3; with no
        // progress it shows 0.
        SettingItem("上传队列", "${(progress?.run { total - complete } ?: 0L)}个任务进行中") {
            navController.navigateTo(
                ApplicationScreen.PAGE_UPLOAD_TASK.info,
                params = mapOf("deviceId" to deviceStatus?.netInfo?.id)
            )
        }
    }
}
