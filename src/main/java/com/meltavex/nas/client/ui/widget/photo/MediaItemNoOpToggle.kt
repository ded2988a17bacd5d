/*
 * A selection callback that ignores both the file and the selected flag.
 */
package com.meltavex.nas.client.ui.widget.photo

import com.telvevel.protocol.model.response.RemoteFile

object MediaItemNoOpToggle : (RemoteFile, Boolean) -> Unit {
    override fun invoke(file: RemoteFile, selected: Boolean) {
        // do nothing
    }
}
