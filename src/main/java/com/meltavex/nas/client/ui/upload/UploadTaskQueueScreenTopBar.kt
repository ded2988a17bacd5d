/*
 * Draws the upload queue's top bar: a back button, a centred title with the number of files still
 * pending, and a retry button. MainViewModel is found through the nav back stack.
 * BaseViewModel.record maps a class name to a recorded screen route, and the view model is fetched
 * from that route's back stack entry. When nothing is recorded, or the entry can't be fetched, it
 * falls back to the current LocalViewModelStoreOwner and records the current route. Sync and error
 * states are collected, so the bar recomposes when they change.
 */
package com.meltavex.nas.client.ui.upload

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavController
import com.meltavex.app_ui_base.theme.blue500
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.widget.CommonBackButton
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.telvevel.base.model.StateComplete
import com.telvevel.base.model.StateProgress
import com.telvevel.base.ui.widget.CommonButton

/**
 * 顶部栏
 */
@Composable
fun TopBar() {
    // This is null when the context is not an Activity, and then the back button does nothing.
    val activity = LocalContext.current as? Activity
    val navController = getNavController()
    // This is null when there is no nav controller or no current route, or when the lookup fails,
    // and every later use allows for that.
    val mainViewModel = findMainViewModel<MainViewModel>(navController)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(TOP_BAR_HEIGHT)
    ) {
        CommonBackButton(
            modifier = Modifier
                .align(Alignment.CenterStart),
            onBackPressed = { activity?.onBackPressed() }
        )

        // Both values are null when no view model was found, which hides the count and the retry
        // button.
        val syncState = mainViewModel?.syncState?.collectAsState()?.value
        val errorTaskState = mainViewModel?.syncFileUseCase?.errorTaskState?.collectAsState()?.value

        Text(
            modifier = Modifier.align(Alignment.Center),
            text = "上传队列" + if (syncState is StateProgress) "(${syncState.total - syncState.complete})" else "",
            color = mainTextColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.W900
        )

        // 当同步完成时显示重试按钮
        if (syncState is StateComplete && errorTaskState != null && errorTaskState.isNotEmpty()) {
            CommonButton(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(start = 20.dp)
                    .height(TOP_BAR_HEIGHT),
                backgroundColor = Color.Transparent,
                text = "重试",
                textModifier = Modifier.padding(horizontal = 16.dp),
                textColor = blue500,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                onClick = { mainViewModel?.retrySync() }
            )
        }
    }
}

/**
 * 查找 MainViewModel
 */
@Suppress("unused")
@Composable
private inline fun <reified VM : BaseViewModel> findMainViewModel(navController: NavController?): VM? {
    if (navController == null)
        return null
    val className = VM::class.java.name
    // This is null until ownerViewModel has stored an entry for this class name.
    val info = BaseViewModel.record[className]

    // 获取当前路由
    val currentRoute = navController.currentBackStackEntry?.destination?.route
    // Without a current route nothing can be looked up or recorded, so the search stops here.
    if (currentRoute == null) {
        return null
    }
    if (info == null) {
        // 如果没有找到，从 LocalViewModelStoreOwner 获取当前页面的 ViewModel
        return ownerViewModel(className, currentRoute)
    }
    // The recorded route may no longer be on the back stack, and in that case the lookup throws.
    val entry = try {
        navController.getBackStackEntry(info.screen)
    } catch (e: Exception) {
        // 如果无法获取，从 LocalViewModelStoreOwner 获取当前页面的 ViewModel
        return ownerViewModel(className, currentRoute)
    }
    // A destroyed entry is not used to supply a view model.
    if (entry.maxLifecycle == Lifecycle.State.DESTROYED) {
        return null
    }
    // A failure while getting the Hilt view model gives null instead of propagating.
    return runCatching {
        hiltViewModel<VM>(entry)
    }.getOrNull()
}

/**
 * 查找当前页面所在的的 ViewModel
 */
@Composable
private inline fun <reified VM : BaseViewModel> ownerViewModel(className: String, route: String): VM? {
    val vm = runCatching {
        // A missing owner throws inside runCatching, so it ends as a null result.
        val viewModelStoreOwner = LocalViewModelStoreOwner.current
        (if (viewModelStoreOwner == null) {
            throw IllegalStateException(
                "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
            )
        } else {
            viewModelStoreOwner
        }).let {
            hiltViewModel<VM>(it)
        }
    }.getOrNull()
    if (vm == null) {
        return null
    }
    // Stores the route the view model was found on, along with its hash code, so later lookups go
    // through that route's back stack entry.
    BaseViewModel.record[className] = BaseViewModel.Companion.RecordInfo(route, vm.hashCode())
    return vm
}
