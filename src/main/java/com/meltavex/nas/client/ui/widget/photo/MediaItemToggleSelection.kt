/*
 * Forwards one file's selection change to the view model, wrapped in a one-item list. With no view
 * model it does nothing.
 */
package com.meltavex.nas.client.ui.widget.photo

import com.meltavex.nas.client.viewmodel.BaseRemoteMediaViewModel
import com.telvevel.protocol.model.response.RemoteFile

import kotlin.collections.listOf

class MediaItemToggleSelection(private val vm: BaseRemoteMediaViewModel?) :
    (RemoteFile, Boolean) -> Unit {
    override fun invoke(file: RemoteFile, selected: Boolean) {
        vm?.toggleItem(selected, listOf(file))
    }
}
