/*
 * Asks for confirmation with the alert dialog and, when it yields 1, runs deleteSelectedNas for
 * the device inside the loading dialog's startRequest. unbindDeviceAction wraps this call as a
 * suspend CoroutineScope lambda for a click.
 */
package com.meltavex.nas.client.ui.device

import kotlinx.coroutines.CoroutineScope
import com.meltavex.app_ui_base.dialog.AlertDialog
import com.meltavex.nas.client.ui.dialog.showDeleteNas
import com.meltavex.nas.client.viewmodel.ScannerViewModel
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient

suspend fun confirmAndDeleteNas(
    alertDialog: AlertDialog?,
    loadingDialog: LoadingDialog?,
    viewModel: ScannerViewModel?,
    nasDeviceInfoInClient: NasDeviceInfoInClient
) {
    // With a null alertDialog, res is null, so nothing gets deleted.
    val res = alertDialog?.showDeleteNas()
    // Deletion only runs when the dialog returns 1
    if (res == 1) {
        // If loadingDialog is null, the deletion is skipped even after confirmation.
        loadingDialog?.startRequest { deleteSelectedNas(viewModel, nasDeviceInfoInClient) }
    }
}

/** A bound device's delete click: [confirmAndDeleteNas] for that device. */
fun unbindDeviceAction(
    alertDialog: AlertDialog?,
    loadingDialog: LoadingDialog?,
    viewModel: ScannerViewModel?,
    nasDeviceInfoInClient: NasDeviceInfoInClient
): suspend CoroutineScope.() -> Unit = {
    confirmAndDeleteNas(alertDialog, loadingDialog, viewModel, nasDeviceInfoInClient)
}
