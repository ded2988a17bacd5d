/*
 * Turns an arbitrary data object into a Compose Painter. Wrapper types are unwrapped and painted
 * recursively. Remote files and store users build their image paths from the MainViewModel's
 * current host. Media data chooses between a video thumbnail and a URL image, and any other value
 * goes straight to paintUrlImage.
 */
package com.meltavex.nas.client.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.MediaDataWrapper
import com.meltavex.nas.client.viewmodel.RemoteFileWrapper
import com.telvevel.base.ui.widget.image.paintUrlImage
import com.telvevel.base.ui.widget.image.paintVideoThumb
import com.telvevel.client.base.domain.model.MediaData
import com.telvevel.protocol.model.StoreUser
import com.telvevel.protocol.model.response.RemoteFile

/**
 *
 * @param data MediaData 以及其他任意类型
 */
@Composable
fun paintData(data: Any?): Painter = when (data) {
    is MediaDataWrapper -> paintData(data.media)
    is RemoteFileWrapper -> paintData(data.remoteFile)
    is RemoteFile -> {
        // The host is read with collectAsState, so a host change recomposes and repaints with a
        // new thumbnail path. If no MainViewModel is found, the path is built with a null host.
        val viewModel = getViewModel<MainViewModel>()
        paintUrlImage(data.getThumbnailPath(
            viewModel?.deviceAPHolder?.currentHost?.collectAsState()?.value
        ))
    }
    is StoreUser -> {
        val viewModel = getViewModel<MainViewModel>()
        // A null avatar path gives a transparent painter instead of a URL load.
        data.getAvatarPath(
            viewModel?.deviceAPHolder?.currentHost?.collectAsState()?.value)
            ?.let { paintUrlImage(it) }
            ?: ColorPainter(Color.Transparent)
    }
    is MediaData -> paintMediaData(data)
    else -> paintUrlImage(data)
}

/**
 * [paintData] called on the data itself, as in `file.paintData()`.
 */
@Composable
@JvmName("paintReceiverData")
fun Any?.paintData(): Painter = paintData(this)

/**
 * Null media gives a transparent painter. Type 1 is drawn with paintVideoThumb, and every other
 * type loads its uri through paintUrlImage.
 */
@Composable
fun paintMediaData(data: MediaData?): Painter {
    if (data == null) return ColorPainter(Color.Transparent)
    return if (data.type == 1) {
        paintVideoThumb(data.uri)
    } else {
        paintUrlImage(data.uri)
    }
}
