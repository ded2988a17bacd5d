/*
 * Holds one stored composable lambda that shows the graphics verification screen inside a
 * full-screen box.
 */
package com.meltavex.nas.client.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.meltavex.app_ui_base.theme.backgroundColor

/**
 * 图形验证码
 */
object ComposableSingletonsGraphicsVerifyScreenKt {
  /**
   * 图形验证码
   */
  internal val `lambda-1`: @Composable () -> Unit = @Composable {
    // The outer box fills all available space and paints the theme backgroundColor behind the
    // verification screen.
    Box(modifier = Modifier.fillMaxSize().background(color = backgroundColor)) {
      GraphicsVerifyScreen()
    }
  }
}
