/*
 * On a tap, hands the bound file to the click callback. The tap position is not used.
 */
package com.meltavex.nas.client.ui.widget.photo

import androidx.compose.ui.geometry.Offset

import com.telvevel.protocol.model.response.RemoteFile

class MediaItemTapOpen(
    private val onItemClick: (RemoteFile) -> Unit,
    private val media: RemoteFile,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onItemClick(media)
    }
}
