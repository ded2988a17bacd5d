/*
 * Routes a bound device's click to directLogin. It passes the scanner and login view models, the
 * register, loading and offline dialogs, the NavController and the device, in that order.
 * bindDeviceAction builds the suspend lambda that the click runs. That lambda receives an isOnline
 * flag but never passes it on, so directLogin gets the same arguments for online and offline
 * devices.
 */
package com.meltavex.nas.client.ui.device

import kotlinx.coroutines.CoroutineScope
import androidx.navigation.NavController
import com.meltavex.nas.client.ui.dialog.DeviceOfflineDialog
import com.meltavex.nas.client.ui.dialog.RegisterDeviceDialog
import com.meltavex.nas.client.viewmodel.LoginViewModel
import com.meltavex.nas.client.viewmodel.ScannerViewModel
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient

suspend fun runDirectLogin(
    viewModel: ScannerViewModel?,
    loginViewModel: LoginViewModel?,
    registerDeviceDialog: RegisterDeviceDialog?,
    loadingDialog: LoadingDialog?,
    deviceOfflineDialog: DeviceOfflineDialog?,
    navController: NavController?,
    nasDeviceInfoInClient: NasDeviceInfoInClient
) {
    // No argument is null-checked here; each one is forwarded exactly as received.
    directLogin(viewModel, loginViewModel, registerDeviceDialog, loadingDialog, deviceOfflineDialog, navController, nasDeviceInfoInClient)
}

/** A bound device's click: logs in to it with [runDirectLogin], whatever its online state shows. */
fun bindDeviceAction(
    viewModel: ScannerViewModel?,
    loginViewModel: LoginViewModel?,
    registerDeviceDialog: RegisterDeviceDialog?,
    loadingDialog: LoadingDialog?,
    deviceOfflineDialog: DeviceOfflineDialog?,
    navController: NavController?,
    nasDeviceInfoInClient: NasDeviceInfoInClient
): suspend CoroutineScope.(isOnline: Boolean) -> Unit = {
    runDirectLogin(viewModel, loginViewModel, registerDeviceDialog, loadingDialog, deviceOfflineDialog, navController, nasDeviceInfoInClient)
}
