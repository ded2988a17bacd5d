/*
 * Shows the create-NAS dialog; createNasAction wraps this in a suspend CoroutineScope lambda, and
 * a null dialog shows nothing.
 */
package com.meltavex.nas.client.ui.device

import kotlinx.coroutines.CoroutineScope
import com.meltavex.nas.client.ui.dialog.CreateNasDialog

fun showCreateNasDialog(dialog: CreateNasDialog?) {
    dialog?.show()
}

/** The create-NAS entry's click: [showCreateNasDialog]. */
fun createNasAction(dialog: CreateNasDialog?): suspend CoroutineScope.() -> Unit = {
    showCreateNasDialog(dialog)
}
