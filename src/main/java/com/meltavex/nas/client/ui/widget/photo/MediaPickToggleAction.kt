package com.meltavex.nas.client.ui.widget.photo

import com.meltavex.nas.client.viewmodel.BaseRemoteMediaViewModel

class MediaPickToggleAction(private val vm: BaseRemoteMediaViewModel?) : () -> Unit {
    override fun invoke() {
        // A null vm makes this a no-op; otherwise pick state toggles.
        vm?.togglePickState()
    }
}
