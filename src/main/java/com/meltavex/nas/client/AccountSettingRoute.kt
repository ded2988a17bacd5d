/*
 * Composable route whose operator invoke lets callers write AccountSettingRoute(entry) to render
 * AccountSettingScreen for a navigation back-stack entry.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.setting.account.AccountSettingScreen

/** Shows AccountSettingScreen. */
internal object AccountSettingRoute {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        AccountSettingScreen()
    }
}
