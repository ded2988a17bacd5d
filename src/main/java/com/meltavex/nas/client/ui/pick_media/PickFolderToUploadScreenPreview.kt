/*
 * Preview that renders PickFolderToUploadScreen, called with no arguments, from a BoxScope
 * receiver.
 */
package com.meltavex.nas.client.ui.pick_media

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

@Composable
private fun BoxScope.PickFolderToUploadScreenPreview() {
    PickFolderToUploadScreen()
}
