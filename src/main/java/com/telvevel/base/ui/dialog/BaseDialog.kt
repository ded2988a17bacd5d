/*
 * Base for Compose dialogs drawn by a ComposeDialogs host. visible is Compose state that the host
 * reads. show turns it on and asks the host to attach its layer; dismissByResult turns it off and
 * resumes a caller suspended through showWithContinuation. Subclasses provide DialogContent and
 * may replace Content and onBackPressed.
 */
package com.telvevel.base.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * 居中弹窗。每个 Activity 由 [ComposeDialogs] 持有每个已注册弹窗类的一个实例，并绘制可见的弹窗。
 *
 * 以 [showWithContinuation] 显示时，调用方挂起，直到 [dismissByResult] 把结果交还给它；
 * [dismiss] 交还 null。
 */
abstract class BaseDialog<T> {

    /** 当前是否显示，宿主据此绘制 */
    var visible by mutableStateOf(false)
        /**
         * Only show and dismissByResult change it.
         */
        private set

    /** 等待结果的调用方 */
    private var continuation: Continuation<T>? = null

    /** 绘制本弹窗的宿主，由 ComposeDialogs 设置 */
    internal var host: ComposeDialogs? = null

    /** 弹窗内容，位于整屏的 Box 中，内容自行对齐 */
    @Composable
    abstract fun BoxScope.DialogContent()

    /**
     * With no host, the dialog becomes visible but attach is never called.
     */
    fun show() {
        visible = true
        host?.attach()
    }

    fun showWithContinuation(continuation: Continuation<T>) {
        this.continuation = continuation
        show()
    }

    /** 关闭并把结果交还等待的调用方 */
    fun dismissByResult(result: T) {
        visible = false
        // The continuation is taken and cleared before resuming. A second dismiss then finds null,
        // instead of resuming the same continuation twice, which throws.
        val waiting = continuation
        continuation = null
        waiting?.resume(result)
    }

    /** 关闭，等待的调用方得到 null */
    @Suppress("UNCHECKED_CAST")
    fun dismiss() = dismissByResult(null as T)

    /** 可见时按返回键：居中弹窗不因返回键关闭，只吃掉它 */
    internal open fun onBackPressed() = Unit

    /** 宿主调用：可见时绘制遮罩和内容。遮罩吃掉点击，只有内容能关闭弹窗 */
    @Composable
    open fun Content() {
        // There is no animation here, so hiding removes the dialog at once.
        if (!visible) return
        // The full-screen mask takes taps with an empty handler. The page underneath gets no
        // clicks, and tapping outside never dismisses.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(maskColor)
                .pointerInput(Unit) { detectTapGestures { } }
        ) {
            DialogContent()
        }
    }

    companion object {
        /**
         * 40% black, also used by BaseBottomDialog.
         */
        val maskColor = Color.Black.copy(alpha = 0.4f)
    }
}
