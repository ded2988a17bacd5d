/*
 * Holds one stored composable, run in a BoxScope, that dims the whole screen and shows the
 * LoginOrRegister panel pinned to its bottom edge.
 */
package com.meltavex.nas.client.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * 输入手机号页面
 */
object ComposableSingletonsInputPhoneKt {
  /**
   * 输入手机号页面
   */
  internal val `lambda-1`: @Composable BoxScope.() -> Unit = @Composable {
    // Black at alpha 0.5 makes a half-transparent overlay, so whatever is drawn beneath stays
    // partly visible.
    Box(modifier=Modifier.fillMaxSize().background(Color.Black.copy(alpha=0.5f))) {
      // The alignment applies inside the full-size overlay, placing the panel at bottom centre.
      Box(modifier=Modifier.align(alignment=Alignment.BottomCenter)) {
        LoginOrRegister(pageType = 0) // 新用户注册
      }
    }
  }
}
