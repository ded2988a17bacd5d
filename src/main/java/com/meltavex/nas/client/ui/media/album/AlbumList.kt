/*
 * Builds the album screen: AlbumList reads the album flow from a view model and splits albums into
 * those with a non-empty subType and those with an empty one. It lays them out in a lazy column as
 * one default-album item, a heading, then rows of normal albums. recordedViewModel finds the view
 * model through BaseViewModel.record, which is shared state keyed by the view model's class name.
 * A later call reuses the view model owned by the back stack entry of the recorded route, and
 * newRecordedViewModel writes that record when it creates a new one.
 */
package com.meltavex.nas.client.ui.media.album

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.viewmodel.RemoteAlbumListViewModel

@Composable
fun AlbumList(modifier: Modifier) {
    val navController = getNavController()

    val vm: RemoteAlbumListViewModel? = recordedViewModel()
    val context = LocalContext.current
    // When no view model is available, the list is empty and the click callbacks do nothing.
    val albums = vm?.album?.collectAsState()?.value ?: emptyList()
    val defaultAlbums = albums.filter { it.subType.isNotEmpty() }
    val normalAlbums = albums.filter { it.subType.isEmpty() }
    // For example, 3 normal albums give 4/2 = 2 plus 0 for 4%2, so 2 rows; 4 give 5/2 = 2 plus 1
    // for 5%2, so 3 rows.
    val rowCount = (normalAlbums.size + 1) / 2 + if ((normalAlbums.size + 1) % 2 > 0) 1 else 0
    LazyColumn(modifier) {
        // Indices 0 and 1 are the fixed items, so row indices are offset by 2.
        items(2 + rowCount) {
            when (it) {
                0 -> DefaultAlbumItem(defaultAlbums) { album ->
                    vm?.openAlbum(navController, album)
                }
                1 -> Text(
                    text = "我的相册",
                    modifier = Modifier
                        .padding(start = 20.dp)
                        .padding(vertical = 15.dp),
                    color = secondTextColor,
                    fontSize = 13.sp
                )
                else -> AlbumRowItem(
                    it - 2,
                    normalAlbums,
                    {
                        vm?.addAlbum(context)
                    }, {
                        vm?.openAlbum(navController, it)
                    }
                )
            }
        }
    }
}

/**
 * Returns the view model scoped to the screen it was first recorded for, or creates
 * a new one in the current owner and records it for the current route.
 */
@Composable
private inline fun <reified VM : ViewModel> recordedViewModel(): VM? {
    val navController = getNavController() ?: return null
    val vmName = VM::class.java.name
    val record = BaseViewModel.record[vmName]
    val route = navController.currentBackStackEntry?.destination?.route ?: return null
    // With no record yet, a view model is created in the current owner and recorded against the
    // current route.
    if (record == null) return newRecordedViewModel(vmName, route)
    val backStackEntry = try {
        // getBackStackEntry throws when the recorded route is not on the back stack; the catch
        // turns that into null so a new view model is recorded.
        navController.getBackStackEntry(record.screen)
    } catch (e: Exception) {
        null
    }
    if (backStackEntry == null) return newRecordedViewModel(vmName, route)
    // A recorded entry that is already destroyed yields no view model instead of a new one.
    if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) return null
    // Passing the entry as owner returns the view model scoped to that screen.
    return runCatching { hiltViewModel<VM>(backStackEntry) }.getOrNull()
}

@Composable
private inline fun <reified VM : ViewModel> newRecordedViewModel(vmName: String, route: String): VM? {
    val vm = runCatching { hiltViewModel<VM>() }.getOrNull() ?: return null
    BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, vm.hashCode())
    return vm
}
