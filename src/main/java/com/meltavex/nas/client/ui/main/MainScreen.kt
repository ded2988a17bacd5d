/*
 * Shows the main screen once a device is known: it resolves a MainViewModel, and when that model's
 * device flow emits a non-null device it requests storage permissions and then either scans local
 * files or may open the app's permission settings. The shared BaseViewModel.record map, keyed by
 * class name, stores the route and hash code of the first instance created. Later compositions use
 * that map to get the ViewModel scoped to the recorded back-stack entry. With a device, the
 * HomeViewModel is resolved the same way, and its page state picks the tab content shown above the
 * NavigationBar.
 */
package com.meltavex.nas.client.ui.main

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import com.meltavex.app_ui_base.dialog.PermissionDialog
import com.meltavex.app_ui_base.theme.backgroundColor
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.viewmodel.HomeViewModel
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.util.permission.launchAppPermissionSetting
import com.telvevel.base.util.permission.requestPermissions
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient

@Composable
fun MainScreen() {
    val activity = LocalContext.current as? Activity
    val navController = getNavController()
    // Evaluates to null when there is no nav controller, no current route, or the recorded entry
    // is destroyed; otherwise it returns the instance scoped to the recorded entry, or a fresh one
    // for the current owner.
    val mainViewModel: MainViewModel? = navController?.let { controller ->
        val className = MainViewModel::class.java.name
        val recordInfo = BaseViewModel.record[className]
        val currentRoute = controller.currentBackStackEntry?.destination?.route

        if (currentRoute != null) {
            var backStackEntry: NavBackStackEntry? = null
            if (recordInfo != null) {
                // getBackStackEntry throws when the route is no longer on the back stack;
                // runCatching turns that into null, which sends the lookup into the new-instance
                // branch below.
                backStackEntry = runCatching {
                    controller.getBackStackEntry(recordInfo.screen)
                }.getOrNull()
            }
            if (recordInfo == null || backStackEntry == null) {
                // 新实例
                runCatching {
                    hiltViewModel<MainViewModel>()
                }.getOrNull()?.also {
                    // Overwrites any older record, so the next lookup, even from another
                    // destination, resolves the back-stack entry for this route.
                    BaseViewModel.record[className] = BaseViewModel.Companion.RecordInfo(currentRoute, it.hashCode())
                }
            } else {
                // A destroyed entry gives no ViewModel, so the device stays null and the
                // placeholder text is shown.
                if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) {
                    // 已经销毁的实例
                    null
                } else {
                    runCatching {
                        hiltViewModel<MainViewModel>(backStackEntry)
                    }.getOrNull()
                }
            }
        } else {
            null
        }
    }
    val dialog = activity?.getDialogs()?.allDialogs?.firstOrNull { it is PermissionDialog } as? PermissionDialog
    // The initial null means the first frame always shows the placeholder until the flow emits.
    val device: NasDeviceInfoInClient? = mainViewModel?.device?.collectAsState(initial = null)?.value
    if (device != null) {
        // Keyed on Unit, the effect runs once while this branch stays in composition; if the
        // device turns null and then non-null again, it leaves and restarts.
        LaunchedEffect(Unit) {
            // Every requested permission must be granted. On Q and above, READ_EXTERNAL_STORAGE
            // granted but ACCESS_MEDIA_LOCATION denied gives false, and a null activity or null
            // result also counts as not granted.
            val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activity?.requestPermissions(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.ACCESS_MEDIA_LOCATION,
                )
            } else {
                activity?.requestPermissions(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                )
            }?.all { it.value } ?: false
            if (granted) {
                // 扫描所有本地文件
                mainViewModel?.scanAndSyncFiles()
            } else {
                // Reads the setting's current value once, without collecting it, so later changes
                // do not rerun this check.
                val backupRule = mainViewModel?.setting?.value?.autoBackupRule
                if (backupRule == 1) {
                    // A missing dialog yields false, so settings are launched only when display
                    // actually reports true.
                    val showed = dialog?.display(3) ?: false
                    if (showed) {
                        activity?.launchAppPermissionSetting()
                    }
                }
            }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor),
        verticalArrangement = Arrangement.Top
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            if (device == null) {
                Text(
                    text = "设备为空",
                    fontSize = 14.sp,
                    color = Color(color = 0xFF6D6D6D),
                    textAlign = TextAlign.Center,
                )
            } else {
                // Only reached once a device exists; uses the same record-based lookup as
                // MainViewModel, under HomeViewModel's own class name.
                val homeViewModel = navController?.let { controller ->
                    val className = HomeViewModel::class.java.name
                    val recordInfo = BaseViewModel.record[className]
                    val currentRoute = controller.currentBackStackEntry?.destination?.route

                    if (currentRoute != null) {
                        var backStackEntry: NavBackStackEntry? = null
                        if (recordInfo != null) {
                            backStackEntry = runCatching {
                                controller.getBackStackEntry(recordInfo.screen)
                            }.getOrNull()
                        }
                        if (recordInfo == null || backStackEntry == null) {
                            // 新实例
                            runCatching {
                                hiltViewModel<HomeViewModel>()
                            }.getOrNull()?.also {
                                BaseViewModel.record[className] = BaseViewModel.Companion.RecordInfo(currentRoute, it.hashCode())
                            }
                        } else {
                            if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) {
                                // 已经销毁的实例
                                null
                            } else {
                                runCatching {
                                    hiltViewModel<HomeViewModel>(backStackEntry)
                                }.getOrNull()
                            }
                        }
                    } else {
                        null
                    }
                }
                // Defaults to MainTabHome.INSTANCE when the HomeViewModel could not be resolved.
                val tabState = homeViewModel?.page?.collectAsState()?.value ?: MainTabHome.INSTANCE
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                    ) {
                        // Only the photo and mine states render a page here; the home state and
                        // any other state leave the box empty.
                        when (tabState) {
                            is MainTabPhoto -> {
                                TabPagePhoto()
                            }
                            is MainTabMine -> {
                                TabPageMine()
                            }
                            else -> {
                            }
                        }
                    }
                    // Placed after the weighted box, so the bar keeps its own height and the tab
                    // page takes the remaining space.
                    NavigationBar()
                }
            }
        }
    }
}
