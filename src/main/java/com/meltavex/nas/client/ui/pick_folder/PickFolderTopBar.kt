/*
 * Builds the folder picker's top bar, with a back or close button on the left, a centered title
 * and subtitle, and a completion text button on the right. TopBar and PickFolderTopBarTitle both
 * get NetFileViewModel through recordedViewModel. That helper keys BaseViewModel.record by class
 * name, so both lookups return the instance held by the recorded back stack entry rather than one
 * scoped to the current entry. The left button and the subtitle both read canBack, currentDir and
 * currentSpace from that view model. When no view model is found, the bar shows the close button
 * and empty text.
 */
package com.meltavex.nas.client.ui.pick_folder

import android.app.Activity
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import com.google.accompanist.insets.statusBarsPadding
import com.meltavex.app_ui_base.theme.blue500
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.widget.CommonBackButton
import com.meltavex.app_ui_base.ui.widget.CommonCloseButton
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.NetFileViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.TextButton
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import kotlinx.coroutines.CoroutineScope

/**
 * Returns the view model recorded for the current navigation route, reusing the one bound to the
 * recorded back stack entry when it is still alive, or null when none can be obtained.
 */
@Composable
private inline fun <reified VM : ViewModel> recordedViewModel(): VM? {
    // Without a nav controller or a current route there is nothing to scope a view model to, so
    // the lookup yields null.
    val navController = getNavController() ?: return null
    val vmName = VM::class.java.name
    val info = BaseViewModel.record[vmName]
    val route = navController.currentBackStackEntry?.destination?.route ?: return null
    if (info == null) {
        return createRecordedViewModel<VM>(vmName, route)
    }
    // getBackStackEntry throws when the recorded route is no longer on the back stack; that case
    // is handled like a missing record, creating and recording a view model for the current route.
    val backStackEntry = try {
        navController.getBackStackEntry(info.screen)
    } catch (e: Exception) {
        return createRecordedViewModel<VM>(vmName, route)
    }
    // An entry capped at DESTROYED is being removed, so null is returned instead of asking it for
    // a view model.
    if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) {
        return null
    }
    // Any failure inside hiltViewModel becomes null rather than propagating.
    return runCatching { hiltViewModel<VM>(backStackEntry) }.getOrNull()
}

@Composable
private inline fun <reified VM : ViewModel> createRecordedViewModel(vmName: String, route: String): VM? {
    val viewModel = runCatching { hiltViewModel<VM>() }.getOrNull() ?: return null
    // Overwrites any earlier record under the same class name, so later lookups resolve to this
    // route until it leaves the back stack.
    BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, viewModel.hashCode())
    return viewModel
}

@Composable
private fun BoxScope.PickFolderTopBarTitle(title: String?, enableSwitchSpace: Boolean) {
    val netFileVM = recordedViewModel<NetFileViewModel>()
    val mainVM = recordedViewModel<MainViewModel>()
    // If mainVM is null, setting is null and shared space counts as disabled, which also disables
    // the title click.
    val setting = mainVM?.setting?.collectAsState()?.value
    val shareSpaceEnable = setting?.shareSpaceEnable == true
    val file = netFileVM?.client?.currentDir?.collectAsState()?.value
    Column(
        Modifier
            .align(Alignment.Center)
            .click(enabled = shareSpaceEnable) {
                netFileVM?.togglePopFlag()
            },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            title ?: "",
            color = mainTextColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        // The subtitle cases are checked in order. At the root (canBack false) with both shared
        // space and switching enabled, it shows the space name and an arrow. Otherwise, if the
        // current directory has no name, it shows the space name. Otherwise it shows the directory
        // name. For example, inside a folder named "docs", canBack is true, so the third case
        // shows "docs".
        if (shareSpaceEnable && netFileVM?.canBack() == false && enableSwitchSpace) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // netFileVM is known non-null here, because canBack() == false is only true when
                // the receiver is non-null.
                val space = netFileVM.currentSpace.collectAsState().value
                val spacePopFlag = netFileVM.spacePopFlag.collectAsState().value ?: false
                // The arrow animates between 0 and 180 degrees as the popup flag changes; a null
                // flag counts as closed.
                val rotation by animateFloatAsState(targetValue = if (spacePopFlag) 180f else 0f)
                // A missing or empty space name falls back to the fixed default label.
                Text(
                    space?.name?.takeIf { it.isNotEmpty() } ?: "个人空间",
                    Modifier.padding(start = 5.dp),
                    mainTextColor,
                    fontSize = 9.sp
                )
                ResImage(
                    Modifier
                        .padding(start = 3.dp)
                        .rotate(rotation)
                        .size(14.dp),
                    R.drawable.ic_small_arrow_down
                )
            }
        } else if (file?.name.isNullOrEmpty()) {
            val space = netFileVM?.currentSpace?.collectAsState()?.value
            Text(
                space?.name ?: "",
                Modifier.padding(start = 5.dp),
                mainTextColor,
                fontSize = 9.sp
            )
        } else {
            Text(
                file?.name?.takeIf { it.isNotEmpty() } ?: "",
                Modifier.padding(start = 5.dp),
                mainTextColor,
                fontSize = 9.sp
            )
        }

    }
}

@Composable
fun TopBar(
    title: String? = "",
    enableSwitchSpace: Boolean = false,
    onCompleteClick: suspend CoroutineScope.() -> Unit,
) {
    val activity = LocalContext.current as? Activity
    val navController = getNavController()
    val netFileVM = recordedViewModel<NetFileViewModel>()
    val currentDir = netFileVM?.client?.currentDir?.collectAsState()?.value
    // A null view model counts as unable to go back, so the close button is shown.
    val canBack = netFileVM?.canBack() == true
    Box(
        Modifier
            .statusBarsPadding()
            .fillMaxWidth()
            .height(50.dp)
    ) {
        // Back moves up inside the remote directory tree; the screen is left only when already at
        // the root.
        if (canBack) {
            CommonBackButton {
                netFileVM?.back()
            }
        } else {
            CommonCloseButton {
                navController?.popBackStack()
            }
        }
        // The elvis turns a null title into "", so the child never receives null.
        PickFolderTopBarTitle(title ?: "", enableSwitchSpace)
        // onCompleteClick is passed through unchanged; the bar adds no behavior around completion.
        TextButton(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(horizontal = 16.dp)
                .fillMaxHeight(),
            onClick = onCompleteClick,
            text = "完成",
            textColor = blue500,
            fontSize = 16.sp
        )


    }
}
