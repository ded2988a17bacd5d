/*
 * Route object whose invocation composes SplashScreen for a navigation back stack entry, reading
 * none of its arguments.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.SplashScreen

@Suppress("NON_EXPORTABLE_TYPE")
object SplashRoute {
    @Composable
    operator fun invoke(
        it : NavBackStackEntry
    ){
        SplashScreen()
    }
}
