/*
 * Navigation destination that renders the upload task queue screen and ignores the back-stack
 * entry it receives.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.meltavex.nas.client.ui.upload.UploadTaskQueueScreen

object ComposableSingletonsApplicationPage17 {
    @JvmStatic
    @Composable
    operator fun invoke(it: NavBackStackEntry) {
        UploadTaskQueueScreen()
    }
}
