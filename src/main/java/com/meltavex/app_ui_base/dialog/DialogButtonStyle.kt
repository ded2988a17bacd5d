package com.meltavex.app_ui_base.dialog

import androidx.compose.ui.text.TextStyle

/**
 * 弹窗按钮样式
 */
class DialogButtonStyle(val textStyle: TextStyle)
