/*
 * Draws a horizontal seek bar from stacked Spacers inside BoxWithSize: a translucent full-width
 * track, a coloured played part, and a circular thumb over a full-size drag layer. While a
 * horizontal drag is active, isSeeking animates the bar height and thumb radius up by zoom, and
 * the shown position follows the pointer instead of progress/total. Every drag step and the drag
 * end report the position as a 0..1 fraction through onSeekChange.
 */
package com.telvevel.base.ui.widget

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.consumeAllChanges
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

/**
 * 进度条
 * @param total 1表示进度则百分比，否则将为实际值
 * @param onSeekChange 返回表示当前是否正在滑动，当前进度为百分比（手动设置进度时其进度也为百分比）
 */
@Composable
fun SeekBar(
    modifier: Modifier = Modifier,
    progress: Number,
    total: Number? = 1f,
    color: Color = MaterialTheme.colors.primary,
    onSeekChange: (isSeeking: Boolean, progress: Float) -> Unit = { _, _ -> },
) {
    // Thumb radius at rest; the track is inset by lineEdge (twice this) on each side, which equals
    // the thumb radius at full zoom, so the thumb stays inside the box at either end.
    val circleSize = 5.dp
    val lineEdge = circleSize * 2
    val lineOffset = with(LocalDensity.current) { lineEdge.toPx() }
    // Factor applied to bar height and thumb radius while dragging.
    val zoom = 2f

    BoxWithSize(modifier = modifier) { boxSize ->
        var isSeeking by remember { mutableStateOf(false) }
        val animWeight by animateFloatAsState(if (isSeeking) zoom else 1f)
        val weight = 3.dp * animWeight
        val size = circleSize * animWeight
        // Gap from the track start to the thumb's left edge, chosen so the thumb centre lands on
        // the track position: 10dp − 5dp = 5dp at rest, 0dp at full zoom.
        val offset = lineEdge - size
        val offsetL = offset
        // 实际距离
        val realWidth = (boxSize.width - lineOffset * 2).let { if (it < 0) 1f else it }
        // 绘制距离
        val widthDp = with(LocalDensity.current) { realWidth.toDp() }
        // 当前滑动位置
        var pointerXPos by remember { mutableStateOf(0f) }
        // 当前进度
        val currentX = if (isSeeking) pointerXPos / realWidth else progress.toFloat() / (total?.toFloat()
            ?.takeIf { it != 0f } ?: 1f)

        // With a 100dp track at rest and a fraction of 0.5, progressX = 0.5 × 100 + 5 = 55dp; the
        // 10dp thumb then spans 55–65dp, centred at 60dp = lineEdge + 50dp.
        val progressX = (currentX.coerceIn(0f, 1f) * widthDp + offsetL)
            .coerceIn(offsetL, widthDp + offsetL)
        val barModifier = Modifier
            .align(Alignment.CenterStart)
            .padding(horizontal = lineEdge)
            .height(weight)

        // 触摸区域
        Spacer(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Pointer x is shifted by the left inset and clamped to the track; drag end
                    // reports the last fraction, while a cancel reports −1f.
                    detectHorizontalDragGestures(
                        onDragStart = {
                            isSeeking = true
                        },
                        onDragEnd = {
                            val p = pointerXPos / realWidth
                            onSeekChange(false, p)
                            isSeeking = false
                        },
                        onDragCancel = {
                            onSeekChange(false, -1f)
                            isSeeking = false
                        },
                        onHorizontalDrag = { change, _ ->
                            change.consumeAllChanges()
                            pointerXPos = (change.position.x - lineOffset).coerceIn(0f, realWidth)
                            val p = (pointerXPos / realWidth).coerceIn(0f, 1f)
                            onSeekChange(true, p)
                        }
                    )
                },
        )
        // 未播放部分
        Spacer(
            modifier = Modifier
                .then(barModifier)
                .fillMaxWidth()
                .background(Color.Black.copy(0.5f), RoundedCornerShape(weight)),
        )
        // 已播放部分
        Spacer(
            modifier = Modifier
                .then(barModifier)
                .width(progressX)
                .background(color, RoundedCornerShape(weight)),
        )
        // 滑块
        Spacer(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = progressX)
                .size(size * 2)
                .background(color, CircleShape),
        )
    }
}
