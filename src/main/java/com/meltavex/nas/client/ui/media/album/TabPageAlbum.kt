/*
 * Renders the album tab. A helper obtains the main and album view models, reusing an instance
 * already recorded in BaseViewModel.record when its back stack entry still exists. The main
 * model's current space and sync state are fed into the album model. The album model's flows drive
 * the top bar subtitle, the choice between failure text, a loading spinner and the album list, and
 * whether a space selector overlay is shown. Picking a space goes to the main model, while the top
 * bar and the overlay both toggle the album model's pop flag.
 */
package com.meltavex.nas.client.ui.media.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.navigation.NavController
import com.google.accompanist.insets.LocalWindowInsets
import com.google.accompanist.insets.rememberInsetsPaddingValues
import com.meltavex.app_ui_base.theme.MainTheme
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.ui.media.MediaScreenTopBar
import com.meltavex.nas.client.ui.media.SpaceSelectorPop
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.RemoteAlbumListViewModel
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateProgress
import com.telvevel.base.ui.widget.Loading
import com.telvevel.client.base.domain.model.UserSpace

@Composable
fun PreviewAlbum() {
    MainTheme {
        TabPageAlbumPage()
    }
}

/**
 * Reuses the view model of the back stack entry recorded for its class, or creates one
 * in the current owner and records the current route for it.
 */
@Composable
private inline fun <reified T : ViewModel> recordedViewModel(navController: NavController?): T? {
    // Without a controller no model is created, so the page renders with null models.
    if (navController == null) {
        return null
    }
    val record = BaseViewModel.record[T::class.java.name]
    // Without a current route there is nothing to record a new model against, so null is returned
    // before any model is created.
    val route = navController.currentBackStackEntry?.destination?.route ?: return null
    // getBackStackEntry throws when the recorded route is no longer on the back stack; runCatching
    // turns that into null, so a fresh model is created below instead.
    val navBackStackEntry = runCatching {
        record?.screen?.let { navController.getBackStackEntry(it) }
    }.getOrNull()
    if (navBackStackEntry != null) {
        // A recorded entry whose lifecycle is DESTROYED yields null rather than a new model, and
        // the stale record is left in place.
        if (navBackStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) {
            return null
        }
        return runCatching { hiltViewModel<T>(navBackStackEntry) }.getOrNull()
    }
    // hiltViewModel() scopes the model to the current view model store owner; any failure becomes
    // null and nothing is recorded.
    val viewModel = runCatching { hiltViewModel<T>() }.getOrNull() ?: return null
    // The record is keyed by class name, so a later call from another screen finds this route and
    // reuses this same instance instead of creating its own.
    BaseViewModel.record[T::class.java.name] = BaseViewModel.Companion.RecordInfo(
        screen = route,
        instanceHash = viewModel.hashCode()
    )
    return viewModel
}

@Composable
fun TabPageAlbumPage() {
    val mainViewModel = recordedViewModel<MainViewModel>(getNavController())
    val albumViewModel = recordedViewModel<RemoteAlbumListViewModel>(getNavController())
    // Both binds run on every recomposition with the main model's current values.
    albumViewModel?.bindSpace(mainViewModel?.currentSpace)
    albumViewModel?.bindSyncState(mainViewModel?.syncState)

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .composed {
                    // composed lets the inset padding read composition locals; only the top edge
                    // is padded, which keeps content below the status bar.
                    padding(
                        rememberInsetsPaddingValues(
                            insets = LocalWindowInsets.current.statusBars,
                            applyTop = true,
                        )
                    )
                }
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top
        ) {
            val spacePopFlag = albumViewModel?.spacePopFlag?.collectAsState()?.value ?: false
            val currentSpace = albumViewModel?.currentSpace?.collectAsState()?.value?.name
            MediaScreenTopBar(
                title = "相册",
                subTitle = currentSpace,
                hasAddButton = false,
                true,
                popFlag = spacePopFlag,
                onPopClick = {
                    albumViewModel?.togglePopFlag()
                })
            // weight(1f) gives whichever state view is shown all height left under the top bar.
            val modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
            // A null state, as when the album model is missing, falls to the else branch and shows
            // the list.
            val fetchState = albumViewModel?.fetchState?.collectAsState()?.value
            when (fetchState) {
                is StateFailed -> {
                    Box(modifier = modifier) {
                        Text(
                            text = "获取相册失败",
                            modifier = Modifier.align(Alignment.Center),
                            color = mainTextColor,
                            fontSize = 16.sp,
                        )
                    }
                }
                is StateProgress -> {
                    Box(modifier = modifier) {
                        Loading(
                            Modifier
                                .align(Alignment.Center)
                                .size(100.dp), color = Color.Transparent,
                            secondColor = Color.Black.copy(alpha = 0.2f)
                        )
                    }
                }
                else -> {
                    AlbumList(
                        modifier = modifier
                    )
                }
            }
        }
        // Placed after the Column inside the Box, so the selector draws on top of the page
        // content.
        val spacePopFlag = albumViewModel?.spacePopFlag?.collectAsState()?.value ?: false
        val currentSpace = albumViewModel?.currentSpace?.collectAsState()?.value
        SpaceSelectorPop(
            visible = spacePopFlag,
            current = currentSpace,
            onPopClick = {
                albumViewModel?.togglePopFlag()
            },
            onItemClick = { it: UserSpace ->
                mainViewModel?.changeMediaSpace(it)
            },
        )
    }
}
