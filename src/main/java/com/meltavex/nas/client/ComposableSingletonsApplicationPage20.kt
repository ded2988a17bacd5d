/*
 * Shows the settings screen for this route, always with login set to false, and reads nothing from
 * the back stack entry.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.meltavex.nas.client.ui.setting.SettingScreen

/**
 * 设置
 */
internal object ComposableSingletonsApplicationPage20 {
    @Composable
    fun invoke(
        it: NavBackStackEntry
    ) {
        SettingScreen(login = false)//可选登出
    }
}
