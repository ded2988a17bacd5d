package com.meltavex.nas.client.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class BlockDragHandler(
    private val blockWidthPx: Float,
    private val isHandlerVerifyDelegate: MutableState<Boolean>,
    private val barSizeDelegate: MutableState<Int>,
    private val moveBlockPercentXDelegate: MutableState<Float>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Taps are ignored while a verification is running.
        if (isHandlerVerifyDelegate.value) {
            return
        }
        // Centers the block on the touched x position, as a fraction of the free track length
        val percentX = (offset.x - blockWidthPx / 2) / (barSizeDelegate.value - blockWidthPx)
        // Example: bar 300px, block 60px, touch at x=150 gives (150-30)/240 = 0.5; touches near
        // either end clamp to 0 or 1.
        moveBlockPercentXDelegate.value = percentX.coerceIn(0f, 1f)
    }
}
