package com.meltavex.app_ui_base.dialog

import androidx.compose.runtime.Composable
import com.telvevel.base.ui.dialog.localDialogs

/**
 * 在页面内绘制当前 Activity 的弹窗(页面离开后由 Activity 上层的宿主绘制)
 */
@Composable
fun DialogHost() {
    localDialogs.current?.Content()
}
