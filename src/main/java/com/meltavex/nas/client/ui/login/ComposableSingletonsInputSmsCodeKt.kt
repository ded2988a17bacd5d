/*
 * Holds one stored composable, run in a BoxScope, that shows the login bottom sheet with
 * initLoginStep set to 1.
 */
package com.meltavex.nas.client.ui.login

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * 输入短信验证码页面
 */
object ComposableSingletonsInputSmsCodeKt {
  /**
   * 输入短信验证码页面
   */
  internal val `lambda-1`: @Composable BoxScope.() -> Unit = @Composable {
    LoginPageBottomSheet(initLoginStep = 1)
  }
}
