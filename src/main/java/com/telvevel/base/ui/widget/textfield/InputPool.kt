/*
 * Clears the focus in this view's window and hides the soft keyboard when the calling composable
 * leaves composition.
 */
package com.telvevel.base.ui.widget.textfield

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

/**
 * 绑定一组输入框：这组输入离开界面（如弹窗关闭）时清除其焦点并收起键盘
 */
@Composable
fun bindInputPool() {
    val view = LocalView.current
    DisposableEffect(view) {
        onDispose {
            // Focus is searched from the root view, so a focused field anywhere in the window is
            // cleared.
            view.rootView.findFocus()?.clearFocus()
            (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
