/*
 * Spinner: a 300° arc with round caps, painted with a sweep gradient from color to secondColor and
 * rotated by an angle that repeats forever.
 */
package com.telvevel.base.ui.widget

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate

/**
 * 加载中：旋转的圆环，颜色由 color 渐变到 secondColor
 */
@Composable
fun Loading(
    modifier: Modifier = Modifier,
    color: Color = Color.Transparent,
    secondColor: Color = Color.Black.copy(alpha = 0.2f),
) {
    // One full turn per second: the angle runs from 0 to 360 over 1000 ms, linearly, then restarts
    // at 0.
    val angle by rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart)
    )
    Canvas(modifier = modifier) {
        // The stroke is a tenth of the shorter side, e.g. 6px on a 60px canvas. The arc is inset
        // by half of it, so the stroke stays inside the bounds.
        val stroke = size.minDimension / 10
        rotate(angle) {
            // The arc is drawn inside rotate, so the gradient turns with it. The 60° gap falls
            // where the gradient wraps from secondColor back to color.
            drawArc(
                brush = Brush.sweepGradient(listOf(color, secondColor), center),
                startAngle = 0f,
                sweepAngle = 300f,
                useCenter = false,
                topLeft = Offset(stroke / 2, stroke / 2),
                size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round)
            )
        }
    }
}
