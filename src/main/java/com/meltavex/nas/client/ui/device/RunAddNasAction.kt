/*
 * Forwards the add-NAS click to addNasAction, passing the input, loading, register and offline
 * dialogs and both view models unchanged and in the same order. addDeviceAction captures these
 * arguments in a suspend lambda on CoroutineScope, so the flow runs later in a coroutine when the
 * click fires.
 */
package com.meltavex.nas.client.ui.device

import kotlinx.coroutines.CoroutineScope
import com.meltavex.app_ui_base.dialog.InputDialog
import com.meltavex.nas.client.ui.dialog.DeviceOfflineDialog
import com.meltavex.nas.client.ui.dialog.RegisterDeviceDialog
import com.meltavex.nas.client.viewmodel.LoginViewModel
import com.meltavex.nas.client.viewmodel.ScannerViewModel
import com.telvevel.base.ui.dialog.LoadingDialog

suspend fun runAddNasAction(
    inputDialog: InputDialog?,
    loadingDialog: LoadingDialog?,
    registerDeviceDialog: RegisterDeviceDialog?,
    deviceOfflineDialog: DeviceOfflineDialog?,
    viewModel: ScannerViewModel?,
    loginViewModel: LoginViewModel?
) {
    // All six arguments may be null, and no null check is made here before they are passed on.
    addNasAction(inputDialog, loadingDialog, registerDeviceDialog, deviceOfflineDialog, viewModel, loginViewModel)
}

/** The add-NAS entry's click: runs [runAddNasAction] with these dialogs and view models. */
fun addDeviceAction(
    inputDialog: InputDialog?,
    loadingDialog: LoadingDialog?,
    registerDeviceDialog: RegisterDeviceDialog?,
    deviceOfflineDialog: DeviceOfflineDialog?,
    viewModel: ScannerViewModel?,
    loginViewModel: LoginViewModel?
): suspend CoroutineScope.() -> Unit = {
    runAddNasAction(inputDialog, loadingDialog, registerDeviceDialog, deviceOfflineDialog, viewModel, loginViewModel)
}
