package com.meltavex.nas.client.ui.pick_media

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.meltavex.nas.client.viewmodel.IMedia

@Composable
private fun BoxScope.AlbumSelectorPreview() {
    // previewPopVisible = true so the popup is drawn in the preview.
    AlbumSelectorPop<IMedia>(previewPopVisible = true)
}
