/*
 * Composable painters that start as one shared transparent painter and switch to a bitmap when a
 * background load finishes. Images load through coil's ImageLoader and video frames through
 * MediaMetadataRetriever. Each load runs in produceState keyed by its input, so a new input starts
 * a new load and leaving composition cancels it.
 */
package com.telvevel.base.ui.widget.image

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.core.graphics.drawable.toBitmap
import coil.imageLoader
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val emptyPainter = ColorPainter(Color.Transparent)

/**
 * 加载图片（网址、Uri、文件等 coil 支持的数据），加载完成前及失败时透明
 */
@Composable
fun paintUrlImage(data: Any?): Painter {
    val context = LocalContext.current
    val painter by produceState<Painter>(emptyPainter, data) {
        // execute suspends until the load is done. The request sets no error drawable, so a failed
        // load gives a null drawable and the painter is left as it was.
        val drawable = context.imageLoader.execute(ImageRequest.Builder(context).data(data).build()).drawable
        if (drawable != null) value = BitmapPainter(drawable.toBitmap().asImageBitmap())
    }
    return painter
}

/**
 * 本地视频的一帧作缩略图，取得前及失败时透明
 */
@Composable
fun paintVideoThumb(uri: Uri?): Painter {
    val context = LocalContext.current
    val painter by produceState<Painter>(emptyPainter, uri) {
        if (uri == null) return@produceState
        // Retriever calls block, so they run on the IO dispatcher. The retriever is released in
        // finally whether or not a frame was read, and any failure yields null, so the painter
        // stays transparent.
        val frame = withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                retriever.frameAtTime
            } catch (e: Exception) {
                null
            } finally {
                retriever.release()
            }
        }
        if (frame != null) value = BitmapPainter(frame.asImageBitmap())
    }
    return painter
}
