/*
 * Shows UploadTaskQueueScreen inside a box that fills the whole screen and paints it with the
 * theme's background colour.
 */
package com.meltavex.nas.client.ui.upload

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.meltavex.app_ui_base.theme.backgroundColor

internal val uploadTaskQueueContent: @Composable () -> Unit = {
    Box(
        modifier = Modifier.fillMaxSize().background(backgroundColor)
    ) {
        UploadTaskQueueScreen()
    }
}
