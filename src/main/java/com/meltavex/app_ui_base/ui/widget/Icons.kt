/*
 * Draws small line icons on a Canvas from fractions of the given size, so one set of points scales
 * to any box. Strokes are a tenth of the width with round caps. The folder is drawn as two filled
 * rounded rectangles instead.
 */
package com.meltavex.app_ui_base.ui.widget

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * 库内的简单线条图标, 不依赖 App 资源
 */
internal enum class LineIcon { BACK, FORWARD, CLOSE, CHECK, MENU, FOLDER }

@Composable
internal fun LineIconView(icon: LineIcon, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val stroke = Stroke(width = w / 10f, cap = StrokeCap.Round)
        // 以宽高的比例给出折线各点
        fun line(vararg points: Pair<Float, Float>) {
            val path = Path()
            path.moveTo(points[0].first * w, points[0].second * h)
            points.drop(1).forEach { path.lineTo(it.first * w, it.second * h) }
            drawPath(path, color, style = stroke)
        }
        when (icon) {
            // In a 40px box the stroke is 4px, and the back chevron runs through (26,6), (12,20)
            // and (26,34).
            LineIcon.BACK -> line(0.65f to 0.15f, 0.3f to 0.5f, 0.65f to 0.85f)
            LineIcon.FORWARD -> line(0.35f to 0.15f, 0.7f to 0.5f, 0.35f to 0.85f)
            LineIcon.CLOSE -> {
                line(0.2f to 0.2f, 0.8f to 0.8f)
                line(0.8f to 0.2f, 0.2f to 0.8f)
            }
            LineIcon.CHECK -> line(0.15f to 0.5f, 0.4f to 0.75f, 0.85f to 0.25f)
            LineIcon.MENU -> listOf(0.25f, 0.5f, 0.75f).forEach { y ->
                line(0.2f to y, 0.8f to y)
            }
            LineIcon.FOLDER -> {
                // The tab spans 0.12h to 0.42h and the body starts at 0.25h, so the two overlap
                // into one filled shape.
                drawRoundRect(color, Offset(0f, h * 0.12f), Size(w * 0.45f, h * 0.3f), CornerRadius(w / 12f))
                drawRoundRect(color, Offset(0f, h * 0.25f), Size(w, h * 0.65f), CornerRadius(w / 12f))
            }
        }
    }
}
