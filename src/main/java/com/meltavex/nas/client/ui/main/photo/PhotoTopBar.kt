/*
 * Draws the photo screen's top bar in Compose, with three areas laid over one full-width box. On
 * the left are the logo, the title and the device name. In the center are the current space name
 * and an arrow that rotates with popFlag. On the right is an add icon that checks storage
 * permission before opening the media picker. The device and space values come from a
 * MainViewModel that is looked up through BaseViewModel.record and may be null, so any text built
 * from it falls back to an empty string.
 */
package com.meltavex.nas.client.ui.main.photo

import android.Manifest
import android.app.Activity
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.dialog.PermissionDialog
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.util.permission.launchAppPermissionSetting
import com.telvevel.base.util.permission.requestPermissions

/**
 * popFlag only drives the arrow's rotation and onPopClick only runs on a tap of the center area,
 * and both have defaults so a caller can omit them.
 */
@Composable
fun PhotoTopBar(popFlag: Boolean = false, onPopClick: () -> Unit = {}) {
    // This is null when the composition context is not an Activity, and then both the permission
    // request and the dialog lookup below also yield null.
    val act = LocalContext.current as? Activity
    val navController = getNavController()
    // mainViewModel可能在当前界面尚未加载
    val mainViewModel: MainViewModel? = run {
        // The whole lookup yields null when there is no nav controller or no current route, so the
        // bar still renders with empty texts.
        val controller = getNavController() ?: return@run null
        val vmName = MainViewModel::class.java.name
        val recordInfo = BaseViewModel.record[vmName]
        val route = controller.currentBackStackEntry?.destination?.route ?: return@run null
        // 优先取记录中所属页面的实例
        val backStackEntry = recordInfo?.let {
            try {
                controller.getBackStackEntry(it.screen)
            } catch (e: Exception) {
                null
            }
        }
        when {
            // Without a live recorded owner, the instance is taken from the current composition's
            // owner, and the record is written only when that succeeds. The record stores the
            // current route plus the instance hash, so later lookups resolve to this screen's
            // entry.
            backStackEntry == null -> {
                val viewModel = runCatching { hiltViewModel<MainViewModel>() }.getOrNull()
                if (viewModel != null) {
                    BaseViewModel.record[vmName] =
                        BaseViewModel.Companion.RecordInfo(route, viewModel.hashCode())
                }
                viewModel
            }
            // A destroyed owner entry gives null instead of a view model bound to a dead entry.
            backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED -> null
            else -> runCatching { hiltViewModel<MainViewModel>(backStackEntry) }.getOrNull()
        }
    }
    // Only the first PermissionDialog among the activity's dialogs is used, and when none exists
    // the denied branch below does nothing.
    val permissionDialog =
        act?.getDialogs()?.allDialogs?.firstOrNull { dialog -> dialog is PermissionDialog } as? PermissionDialog
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height = TOP_BAR_HEIGHT)
            .click(ripple = false), contentAlignment = Alignment.Center
    ) {
        // Tapping the logo and title opens the bound device list.
        Row(modifier = Modifier.fillMaxHeight().align(Alignment.CenterStart).click(ripple = false) {
            navController.navigateTo(ApplicationScreen.PAGE_BIND_DEVICE_LIST.info)
        }, verticalAlignment = Alignment.CenterVertically) {
            ResImage(
                modifier = Modifier
                    .padding(start = 15.dp)
                    .width(30.dp),
                resId = R.drawable.ic_server_app_logo_1,
                contentScale = ContentScale.FillWidth
            )
            Column(
                modifier = Modifier.padding(start = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "照片",
                    color = mainTextColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // collectAsState subscribes to the device flow, so the name line recomposes
                // whenever the device changes.
                val client = mainViewModel?.device?.collectAsState()?.value
                // The netInfo name wins, then the admin value plus the suffix, and then an empty
                // string; for example, a null name with admin "a" shows "a的Nas".
                Text(
                    text = client?.netInfo?.name ?: client?.netInfo?.admin?.let { "$it" + "的Nas" }
                    ?: "",
                    color = secondTextColor,
                    fontSize = 9.sp,
                )
            }
        }
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .click {
                        onPopClick()
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The name is empty when the view model or the current space is null.
                Text(
                    text = mainViewModel?.currentSpace?.collectAsState()?.value?.name ?: "",
                    modifier = Modifier.padding(start = 17.dp),
                    color = mainTextColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // The angle animates between 0 and 180 degrees each time popFlag flips, which
                // turns the arrow upside down while the flag is set.
                val rotate: Float by animateFloatAsState(targetValue = if (popFlag) 180f else 0f)
                ResImage(
                    resId = R.drawable.ic_small_arrow_down,
                    modifier = Modifier
                        .padding(start = 3.dp)
                        .rotate(rotate)
                        .size(14.dp)
                )
            }
            ResImage(
                resId = R.drawable.ic_add, modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .aspectRatio(1f)
                    .click {
                        // Each result entry's value is read as granted or not, and the result is
                        // null when act is null.
                        val permissionsResult = act?.requestPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                        // 若不在权限请求范围内，则不是拒绝
                        val denied = permissionsResult != null && permissionsResult.isNotEmpty()
                                && permissionsResult.any { !it.value }

                        // A null or empty result counts as not denied, so the picker still opens;
                        // a single false entry, such as storage mapped to false, takes the else
                        // branch.
                        if (!denied) {
                            navController.navigateTo(
                                ApplicationScreen.PAGE_PICK_MEDIA_LIST.info,
                                mapOf("action" to 0, "source" to 0)
                            )
                        } else {
                            // The dialog's return value decides the next step, and only true leads
                            // to app settings. Reaching this branch requires a non-null result,
                            // which in turn requires a non-null act, so act is non-null here.
                            if (permissionDialog?.display(
                                    content = 3,
                                    cancelTouchOut = true
                                ) == true
                            ) {
                                act.launchAppPermissionSetting()
                            }
                        }
                    }
                    .padding(16.dp),
                tint = mainColor
            )
    }
}
