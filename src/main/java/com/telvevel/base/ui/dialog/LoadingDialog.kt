/*
 * Spinner dialog shown around suspend work. startRequest counts overlapping calls, shows the
 * dialog on entry, and dismisses only when the last call finishes.
 */
package com.telvevel.base.ui.dialog

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telvevel.base.ui.widget.Loading

/**
 * 请求时的加载框
 */
class LoadingDialog : BaseDialog<Unit>() {

    /** 进行中的请求数，全部结束才关闭 */
    private var requests = 0

    @Composable
    override fun BoxScope.DialogContent() {
        Loading(
            modifier = Modifier
                .align(Alignment.Center)
                .size(60.dp),
            color = Color.Transparent,
            secondColor = Color.White,
        )
    }

    /** 显示加载框执行 block，返回其结果；失败照常抛出 */
    suspend fun <T> startRequest(block: suspend () -> T): T {
        // Two overlapping requests raise the count to 2. The first to finish drops it to 1 and the
        // dialog stays; the second drops it to 0 and dismisses. The finally block also runs on
        // exception or cancellation, so the count is always lowered.
        requests++
        show()
        try {
            return block()
        } finally {
            if (--requests == 0) dismiss()
        }
    }
}
