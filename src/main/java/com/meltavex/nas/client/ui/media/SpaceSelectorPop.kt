/*
 * Shows the SpaceSelector popup below the app's top bar, and pushes it down further while a sync
 * is in progress. It tries to share the MainViewModel tied to the back stack entry recorded in
 * BaseViewModel.record, so that it can read that model's sync state. When there is no nav
 * controller, as in previews, it falls back to the preview parameters. Selections and dismiss
 * clicks go to the caller's callbacks.
 */
package com.meltavex.nas.client.ui.media

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.google.accompanist.insets.statusBarsPadding
import com.meltavex.app_ui_base.ui.widget.SYNC_BAR_HEIGHT
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.app_ui_base.widget.CommonPreView
import com.meltavex.nas.client.ui.widget.SpaceSelector
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.telvevel.base.model.State
import com.telvevel.base.model.StateProgress
import com.telvevel.client.base.domain.model.UserSpace

@Composable
@Preview(showSystemUi = true, showBackground = true)
fun PreviewSpaceSelector() {
    CommonPreView(true) {
        // The positional lambdas fill onPopClick and then onItemClick.
        SpaceSelectorPop(
            visible = true,
            current = null,
            {},
            {}
        )
    }
}

@Composable
fun SpaceSelectorPop(
    visible: Boolean,
    current: UserSpace?,
    onPopClick: () -> Unit = {},
    onItemClick: (UserSpace) -> Unit = {},
    previewSyncState: State? = null,
    previewSpaceList: List<UserSpace>? = null
) {
    // Reuse the view model of the recorded screen while it is alive, else create one and record it
    val vm = getNavController()?.let { navController ->
        val vmName = MainViewModel::class.java.name
        val model = BaseViewModel.record[vmName]
        // With no current route the whole block yields null, so the sync state comes from
        // previewSyncState.
        val route = navController.currentBackStackEntry?.destination?.route ?: return@let null
        val entry = model?.let {
            try {
                // A route that is no longer on the back stack throws here; it is treated as
                // absent, so a new model gets created.
                navController.getBackStackEntry(it.screen)
            } catch (e: Exception) {
                null
            }
        }
        when {
            // Records the current route and the model's hash so that later calls can find this
            // entry.
            entry == null -> runCatching { hiltViewModel<MainViewModel>() }.getOrNull()?.also {
                BaseViewModel.record[vmName] =
                    BaseViewModel.Companion.RecordInfo(
                        route, it.hashCode()
                    )
            }
            // A destroyed entry gives no model, and the preview sync state is used instead.
            entry.maxLifecycle == Lifecycle.State.DESTROYED -> null
            else -> runCatching { hiltViewModel<MainViewModel>(entry) }.getOrNull()
        }
    }
    val syncState = vm?.syncState?.collectAsState()?.value ?: previewSyncState
    // During a sync, the top padding is the sync bar height plus the top bar height; otherwise it
    // is only the top bar height.
    val headerPadding = if (syncState is StateProgress) {
        SYNC_BAR_HEIGHT + TOP_BAR_HEIGHT
    } else {
        TOP_BAR_HEIGHT
    }

    SpaceSelector(
        modifier = Modifier
            .statusBarsPadding()
            .padding(top = headerPadding)
            .fillMaxSize(), visible, current, { onItemClick(it) }, { onPopClick() }, previewSpaceList
    )
}
