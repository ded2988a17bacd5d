/*
 * Click modifiers. click runs its handler in a coroutine from the composition's scope and can drop
 * taps while a handler is still running. bgClickable paints a background and takes pointer downs
 * without consuming them.
 */
package com.telvevel.base.ui.widget

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 点击：onClick 在协程中执行，可直接挂起（如等待弹窗结果）；onClick 为 null 时只吃掉点击。
 * @param ripple 是否显示点击水波纹
 * @param blocking 上一次点击的 onClick 未执行完时忽略新的点击
 */
fun Modifier.click(
    enabled: Boolean = true,
    ripple: Boolean = true,
    blocking: Boolean = true,
    onClick: (suspend CoroutineScope.() -> Unit)? = null,
): Modifier = composed {
    // The scope is tied to the composition, so leaving it cancels a running onClick.
    val scope = rememberCoroutineScope()
    var running by remember { mutableStateOf(false) }
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = if (ripple) LocalIndication.current else null,
        enabled = enabled,
    ) {
        // With blocking, taps during a running onClick are dropped. running is reset in finally,
        // so an exception or a cancellation still re-enables clicks.
        if (blocking && running) return@clickable
        running = true
        scope.launch {
            try {
                // With a null onClick the coroutine does nothing, but clickable has still taken
                // the tap.
                onClick?.invoke(this)
            } finally {
                running = false
            }
        }
    }
}

/**
 * 背景，并接住落在其上的点击，使其不传到下层（如弹窗遮罩）；不消费，外层自己的点击处理照常收到
 */
fun Modifier.bgClickable(color: Color, shape: Shape = RectangleShape): Modifier =
    background(color, shape).pointerInput(Unit) { awaitEachGesture { awaitFirstDown(requireUnconsumed = false) } }
