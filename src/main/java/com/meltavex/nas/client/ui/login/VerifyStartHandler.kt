/*
 * Runs one verification at a time when the block is released: it sets the shared verifying flag
 * that the drag handlers check, then calls verifyPic with the current fraction in the given scope,
 * and finally animates the block back to zero.
 */
package com.meltavex.nas.client.ui.login

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VerifyStartHandler(
    private val scope: CoroutineScope,
    private val isHandlerVerifyDelegate: MutableState<Boolean>,
    private val verifyPic: suspend (progress: Float) -> Unit,
    private val moveBlockPercentXDelegate: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        if (isHandlerVerifyDelegate.value) {
            return
        }
        // The flag is set before launching, so a second call that arrives before the coroutine
        // runs returns early.
        isHandlerVerifyDelegate.value = true
        scope.launch {
            verifyPic(moveBlockPercentXDelegate.value)
            // Slides the block back to the start and unlocks dragging once it arrives
            animate(
                initialValue = moveBlockPercentXDelegate.value,
                targetValue = 0f,
            ) { value: Float, velocity: Float ->
                moveBlockPercentXDelegate.value = value
                if (value == 0f) {
                    isHandlerVerifyDelegate.value = false
                }
            }
        }
    }
}
