/*
 * Shows the system permission settings screen for this route with a fixed argument of 1, and takes
 * nothing from the navigation entry.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.meltavex.app_ui_base.ui.setting.SystemPermissionSettingScreen

/**
 * 系统权限设置
 */
internal object ComposableSingletonsApplicationPage21 {
    @Composable
    fun invoke(
        it: NavBackStackEntry
    ) {
        SystemPermissionSettingScreen(1)
    }
}
