/*
 * Compose preview that renders one MediaItem from a hand-built MediaDataWrapper, so the item
 * layout can be checked without loading real media.
 */
package com.meltavex.nas.client.ui.pick_media

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meltavex.nas.client.viewmodel.MediaDataWrapper
import com.telvevel.client.base.domain.model.MediaData

/**
 * The wrapper's positional false argument is separate from the isSelected flag passed to
 * MediaItem.
 */
@Composable
private fun BoxScope.MediaItemPreview() {
    // Fixed 200dp sample item, not selected.
    MediaItem(
        modifier = Modifier.size(200.dp),
        MediaDataWrapper(
            media = MediaData(
                type = 1,
                createTime = 2000L,
            ),
            false
        ), isSelected = false
    )
}
