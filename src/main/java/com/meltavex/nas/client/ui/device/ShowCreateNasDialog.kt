package com.meltavex.nas.client.ui.device

import com.meltavex.nas.client.ui.dialog.CreateNasDialog

/**
 * A null dialog is ignored, so nothing is shown and nothing throws.
 */
fun showCreateNasDialog(dialog: CreateNasDialog?) {
    dialog?.show()
}
