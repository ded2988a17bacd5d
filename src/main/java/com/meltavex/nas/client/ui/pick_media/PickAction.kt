/*
 * Turns a pick action code and a source selector into a suspend callback, and builds the view
 * models that callback needs while composing. getPickAction picks the handler. pickViewModel
 * supplies each view model, scoped to the back stack entry recorded in BaseViewModel.record for
 * that class when that entry still exists. The handler therefore shares view model state with the
 * screen that first created it.
 */
package com.meltavex.nas.client.ui.pick_media

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.navigation.NavController
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.viewmodel.BasePickViewModel
import com.meltavex.nas.client.viewmodel.MemberViewModel
import com.meltavex.nas.client.viewmodel.PickLocalViewModel
import com.meltavex.nas.client.viewmodel.PickMediaViewModel
import com.meltavex.nas.client.viewmodel.RemoteAlbumListViewModel
import com.meltavex.nas.client.viewmodel.RemoteAlbumViewModel

@Composable
fun getPickAction(action: Int?, select: Int?): suspend () -> Unit {
    val context = LocalContext.current
    val navController = getNavController()
    return when (action) {
        0 -> {
            val pickLocalViewModel =
                pickViewModel<PickLocalViewModel>(navController = getNavController())
            ToFolderSelectedScreen(
                context,
                pickLocalViewModel,
                navController,
                ApplicationScreen.PAGE_MAIN.info.path
            )::invoke
        }

        1 -> {
            val basePickViewModel: BasePickViewModel<*>? = if (select == 0) {
                pickViewModel<PickLocalViewModel>(navController = getNavController())
            } else {
                pickViewModel<PickMediaViewModel>(navController = getNavController())
            }
            UploadAvatarFunc(
                context,
                basePickViewModel,
                pickViewModel<MemberViewModel>(navController = getNavController()),
                navController
            )::invoke
        }

        2 -> {
            if (select == 0) {
                val pickLocalViewModel =
                    pickViewModel<PickLocalViewModel>(navController = getNavController())
                ToFolderSelectedScreen(
                    context,
                    pickLocalViewModel,
                    navController,
                    ApplicationScreen.PAGE_ALBUM_MEDIA_MAIN.info.path
                )::invoke
            } else {
                val pickMediaViewModel =
                    pickViewModel<PickMediaViewModel>(navController = getNavController())
                val remoteAlbumViewModel =
                    pickViewModel<RemoteAlbumViewModel>(navController = getNavController())
                val remoteAlbumListViewModel =
                    pickViewModel<RemoteAlbumListViewModel>(navController = getNavController())
                AddRemoteFileToAlbumFunc(
                    context,
                    remoteAlbumViewModel,
                    remoteAlbumListViewModel,
                    pickMediaViewModel,
                    navController
                )::invoke
            }
        }

        else -> {
            {}
        }
    }
}

@Composable
private inline fun <reified T : ViewModel> pickViewModel(
    navController: NavController?
): T? {
    // Without a controller there is no owner to scope to, so callers receive null and must handle
    // it.
    if (navController == null) return null

    val clazzName = (T::class.java.name)
    val recordInfo = BaseViewModel.record[clazzName]
    // The current route is read first because a newly created view model is recorded against it;
    // if there is no route, nothing is created.
    val parentEntry = navController.currentBackStackEntry?.destination?.route ?: return null

    val backStackEntry = if (recordInfo != null) {
        // 有效Destination
        try {
            // getBackStackEntry throws when the recorded route is no longer on the back stack, and
            // the catch sends that case to the creation branch below.
            navController.getBackStackEntry(recordInfo.screen)
        } catch (e: Exception) {
            null
        }
    } else null

    return if (backStackEntry != null) {
        // An entry that is found but destroyed yields null rather than a fresh instance.
        if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) return null
        kotlin.runCatching {
            // Scoping to the recorded entry returns the instance that screen already holds, so
            // state set there is visible here.
            hiltViewModel<T>(backStackEntry)
        }.getOrNull()
    } else {
        // No usable recorded entry: create in the current owner and remember the route
        kotlin.runCatching {
            // Creation failures become null, and only a successful creation overwrites the record
            // with the current route and the instance hash.
            hiltViewModel<T>()
        }.getOrNull()?.apply {
            BaseViewModel.record[clazzName] =
                BaseViewModel.Companion.RecordInfo(parentEntry, this.hashCode())
        }
    }
}
