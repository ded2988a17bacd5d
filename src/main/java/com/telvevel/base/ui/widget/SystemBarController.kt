/*
 * Sets the colours and icon contrast of the status and navigation bars on one Window. The
 * composable accessor builds a new controller for the current Activity's window on each read.
 */
package com.telvevel.base.ui.widget

import android.app.Activity
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat

/**
 * 状态栏、导航栏的颜色与图标深浅
 */
class SystemBarController(private val window: Window) {
    /**
     * This is a getter, so a new insets controller is fetched on every access.
     */
    private val insetsController get() = WindowCompat.getInsetsController(window, window.decorView)

    fun setStatusBarColor(color: Color, darkIcons: Boolean) {
        window.statusBarColor = color.toArgb()
        // true marks the bar as light, so its icons are drawn dark.
        insetsController.isAppearanceLightStatusBars = darkIcons
    }

    fun setSystemBarsColor(color: Color, darkIcons: Boolean) {
        setStatusBarColor(color, darkIcons)
        window.navigationBarColor = color.toArgb()
        insetsController.isAppearanceLightNavigationBars = darkIcons
    }
}

/** 当前 Activity 窗口的系统栏，不在 Activity 中时为 null */
object localSystemBarController {
    /**
     * This is null when the Context is not itself an Activity.
     */
    val current: SystemBarController?
        @Composable @ReadOnlyComposable get() = (LocalContext.current as? Activity)?.window?.let(::SystemBarController)
}
