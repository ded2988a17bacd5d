package com.meltavex.nas.client.ui.album

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel

import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.viewmodel.RemoteAlbumViewModel

/**
 * Composable lambdas used by the album screen and its preview.
 */
object AlbumScreenComposables {
    val previewContent: @Composable BoxScope.() -> Unit = {
        AlbumScreen()
    }

    val albumMediaListContent: @Composable () -> Unit = {
        AlbumMediaList()
    }

    /**
     * Album taps are ignored when no view model could be found.
     */
    val locationAlbumContent: @Composable () -> Unit = {
        val remoteRef = getViewModelRef<RemoteAlbumViewModel>()
        val navController = getNavController()

        LocationAlbumList(openSubType = { album ->
            remoteRef?.openSubType(navController, album)
        })
    }
}

/**
 * Returns the view model recorded for the current screen, creating and recording it when no
 * usable back stack entry is known. Returns null when there is no route or creation fails.
 */
@Composable
private inline fun <reified VM : ViewModel> getViewModelRef(): VM? {
    val navController = getNavController() ?: return null
    val vmName = VM::class.java.name
    val info = BaseViewModel.record[vmName]
    val route = navController.currentBackStackEntry?.destination?.route ?: return null
    if (info == null) {
        return createAndRecord<VM>(vmName, route)
    }
    val backStackEntry = try {
        navController.getBackStackEntry(info.screen)
    } catch (e: Exception) {
        // getBackStackEntry throws when the recorded route is no longer on the back stack, so a
        // fresh view model is recorded under the current route.
        return createAndRecord<VM>(vmName, route)
    }
    // A destroyed entry is no longer usable as a view model owner, so this returns null instead of
    // creating a new one.
    if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) {
        return null
    }
    return runCatching { hiltViewModel<VM>(backStackEntry) }.getOrNull()
}

@Composable
private inline fun <reified VM : ViewModel> createAndRecord(vmName: String, route: String): VM? {
    val viewModel = runCatching { hiltViewModel<VM>() }.getOrNull() ?: return null
    // Replaces any earlier record for this class, so each view model type keeps only its latest
    // screen.
    BaseViewModel.record.put(vmName, BaseViewModel.Companion.RecordInfo(route, viewModel.hashCode()))
    return viewModel
}
