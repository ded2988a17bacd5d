/*
 * Renders the photo list for one remote album, first resolving a RemoteAlbumViewModel through the
 * navigation back stack. A ViewModel recorded in BaseViewModel.record is reused while its
 * destination is still on the stack; otherwise one is created for the current destination and
 * recorded for later lookups. The album's subType then chooses the icon and message of the centred
 * column handed to PhotoList.
 */
package com.meltavex.nas.client.ui.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.ui.widget.photo.PhotoList
import com.meltavex.nas.client.viewmodel.RemoteAlbumViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.image.ResImage

/**
 * 相册媒体列表
 */
@Composable
fun AlbumMediaList() {
    val controller = getNavController()
    // The result stays null when there is no nav controller, no current route, the recorded entry
    // is destroyed, or hiltViewModel throws; PhotoList then receives a null model.
    val viewModel: RemoteAlbumViewModel? = if (controller == null) {
        null
    } else {
        val vmName = RemoteAlbumViewModel::class.java.name
        // Records are keyed by the class name, so only one entry per ViewModel class is kept and
        // each new creation overwrites it.
        val info = BaseViewModel.record[vmName]
        val route = controller.currentBackStackEntry?.destination?.route
        if (route == null) {
            null
        } else {
            // 已记录的页面仍在返回栈中时，复用该页面的 ViewModel
            val backStackEntry = info?.let {
                // getBackStackEntry throws when that route is not on the back stack, and this is
                // mapped to null so control falls through to creating a new ViewModel.
                try {
                    controller.getBackStackEntry(it.screen)
                } catch (e: Exception) {
                    null
                }
            }
            if (backStackEntry != null) {
                // A destroyed entry yields null rather than a fresh ViewModel.
                if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) {
                    null
                } else {
                    runCatching { hiltViewModel<RemoteAlbumViewModel>(backStackEntry) }.getOrNull()
                }
            } else {
                runCatching { hiltViewModel<RemoteAlbumViewModel>() }.getOrNull()?.also {
                    // Storing the current route lets a later composition find this entry through
                    // it.screen.
                    BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
                }
            }
        }
    }
    // With no ViewModel or album, subType is null and both whens fall to their else branches.
    val album = viewModel?.album?.collectAsState()?.value
    val albumSubTypeIcon = when (album?.subType) {
        "screen_shot" -> R.drawable.ic_album_screen_shot
        "gif" -> R.drawable.ic_album_gif
        "video" -> R.drawable.ic_album_video
        "location" -> R.drawable.ic_album_location
        else -> R.drawable.ic_default_img
    }
    PhotoList(
        modifier = Modifier.fillMaxSize(),
        model = viewModel
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ResImage(
                resId = albumSubTypeIcon,
                modifier = Modifier.height(50.dp),
                contentScale = ContentScale.FillHeight
            )
            Spacer(modifier = Modifier.height(17.dp))
            // The subType keys here must match the icon when above, so that "gif", for example,
            // shows the gif icon with the gif message.
            Text(
                text = when (album?.subType) {
                    "screen_shot" -> "未上传截屏"
                    "gif" -> "未上传动图"
                    "video" -> "未上传视频"
                    "location" -> "未上传包含地点信息的照片"
                    else -> "未添加照片到相册"
                },
                color = secondTextColor,
                fontSize = 14.sp
            )
        }
    }
}
