package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.pick_folder.PickFolderScreen

/** Shows PickFolderScreen with the "title" and "space" arguments of the entry. */
@Suppress("NON_EXPORTABLE_TYPE")
object PickFolderRoute {
    @Composable
    operator fun invoke(
        it : NavBackStackEntry
    ){
        // A route without a "title" argument (the custom upload folder) shows the fixed text;
        // the pick-folder route declares "title" with its own default "选择目的地".
        val title = it.arguments?.getString("title") ?: "选择存放位置"
        // An empty space argument counts as none.
        val space = it.arguments?.getString("space")?.takeIf { it.isNotEmpty() }
        PickFolderScreen(title, space)
    }
}
