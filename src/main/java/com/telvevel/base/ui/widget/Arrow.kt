/*
 * Draws a filled triangle sized to size. Its tip sits at the centre of the side named by direction
 * and its base lies along the opposite edge. A non-zero strokeWidth adds an outline in the same
 * colour with round joins, which rounds the corners.
 */
package com.telvevel.base.ui.widget

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

enum class ArrowDirection { UP, DOWN, LEFT, RIGHT }

/**
 * 实心三角箭头（如气泡的尖角），尖端指向 direction；strokeWidth 为描边宽度，使尖角圆润
 */
@Composable
fun Arrow(
    modifier: Modifier = Modifier,
    size: DpSize,
    color: Color,
    strokeWidth: Dp = 0.dp,
    direction: ArrowDirection = ArrowDirection.UP,
) {
    Canvas(modifier = modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // Half the stroke is inset at the tip and at the ends of the base, so the outline stays
        // inside the canvas: 2dp at density 2 is 4px, giving a 2px inset. The base edge itself is
        // not inset.
        val inset = strokeWidth.toPx() / 2
        val path = Path().apply {
            when (direction) {
                ArrowDirection.UP -> { moveTo(w / 2, inset); lineTo(w - inset, h); lineTo(inset, h) }
                ArrowDirection.DOWN -> { moveTo(w / 2, h - inset); lineTo(w - inset, 0f); lineTo(inset, 0f) }
                ArrowDirection.LEFT -> { moveTo(inset, h / 2); lineTo(w, inset); lineTo(w, h - inset) }
                ArrowDirection.RIGHT -> { moveTo(w - inset, h / 2); lineTo(0f, inset); lineTo(0f, h - inset) }
            }
            close()
        }
        drawPath(path, color, style = Fill)
        // The fill is drawn first, then the round-joined stroke, which is drawn only when
        // strokeWidth is above zero.
        if (inset > 0) drawPath(path, color, style = Stroke(strokeWidth.toPx(), join = StrokeJoin.Round))
    }
}
