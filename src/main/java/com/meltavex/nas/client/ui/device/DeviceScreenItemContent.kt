/*
 * Builds the item renderer for a lazy device list. It takes a mixed list of marker strings and
 * device objects and returns a composable that looks up one index and draws the matching header,
 * empty notice, action row or device row. Click handlers come from helper functions that receive
 * the dialogs, view models and NavController passed in, so the caller owns those objects. Scan
 * state only sets the loading flag on the nearby header.
 */
package com.meltavex.nas.client.ui.device

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.meltavex.app_ui_base.dialog.AlertDialog
import com.meltavex.app_ui_base.dialog.InputDialog
import com.snowskunk.nas.client.R
import com.meltavex.nas.client.ui.dialog.CreateNasDialog
import com.meltavex.nas.client.ui.dialog.DeviceOfflineDialog
import com.meltavex.nas.client.ui.dialog.RegisterDeviceDialog
import com.meltavex.nas.client.viewmodel.LoginViewModel
import com.meltavex.nas.client.viewmodel.ScannerViewModel
import com.telvevel.base.model.State
import com.telvevel.base.model.StateProgress
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient
import com.telvevel.protocol.model.NasBroadCastInfo

/**
 * 设备列表中每一项的内容
 */
@Composable
internal fun DeviceScreenItemContent(
    items: List<Any>,
    scanState: State,
    createNasDialog: CreateNasDialog,
    inputDialog: InputDialog,
    loadingDialog: LoadingDialog,
    registerDialog: RegisterDeviceDialog,
    offlineDialog: DeviceOfflineDialog,
    viewModel: ScannerViewModel,
    loginViewModel: LoginViewModel,
    navController: NavController,
    alertDialog: AlertDialog
): @Composable LazyItemScope.(index: Int) -> Unit {

    // The lambda is returned rather than drawn here so the lazy list can call it once per index.
    // It captures every parameter, including the items list it reads on each call.
    return (@Composable {
        // getOrNull turns an out-of-range index into null, which falls to the else branch instead
        // of throwing. For example, index 5 on a three-entry list draws the 1dp box. String
        // markers match by equality before the type checks run.
        when (val item = items.getOrNull(it)) {
            "bind_title" -> ListTypeTitle(title = "我的私有云")

            "search_title" -> ListTypeTitle(
                title = "附近的私有云",
                loading = scanState is StateProgress
            )

            "search_empty" -> EmptyDevice()

            "add_item" -> {
                // addDeviceAction is called again on every recomposition, because it is not
                // wrapped in remember like the create action below.
                ActionItem(
                    title = "添加闲云",
                    subTitle = "已有闲云的私有云ID，可手动添加",
                    icon = R.drawable.ic_add_2,
                    onClick = addDeviceAction(
                        inputDialog,
                        loadingDialog,
                        registerDialog,
                        offlineDialog,
                        viewModel,
                        loginViewModel
                    )
                )
            }

            "create_item" -> {
                // remember keyed on createNasDialog keeps the same click handler across
                // recompositions until a different dialog instance is passed.
                ActionItem(
                    title = "创建闲云",
                    subTitle = "创建一个新的私有云",
                    icon = R.drawable.ic_add_1,
                    onClick = remember(createNasDialog) { createNasAction(createNasDialog) }
                )
            }

            is NasDeviceInfoInClient -> {
                // A bound device gets two handlers, one to open it and one to delete it. Both
                // close over this item.
                BindDeviceItem(
                    device = item,
                    onClick = bindDeviceAction(
                        viewModel,
                        loginViewModel,
                        registerDialog,
                        loadingDialog,
                        offlineDialog,
                        navController,
                        item
                    ),
                    onDelClick = unbindDeviceAction(
                        alertDialog,
                        loadingDialog,
                        viewModel,
                        item
                    )
                )
            }

            is NasBroadCastInfo -> {
                // A nearby broadcast device starts a password login with its identify, nasId and
                // httpHost, and null as the last argument.
                SearchDeviceItem(device = item, onClick = {
                    loginByPwd(
                        viewModel,
                        loginViewModel,
                        loadingDialog,
                        registerDialog,
                        offlineDialog,
                        item.identify,
                        item.nasId,
                        item.httpHost,
                        null
                    )
                })
            }

            else -> {
                // Null or unrecognised entries still emit a 1dp empty box, so the slot has
                // content.
                Box(Modifier.size(1.dp))
            }
        }
    })
}
