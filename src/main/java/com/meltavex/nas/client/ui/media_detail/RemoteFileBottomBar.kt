/*
 * Draws a row of equal-width actions for the file open in a remote media detail page and runs the
 * chosen action against shared view models. RemoteFileBottomBar repeats RemoteFileItem once per
 * entry in items, and the index picks both the icon, the label and the click branch. Each item
 * resolves MainViewModel and, by the vmName string, a media view model through recordedViewModel,
 * which reuses the back stack entry where that model was first created. A click reads the media
 * model's current detail file, then downloads it, deletes it, or shows it in a PicInfoDialog.
 */
package com.meltavex.nas.client.ui.media_detail

import android.app.Activity
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.ui.dialog.PicInfoDialog
import com.meltavex.nas.client.viewmodel.BaseRemoteMediaViewModel
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.RemoteAlbumListViewModel
import com.meltavex.nas.client.viewmodel.RemoteAlbumViewModel
import com.meltavex.nas.client.viewmodel.RemoteMediaViewModel
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.util.common.toast
import com.snowskunk.nas.client.R

/**
 * Order matters: the position of each icon and label pair is the index that RemoteFileItem's click
 * handler switches on (0 download, 1 delete, 2 info).
 */
private val items = arrayOf(
    R.drawable.ic_download_file to "下载",
    R.drawable.ic_download_delete to "删除",
    R.drawable.ic_download_info to "详情",
)

@Composable
fun RemoteFileBottomBar(vmName: String?) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        repeat(items.size) {
            RemoteFileItem(this, vmName, it)
        }
    }
}

/**
 * Resolves a Hilt view model from the back stack entry recorded for it, or creates it in the
 * current owner and records the current route for it.
 */
@Composable
private inline fun <reified VM : ViewModel> recordedViewModel(): VM? {
    // Without a nav controller or a current route there is no owner to resolve or record against,
    // so the caller gets null and treats the model as absent.
    val navController = getNavController() ?: return null
    val vmName = VM::class.java.name
    val info = BaseViewModel.record[vmName]
    val route = navController.currentBackStackEntry?.destination?.route ?: return null
    if (info != null) {
        // getBackStackEntry throws when the recorded screen is no longer on the back stack; that
        // case falls through to creating the model in the current owner.
        val backStackEntry = try {
            navController.getBackStackEntry(info.screen)
        } catch (e: Exception) {
            null
        }
        if (backStackEntry != null) {
            // An entry whose max lifecycle is DESTROYED has left the stack, so no model is built
            // on it.
            if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) return null
            return runCatching { hiltViewModel<VM>(backStackEntry) }.getOrNull()
        }
    }
    val vm = runCatching { hiltViewModel<VM>() }.getOrNull() ?: return null
    // Records this route and the instance hash under the class name, so later lookups from other
    // screens reach this same entry.
    BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, vm.hashCode())
    return vm
}

@Composable
private fun RemoteFileItem(scope: RowScope, vmName: String?, index: Int) {
    val context = LocalContext.current
    val mainVM = recordedViewModel<MainViewModel>()
    val currentHost = mainVM?.deviceAPHolder?.currentHost?.collectAsState()
    // Reading the state value here makes the item recompose when the current host changes.
    currentHost?.value
    val dialogs = (LocalContext.current as? Activity)?.getDialogs()
    // Picks the first PicInfoDialog the activity holds; with none, the info action does nothing.
    val dialog = dialogs?.allDialogs?.mapNotNull {
        (it as? PicInfoDialog)
    }?.getOrNull(0)
    val navController = getNavController()

    val albumListVM =
        if (vmName == RemoteAlbumViewModel::class.java.name) recordedViewModel<RemoteAlbumListViewModel>() else null
    val mediaVM: BaseRemoteMediaViewModel? = when (vmName) {
        RemoteMediaViewModel::class.java.name -> recordedViewModel<RemoteMediaViewModel>()
        RemoteAlbumViewModel::class.java.name -> recordedViewModel<RemoteAlbumViewModel>()
        else -> {
            // An unrecognised vmName draws an error text in place of the item and returns before
            // the click modifier is built, so that slot has no action.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "error for vm name: $vmName",
                    color = mainTextColor
                )
            }
            return
        }
    }

    // weight needs the RowScope passed in from RemoteFileBottomBar; with three items each gets a
    // third of the width.
    with(scope) {
        Modifier
            .fillMaxHeight()
            .weight(1f)
    }.click {
        // No file in the detail page means the click is ignored.
        val picInfo = mediaVM?.currentFileInDetailPage ?: return@click
        when (index) {
            0 -> {
                context.toast("开始下载")
                mainVM?.downSelect(picInfo)
            }
            1 -> {
                // The count is taken before deleting, so a size of 1 means the last file is going
                // and the detail page is popped instead of left empty.
                val size = (mediaVM.dataWrapper.value as List<*>).size
                mediaVM.deleteRemoteFile(context, listOf(picInfo))
                if (size == 1) {
                    navController?.popBackStack()
                }
                // Only set for the album screen: if the album's first thumbnail (its cover) has
                // the same URI path as the deleted file's, e.g. both end in the same image path,
                // the album list is fetched again.
                albumListVM?.run {
                    try {
                        val currentAlbum = this.currentAlbum.value
                        val thumb = currentAlbum?.list?.getOrNull(0)?.thumbnailPath
                            ?.let { Uri.parse(it).path }
                        val thumb2 = Uri.parse(picInfo.thumbnailPath).path
                        if (thumb == thumb2) {
                            fetchData()
                        }
                    } catch (e: Exception) {
                        // refreshing the album cover is best effort
                    }
                }
            }
            2 -> {
                dialog?.show(picInfo, mainVM)
            }
        }
    }.also {
        Column(
            modifier = it,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val first = items[index].first
            val second = items[index].second
            ResImage(
                modifier = Modifier.size(20.dp),
                resId = first,
                contentScale = ContentScale.Fit,
                tint = Color.White,
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = second,
                color = Color.White,
                fontSize = 10.sp,
            )
        }
    }
}
