/*
 * Draws a draggable thumb along the right edge of a lazy list, with a date label beside it while
 * dragged. Its position comes from converting the list's scrolled distance into a point on the
 * thumb's track. Dragging converts the other way, from a track point back into an item index and
 * offset. `calculate` does the list-to-track step, and the `update` lambda does the track-to-list
 * step. The shared `currentTouchPosition` state is NaN when idle and holds the thumb's dragged
 * track position otherwise.
 */
package com.meltavex.nas.client.ui.widget.photo

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondColor2
import com.meltavex.app_ui_base.theme.secondTextColor
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.BoxWithSize
import com.telvevel.base.ui.widget.image.ResImage

import kotlin.math.abs

import kotlinx.coroutines.launch

/**
 * The thumb is composed only while the list scrolls or the user drags. It slides out to the right
 * two seconds after both stop.
 */
@Composable
fun BoxScope.VerticalScrollBar(
    state: LazyListState,
    sizeInfo: ListSizeInfo,
    formatDate: (Int) -> IntArray,
) {
    val allItemHeight = sizeInfo.allItemHeight
    // A sorted copy is used for reading the position. The drag path in `update` searches
    // `sizeInfo.heightMap` directly.
    val positionMap = sizeInfo.heightMap.toSortedMap()
    // NaN is the idle marker, so every reader tests `isNaN()` rather than comparing against a
    // sentinel number.
    val currentTouchPosition: MutableState<Float> = remember {
        mutableStateOf(Float.NaN)
    }
    val isTouching = !currentTouchPosition.value.isNaN()
    val barPadding = 13.dp
    // While dragging, the box widens from 65dp to 211dp so the 130dp date pill fits left of the
    // 52dp marker.
    val barWidth = (if (isTouching) 198 else 52).dp + barPadding
    val barHeight = 52.dp

    val barHeightPx = with(LocalDensity.current) { barHeight.toPx() }

    BoxWithSize(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .fillMaxHeight()
            .width(barWidth),
        contentAlignment = Alignment.TopEnd,
    ) {
        // This is the distance the thumb's top edge can travel, because the thumb itself takes up
        // `barHeightPx` of the box.
        val scrollBarTotalHeight = it.height - barHeightPx
        // This is the total content height minus the visible height, which is how far the list
        // itself can scroll.
        val scrollableHeight = allItemHeight - it.height

        // Kept as a lambda so the drag handler reads the thumb's current position at the moment a
        // drag starts, not the position from the last composition.
        val offset = {
            calculate(
                state,
                positionMap,
                scrollableHeight,
                scrollBarTotalHeight
            )
        }

        val offsetDp = with(LocalDensity.current) {
            offset.invoke().toDp()
        }

        val active = isTouching || state.isScrollInProgress
        // Target 0dp shows the thumb and target `barWidth` pushes it fully off the right edge.
        // Only the hide direction waits 2000ms, so the thumb appears at once.
        val animatedOffset by animateDpAsState(
            targetValue = if (active) 0.dp else barWidth,
            animationSpec = tween(
                durationMillis = 300,
                delayMillis = if (active) 0 else 2000,
            )
        )

        val coroutineScope = rememberCoroutineScope()
        // Scrolls the list to the item matching the given bar position
        val update: suspend (Float) -> Unit = {
            if (it.isNaN().not()) {
                // Example: track 1000px, scrollable 5000px, touch at 260px gives 0.26 × 5000 =
                // 1300px scrolled. Coercing keeps drags past either end from overshooting.
                val scrolled =
                    (it / scrollBarTotalHeight).coerceIn(0f, 1f) * scrollableHeight
                // With entries {3: 1200, 4: 1500}, the first value above 1300 belongs to key 4.
                // Stepping back to key 3 gives start 1200, so the list scrolls to item 3 at offset
                // 100. If no entry exceeds the value, nothing scrolls.
                sizeInfo.heightMap.entries.firstOrNull { it.value > scrolled }
                    ?.key
                    ?.minus(1)
                    ?.let { index ->
                        sizeInfo.heightMap[index]?.let { itemHeight ->
                            state.scrollToItem(
                                index,
                                abs(scrolled - itemHeight).toInt()
                            )
                        }
                    }
            }
        }

        // At exactly `barWidth` the thumb sits fully off-screen, so it is left out of composition
        // and cannot receive touches.
        if (animatedOffset != barWidth) {
            Box(modifier = Modifier
                .offset(x = animatedOffset, y = offsetDp)
                .pointerInput(state, sizeInfo) {
                    // The gesture detector restarts if `state` or `sizeInfo` change.
                    detectVerticalDragGestures(
                        onDragEnd = {
                            currentTouchPosition.value = Float.NaN
                        },
                        onDragCancel = {
                            currentTouchPosition.value = Float.NaN
                        },
                        onVerticalDrag = { _, dragAmount ->
                            val newPosition = (if (currentTouchPosition.value.isNaN()) {
                                // The first drag event starts from the thumb's computed position,
                                // so the thumb does not jump to the finger.
                                offset.invoke()
                            } else {
                                currentTouchPosition.value
                            }) + dragAmount
                            // 协程更新
                            coroutineScope.launch {
                                // Each drag event launches its own scroll. The vertical position
                                // on screen still comes from `offsetDp`, so the thumb follows the
                                // list once the scroll lands.
                                update.invoke(newPosition)
                            }
                            currentTouchPosition.value = newPosition
                        }
                    )
                }
                .size(barWidth, barHeight)
                .padding(end = barPadding)
            ) {
                if (isTouching) {
                    // This reads the first visible item, so the label reflects the list after the
                    // scroll, not the finger position.
                    val dateParts = formatDate(state.firstVisibleItemIndex)
                    Row(
                        modifier = Modifier
                            .width(130.dp)
                            .fillMaxHeight()
                            .background(Color(0xCCFFFFFF), RoundedCornerShape(100))
                            .border(0.5.dp, secondColor2, RoundedCornerShape(100)),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // `getOrNull` keeps a short array from throwing. A missing element renders
                        // as the text "null".
                        Text(
                            text = "${dateParts.getOrNull(1)}月",
                            color = mainTextColor,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Column(
                            modifier = Modifier.padding(start = 2.dp),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Text(
                                text = "${dateParts.getOrNull(2)}日",
                                color = mainTextColor,
                                fontSize = 11.sp,
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                text = "${dateParts.getOrNull(0)}",
                                color = secondTextColor,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
                // The marker is drawn after the pill, so it sits on top at the right end of the
                // box.
                ResImage(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .size(52.dp),
                    resId = R.drawable.ic_scroll_bar_marker,
                    contentScale = ContentScale.FillBounds,
                )
            }
        }
    }
}

/**
 * Maps the list's scroll state to the thumb's top offset in pixels on its track.
 */
internal fun calculate(
    state: LazyListState,
    map: Map<Int, Float>,
    scrollableHeight: Float,
    scrollBarTotalHeight: Float
): Float {
    val itemOffset = map[state.firstVisibleItemIndex]
    // The item's start offset plus the scroll within it gives the absolute scrolled distance. An
    // index missing from the map counts as starting at 0.
    val scrolled = (itemOffset ?: 0f) + state.firstVisibleItemScrollOffset
    // A zero scrollable height, meaning the content fits the viewport, pins the thumb at the top
    // instead of dividing by zero.
    val rate = if (scrollableHeight != 0f) {
        scrolled / scrollableHeight
    } else {
        0f
    }
    // Example: item 3 starts at 1200 with 100px scrolled into it, and scrollable height is 5000.
    // The rate is 1300 / 5000 = 0.26, so on a 1000px track the thumb sits at 260px.
    return rate * scrollBarTotalHeight
}
