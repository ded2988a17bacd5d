package com.meltavex.nas.client.ui.pick_media

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

@Composable
private fun BoxScope.AlbumSelectorPreview() {
    // visible = true so the popup is drawn in the preview.
    AlbumSelectorPop(visible = true)
}
