package com.meltavex.nas.client.ui.album

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import com.google.accompanist.insets.statusBarsPadding

import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.ui.widget.photo.PickPhotoBottomBar
import com.meltavex.nas.client.viewmodel.RemoteAlbumListViewModel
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

        LocationAlbumList(onItemClick = { album ->
            remoteRef?.openSubType(navController, album)
        })
    }
}

/**
 * 相册页: the album opened from the album list, or the sub album opened on the location page,
 * whose menu (rename, delete, add photos) opens from the top bar's add button.
 */
@Composable
fun AlbumScreen() {
    val activity = LocalContext.current as? Activity
    val navController = getNavController()
    val listVM = getViewModelRef<RemoteAlbumListViewModel>()
    val albumVM = getViewModelRef<RemoteAlbumViewModel>()
    val album = listVM?.currentAlbum?.collectAsState()?.value
    // A sub album opened by openSubType (which sets the title) is already set on the shared view
    // model; otherwise the album view model follows the one chosen in the list, renamed included.
    LaunchedEffect(album) {
        if (albumVM?.detailAlbumTitle?.value == null) albumVM?.init(album)
    }
    val shown = albumVM?.album?.collectAsState()?.value
    val title = albumVM?.detailAlbumTitle?.collectAsState()?.value ?: shown?.name
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        // Default albums (a sub type such as video or location) have no menu.
        AlbumTopBar(title = title, hasAddButton = shown != null && shown.subType.isNullOrEmpty()) {
            albumVM?.onMenuClick(activity, listVM, navController)
        }
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            AlbumScreenComposables.albumMediaListContent()
        }
        // Picked photos leave the album only; they stay on the NAS, so there is nothing to move.
        PickPhotoBottomBar(albumVM?.pickState, onDeleteClick = {
            albumVM?.deleteRemoteFile(activity, albumVM.pickFileState.value.toList())
        })
    }
}

/**
 * 地点相册: the location album chosen in the album list, shown as its sub albums.
 */
@Composable
fun AlbumByLocationScreen() {
    val listVM = getViewModelRef<RemoteAlbumListViewModel>()
    val albumVM = getViewModelRef<RemoteAlbumViewModel>()
    val album = listVM?.currentAlbum?.collectAsState()?.value
    LaunchedEffect(album) { albumVM?.init(album) }
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        AlbumTopBar(title = album?.name) {}
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            AlbumScreenComposables.locationAlbumContent()
        }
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
