/*
 * Composable route whose operator invoke renders AutoBackUpScreen, so navigation code can write
 * AutoBackUpRoute(entry) for a back-stack entry.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.setting.auto_back_up.AutoBackUpScreen

/** Shows AutoBackUpScreen. */
internal object AutoBackUpRoute {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        AutoBackUpScreen()
    }
}
