package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.pick_folder.PickFolderScreen

@Suppress("NON_EXPORTABLE_TYPE")
object PickFolderRoute {
    @Composable
    operator fun invoke(
        it : NavBackStackEntry
    ){
        // No entry arguments are read; the text passed is always fixed.
        PickFolderScreen("选择存放位置")
    }
}
