/*
 * Wraps preview content in the app theme on the background colour, and can fake landscape through
 * LocalConfiguration.
 */
package com.meltavex.app_ui_base.widget

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import com.meltavex.app_ui_base.theme.MainTheme
import com.meltavex.app_ui_base.theme.backgroundColor

/**
 * 预览容器
 * @param isLandscape 以横屏配置预览
 */
@Composable
fun CommonPreView(isLandscape: Boolean = false, content: @Composable () -> Unit) {
    // Copies the current configuration so the override does not touch the shared one; landscape
    // changes only the orientation, not the screen sizes.
    val configuration = Configuration(LocalConfiguration.current).apply {
        if (isLandscape) orientation = Configuration.ORIENTATION_LANDSCAPE
    }
    // Content that reads LocalConfiguration sees the copied value.
    CompositionLocalProvider(LocalConfiguration provides configuration) {
        MainTheme {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(backgroundColor)
                    .statusBarsPadding()
            ) {
                content()
            }
        }
    }
}
