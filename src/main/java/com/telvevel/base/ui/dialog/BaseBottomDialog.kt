/*
 * Bottom-anchored form of BaseDialog. It replaces Content so the mask fades and the content slides
 * up from below, both driven by one MutableTransitionState that follows visible. The dialog stays
 * in composition until the exit animation ends. A mask tap dismisses when dismissOutSize is set,
 * and the back key dismisses when cancelable is set.
 */
package com.telvevel.base.ui.dialog

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * 底部弹窗，内容贴底。
 * @param dismissOutSize 点击内容以外的遮罩时关闭（调用方得到 null）；内容须用 bgClickable 吃掉自身的点击
 * @param animate 从底部滑入滑出
 * @param cancelable 返回键关闭
 */
abstract class BaseBottomDialog<T>(
    private val dismissOutSize: Boolean = true,
    private val animate: Boolean = true,
    private val cancelable: Boolean = true,
) : BaseDialog<T>() {

    /**
     * ComposeDialogs calls this only on the topmost visible dialog. The press counts as handled
     * even when cancelable is false, so back then does nothing.
     */
    override fun onBackPressed() {
        if (cancelable) dismiss()
    }

    @Composable
    override fun Content() {
        // The state starts at false so the first show animates in. targetState follows visible on
        // every recomposition, and currentState lags until the animation finishes.
        val state = remember { MutableTransitionState(false) }
        state.targetState = visible
        // 退场动画结束后才移出组合
        if (!visible && state.isIdle && !state.currentState) return
        // This is reached while visible or while the exit animation still runs. Once the dialog is
        // hidden, idle and fully out, the early return above drops the whole subtree.
        Box(modifier = Modifier.fillMaxSize()) {
            AnimatedVisibility(
                visibleState = state,
                enter = if (animate) fadeIn() else EnterTransition.None,
                exit = if (animate) fadeOut() else ExitTransition.None,
            ) {
                // detectTapGestures takes the tap either way. With dismissOutSize set it
                // dismisses, so a caller waiting through showWithContinuation gets null.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(maskColor)
                        .pointerInput(Unit) { detectTapGestures { if (dismissOutSize) dismiss() } }
                )
            }
            // slideInVertically { it } offsets the content by its full height, so it enters from
            // just below the bottom edge and leaves the same way.
            AnimatedVisibility(
                visibleState = state,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = if (animate) slideInVertically { it } else EnterTransition.None,
                exit = if (animate) slideOutVertically { it } else ExitTransition.None,
            ) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    DialogContent()
                }
            }
        }
    }
}
