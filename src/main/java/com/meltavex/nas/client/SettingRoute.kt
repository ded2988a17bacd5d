/*
 * Composable route whose operator invoke renders SettingScreen, so callers can write
 * SettingRoute(entry) for a back-stack entry.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.setting.SettingScreen

/** Shows SettingScreen. */
internal object SettingRoute {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        SettingScreen()
    }
}
