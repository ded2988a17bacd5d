/*
 * Composes WebScreen from the entry's "title" and "web_url" string arguments.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.app_ui_base.ui.web.WebScreen

@Suppress("NON_EXPORTABLE_TYPE")
object WebRoute {
    @Composable
    operator fun invoke(
        it : NavBackStackEntry
    ){
        val arguments = it.arguments
        // Either value is null when the bundle or its key is absent.
        WebScreen(arguments?.getString("title"), arguments?.getString("web_url"))
    }
}
