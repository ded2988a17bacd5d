/*
 * Composable route whose operator invoke renders CurrentPhoneScreen, so navigation code can write
 * CurrentPhoneRoute(entry) for a back-stack entry.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.setting.account.CurrentPhoneScreen

/** Shows CurrentPhoneScreen. */
internal object CurrentPhoneRoute {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        CurrentPhoneScreen()
    }
}
