/*
 * Shows one media item as an image that can be pinch-zoomed, panned, double-tap zoomed and
 * rotated. Remembered state holds the measured box size, the scale and the offset. Gesture
 * handlers and animations write that state, and graphicsLayer reads it when drawing. Zoom and pan
 * moves go through updateOffset, which clamps the offset using the size and the current scale.
 * Only the reset writes the offset directly.
 */
package com.meltavex.nas.client.ui.media_detail

import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animate
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.forEachGesture
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.meltavex.nas.client.util.paintData
import com.meltavex.nas.client.viewmodel.IMedia
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.MediaDataWrapper
import com.meltavex.nas.client.viewmodel.RemoteFileWrapper
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun <T : IMedia> ImageItem(
    modifier: Modifier,
    rotation: Float = 0f,
    item: T, onTap: (Offset) -> Unit = {},
) {
    // Stays zero until onSizeChanged reports a size; while it is zero, updateOffset moves the
    // image without clamping.
    var size by remember {
        mutableStateOf(IntSize.Zero)
    }
    var scale by remember {
        mutableStateOf(1f)
    }
    var offset by remember {
        mutableStateOf(Offset.Zero)
    }
    val scope = rememberCoroutineScope()

    // Pinching is kept within 0.5 to 3; the double-tap animations only ever target 1.5 and 1.
    val minScale = 0.5f
    val maxScale = 3f


    // The scale animation and the offset animation run at the same time, because .let only starts
    // the second launch and does not wait for the first.
    fun restoreToOrigin() = scope.launch {
        animate(scale, 1f) { value, velocity ->
            scale = value
        }
    }.let {
        scope.launch {
            animate(Offset.VectorConverter, offset, Offset.Zero) { value, velocity ->
                offset = value

            }
        }
    }

    // Moves the image while zoomed in, keeping it within the scaled bounds
    fun updateOffset(moveAmount: Offset, isOffset: Boolean) {
        // At scale 1 or below, every move is dropped and the offset stays as it is.
        if (scale > 1) {
            var newX: Float
            var newY: Float

            // Gestures pass a change to add to the offset; the blowUp animation passes an absolute
            // target.
            if (isOffset) {
                newX = offset.x + moveAmount.x
                newY = offset.y + moveAmount.y
            } else {
                newX = moveAmount.x
                newY = moveAmount.y
            }
            if (size != IntSize.Zero) {
                if (scale > 1) {
                    // The image is scaled about its centre, so it can shift half of its extra size
                    // each way. For example, width 1000 at scale 1.5 allows x from -250 to 250.
                    newX = newX.coerceIn((size.width * (scale - 1)) / -2, (size.width * (scale - 1)) / 2)
                    newY = newY.coerceIn((size.height * (scale - 1)) / -2, (size.height * (scale - 1)) / 2)
                }
            }
            offset = offset.copy(x = newX, y = newY)
        }
    }

    fun blowUp(clickPosition: Offset) {
        scope.launch {
            // blowUp only runs when the scale is exactly 1, so the offset target below uses a
            // scale of 1.
            animate(scale, 1.5f) { value, velocity ->
                scale = value
            }
        }.let {
            scope.launch {
                scope.launch {
                    // The target is the vector from the tap to the box centre. For example, a tap
                    // at x=200 in a 1000-wide box gives 300. Each frame is applied through
                    // updateOffset and clamped against the scale at that moment.
                    animate(Offset.VectorConverter, offset, clickPosition.copy((size.width / 2f - clickPosition.x) * scale, (size.height / 2f - clickPosition.y) * scale)) { value, velocity ->
                        updateOffset(value, false)
                    }
                }
            }
        }
    }


    // A pinch multiplies the scale, and a pan is added to the offset. rotationChange is ignored,
    // so rotation comes only from the parameter.
    val state = rememberTransformableState { zoomChange, panChange, rotationChange ->
        scale = (scale * zoomChange).coerceIn(minScale, maxScale)
        updateOffset(panChange, true)
    }

    Box(modifier = Modifier
        .onSizeChanged {
            // Skipping equal sizes avoids writing the same state again.
            if (it != size) size = it
        }
        .then(modifier)
        .pointerInput(Unit) {
            // A double tap at any scale other than 1, including after pinching below 1, resets the
            // image; at scale 1 it zooms toward the tap.
            detectTapGestures(
                onDoubleTap = {
                    if (scale != 1f) {
                        restoreToOrigin()
                    } else {
                        blowUp(it)
                    }
                },
                onTap = onTap
            )
        }
        .pointerInput(item) {
            // Keyed on item, so it restarts for a new item. It only reads events and consumes
            // none, so the other detectors still see them.
            forEachGesture {
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent().let { event ->
                            when (event.type) {
                                PointerEventType.Release, PointerEventType.Exit -> {
                                    // The image springs back only when at most one pointer is
                                    // involved and it was pinched smaller than 1, so a two-finger
                                    // pinch is not reset mid-gesture.
                                    if (event.changes.size <= 1 && scale < 1f) {
                                        restoreToOrigin()
                                    }
                                }
                                else -> {}
                            }
                        }
                    }
                }
            }
        }
        .then(if (scale != 1f) Modifier.pointerInput(Unit) {
            // This detector is added only while the scale is not 1, so at scale 1 drags go to
            // other handlers.
            detectDragGestures { change, dragAmount ->
                updateOffset(dragAmount, true)
            }
        } else {
            Modifier
        })
        // One finger pans only a zoomed-in image (updateOffset ignores it otherwise); unzoomed, the
        // swipe is left to the pager.
        .transformable(state = state, canPan = { scale > 1 })
    ) {
        // Remote files resolve their path with the current host from MainViewModel, which is null
        // if the view model or holder is absent. Unknown item types draw a flat grey placeholder.
        Image(painter = when (item) {
            is RemoteFileWrapper -> paintData(item.remoteFile.getFullPath(getViewModel<MainViewModel>()?.deviceAPHolder?.currentHost?.collectAsState()?.value))
            is MediaDataWrapper -> paintData(item.media)
            else -> ColorPainter(Color(0xFFEBEBEB))
        }, contentDescription = null, modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(0.dp))
            .graphicsLayer(
                scaleX = scale, scaleY = scale,
                translationX = offset.x,
                translationY = offset.y,
                rotationZ = rotation
            ),
            contentScale = ContentScale.Fit)
    }
}
