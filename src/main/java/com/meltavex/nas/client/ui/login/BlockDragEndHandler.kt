/*
 * Adds each horizontal drag delta to the block's position, kept as a 0..1 fraction of the bar
 * width minus the block width, unless verification is running.
 */
package com.meltavex.nas.client.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

class BlockDragEndHandler(
    private val blockWidthPx: Float,
    private val isHandlerVerifyDelegate: MutableState<Boolean>,
    private val moveBlockPercentXDelegate: MutableState<Float>,
    private val barSizeDelegate: MutableState<Int>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(pointerInputChange: PointerInputChange, dragAmount: Float) {
        if (isHandlerVerifyDelegate.value) {
            return
        }
        // With a 300px bar and a 60px block, a 24px drag adds 24/240 = 0.1 to the fraction.
        val target = moveBlockPercentXDelegate.value + dragAmount / (barSizeDelegate.value - blockWidthPx)
        moveBlockPercentXDelegate.value = target.coerceIn(0f, 1f)
    }
}
