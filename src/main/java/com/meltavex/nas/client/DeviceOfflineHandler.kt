package com.meltavex.nas.client

import androidx.navigation.NavController
import com.meltavex.nas.client.ui.dialog.DeviceOfflineDialog
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.telvevel.base.ui.dialog.LoadingDialog

// When the device is not online, asks the user and logs out on confirmation.
private suspend fun handleDeviceOffline(
    online: Boolean,
    offlineDialog: DeviceOfflineDialog?,
    loadingDialog: LoadingDialog?,
    mainVM: MainViewModel,
    navController: NavController
) {
    if (online) return
    // A missing dialog or a null result returns here; only an explicit true goes on.
    val needLogout = offlineDialog?.showForResult(false) ?: return
    if (!needLogout) return
    // Logout runs only through the loading dialog.
    loadingDialog?.startRequest {
        mainVM.logout(navController, false)
    }
}

/**
 * The collector of a device's online state: each value goes to [handleDeviceOffline] with the
 * dialogs, view model and controller given here; without a controller nothing is done.
 */
internal fun deviceOnlineAction(
    offlineDialog: DeviceOfflineDialog?,
    loadingDialog: LoadingDialog?,
    mainVM: MainViewModel,
    navController: NavController?
): suspend (Boolean) -> Unit = { online ->
    if (navController != null) {
        handleDeviceOffline(online, offlineDialog, loadingDialog, mainVM, navController)
    }
}
