/*
 * Composes PickMediaDetailScreen with the entry's "source" argument.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.media_detail.PickMediaDetailScreen

@Suppress("NON_EXPORTABLE_TYPE")
object PickMediaDetailRoute {

    @Composable
    operator fun invoke(
        it : NavBackStackEntry
    ){
        val arguments = it.arguments
        // source is null only when the entry has no bundle; a bundle lacking the key yields 0.
        PickMediaDetailScreen(
            arguments?.getInt("source")
        )
    }
}
