package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.pick_folder.PickFolderScreen

/** Shows PickFolderScreen with the "title" and "space" arguments of the entry. */
internal object PickFolderRoute {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Missing arguments or a missing "title" key fall back to the fixed default title.
        val title = entry.arguments?.getString("title") ?: "选择目的地"
        // An empty space argument counts as none.
        val space = entry.arguments?.getString("space")?.takeIf { it.isNotEmpty() }
        PickFolderScreen(title, space)
    }
}
