/*
 * On a long press, toggles pick mode first and then marks the pressed file as selected. The press
 * position is ignored.
 */
package com.meltavex.nas.client.ui.widget.photo

import androidx.compose.ui.geometry.Offset

import com.telvevel.protocol.model.response.RemoteFile

class MediaItemLongPressToggle(
    private val onTogglePickMode: () -> Unit,
    private val onToggleClick: (RemoteFile, Boolean) -> Unit,
    private val media: RemoteFile,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onTogglePickMode()
        onToggleClick(media, true)
    }
}
