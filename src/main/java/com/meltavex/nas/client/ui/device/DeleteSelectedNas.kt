/*
 * Hands the device's netInfo id to deleteNasFromLocal on the view model, and does nothing when the
 * view model is null.
 */
package com.meltavex.nas.client.ui.device

import com.meltavex.nas.client.viewmodel.ScannerViewModel
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient

suspend fun deleteSelectedNas(viewModel: ScannerViewModel?, nasDeviceInfoInClient: NasDeviceInfoInClient) {
    viewModel?.deleteNasFromLocal(nasDeviceInfoInClient.netInfo.id)
}
