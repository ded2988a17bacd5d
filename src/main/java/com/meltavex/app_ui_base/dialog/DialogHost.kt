package com.meltavex.app_ui_base.dialog

import androidx.compose.runtime.Composable
import com.telvevel.base.ui.dialog.localDialogs

/**
 * 页面内的弹窗宿主: 确保当前 Activity 的弹窗层已加上, 弹窗画在页面内容之上
 */
@Composable
fun DialogHost() {
    localDialogs.current?.Content()
}
