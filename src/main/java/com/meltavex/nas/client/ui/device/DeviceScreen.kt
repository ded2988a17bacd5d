/*
 * Renders the device-selection screen: bound devices, devices found by scanning, entries to create
 * or add a NAS, feedback and intro links, and a help popup. It takes a ScannerViewModel and a
 * LoginViewModel from BaseViewModel.record and the navigation back stack, and takes the dialog
 * instances from the activity. Tapping a device runs directLogin, which logs in with a stored
 * account or falls back to loginByPwd. addNasAction asks for an ID, fetches the remote device and
 * then calls loginByPwd, which requests device info from the local host, then from the remote
 * host, and may ask for registration before initLoginType. On failure, these paths set the
 * device's online status to false and show the offline dialog.
 */
package com.meltavex.nas.client.ui.device

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavController
import com.google.accompanist.insets.navigationBarsPadding
import com.google.accompanist.insets.statusBarsPadding
import com.meltavex.app_ui_base.dialog.AlertDialog
import com.meltavex.app_ui_base.dialog.InputDialog
import com.meltavex.app_ui_base.theme.MainColor
import com.meltavex.app_ui_base.theme.MainTextColor
import com.meltavex.app_ui_base.theme.SecondTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.ui.widget.HelpPopInClient
import com.meltavex.app_ui_base.ui.widget.MenuButton
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.ui.dialog.CreateNasDialog
import com.meltavex.nas.client.ui.dialog.DeviceOfflineDialog
import com.meltavex.nas.client.ui.dialog.RegisterDeviceDialog
import com.meltavex.nas.client.ui.login.LoginPageBottomSheet
import com.meltavex.nas.client.viewmodel.LoginViewModel
import com.meltavex.nas.client.viewmodel.ScannerViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateIdle
import com.telvevel.base.model.StateProgress
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.util.lifecycle.onEachEvent
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient
import com.telvevel.protocol.model.NasBroadCastInfo
import com.telvevel.protocol.model.NasDeviceInfoRemote

@Composable
fun MyDeviceScreen() {
    // Reuse the view model recorded for its screen, otherwise create one for the current owner and record it
    val viewModel: ScannerViewModel? = getNavController()?.let { navController ->
        val vmName = ScannerViewModel::class.java.name
        // The record is keyed by the class name, and info.screen is the route that was current
        // when that view model was first created here.
        val info = BaseViewModel.record[vmName]
        // Without a current destination there is no route to record, so the lookup yields null and
        // the screen falls back to plain rows.
        val route = navController.currentBackStackEntry?.destination?.route ?: return@let null
        // getBackStackEntry throws when the recorded route is no longer on the back stack; that
        // case counts as no entry, so a new view model is created and the record is overwritten.
        val backStackEntry = if (info == null) null else try {
            navController.getBackStackEntry(info.screen)
        } catch (e: Exception) {
            null
        }
        if (backStackEntry == null) {
            // hiltViewModel() is scoped to the current back stack owner; runCatching turns a
            // creation failure into null, and only a successful creation is recorded with its
            // route and hashCode.
            runCatching { hiltViewModel<ScannerViewModel>() }.getOrNull()?.also {
                BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
            }
        } else if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) {
            // A destroyed owner gives no view model at all, and no replacement is created or
            // recorded.
            null
        } else {
            // Asking for the view model from the recorded entry returns the instance held by that
            // screen, so both screens share its state.
            runCatching { hiltViewModel<ScannerViewModel>(backStackEntry) }.getOrNull()
        }
    }
    // Same lookup as above, for the login view model and its own record key.
    val loginViewModel: LoginViewModel? = getNavController()?.let { navController ->
        val vmName = LoginViewModel::class.java.name
        val info = BaseViewModel.record[vmName]
        val route = navController.currentBackStackEntry?.destination?.route ?: return@let null
        val backStackEntry = if (info == null) null else try {
            navController.getBackStackEntry(info.screen)
        } catch (e: Exception) {
            null
        }
        if (backStackEntry == null) {
            runCatching { hiltViewModel<LoginViewModel>() }.getOrNull()?.also {
                BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
            }
        } else if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) {
            null
        } else {
            runCatching { hiltViewModel<LoginViewModel>(backStackEntry) }.getOrNull()
        }
    }
    // Set to true by the menu button and passed to HelpPopInClient.
    val helpPopFlag = remember { mutableStateOf(false) }
    // When the context is not an Activity this is null, and every dialog below is null too.
    val dialogs = (LocalContext.current as? Activity)?.getDialogs()
    // Only the first dialog of each type is used; any later instances of the same type are
    // ignored.
    val offlineDialog = dialogs?.allDialogs?.firstOrNull { it is DeviceOfflineDialog } as? DeviceOfflineDialog
    val loadingDialog = dialogs?.allDialogs?.firstOrNull { it is LoadingDialog } as? LoadingDialog
    val alertDialog = dialogs?.allDialogs?.firstOrNull { it is AlertDialog } as? AlertDialog
    val registerDialog = dialogs?.allDialogs?.firstOrNull { it is RegisterDeviceDialog } as? RegisterDeviceDialog
    val createNasDialog = dialogs?.allDialogs?.firstOrNull { it is CreateNasDialog } as? CreateNasDialog
    val inputDialog = dialogs?.allDialogs?.firstOrNull { it is InputDialog } as? InputDialog
    // On each resume, a scan that ended in StateFailed is started again; other scan states are
    // left alone.
    onEachEvent {
        if (it == Lifecycle.Event.ON_RESUME) {
            if (viewModel?.state?.value is StateFailed) {
                viewModel?.startScan()
            }
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .click(ripple = false) {
                // Tapping the background restarts the scan, but not while one is in progress, so
                // repeated taps never start overlapping scans.
                if (viewModel?.state?.value !is StateProgress) {
                    viewModel?.startScan()
                }
            }
    ) {
        // With no view model, devices and scanState are null; the isNullOrEmpty checks below treat
        // a null list as empty.
        val devices = viewModel?.devices?.collectAsState(initial = emptyList())?.value
        // collectAsState without an initial value reads the flow's current value, so no initial
        // value is given here.
        val bindDevices = viewModel?.bindDevices?.collectAsState()?.value ?: emptyList()
        val scanState = viewModel?.state?.collectAsState(initial = StateIdle)?.value
        val navController = getNavController()
        // The same 40 dp sets the title box height and the list's top padding, so the list starts
        // right under the title.
        val topBarHeight = 40
        Box(
            Modifier
                .statusBarsPadding()
                .height(topBarHeight.dp)
                .align(Alignment.TopCenter),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "闲云",
                color = MainTextColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
        // Section keys are mixed with the device entries
        val items = mutableListOf<Any>()
        // Example: one bound device and none found gives bind_title, device, search_title,
        // search_empty; with neither list, it gives search_title, search_empty, create_item,
        // add_item.
        if (!bindDevices.isNullOrEmpty()) {
            items.add("bind_title")
            items.addAll(bindDevices)
        }
        items.add("search_title")
        if (devices.isNullOrEmpty()) {
            items.add("search_empty")
        }
        if (devices.isNullOrEmpty() && bindDevices.isNullOrEmpty()) {
            // The create and add entries appear only when both lists are empty; otherwise they
            // stay reachable through the help popup.
            items.add("create_item")
            items.add("add_item")
        }
        // Found devices always come after search_title, so they sit in the search section.
        if (!devices.isNullOrEmpty()) {
            items.addAll(devices)
        }
        // In the activity, with its dialogs and view models, each item renders through
        // DeviceScreenItemContent; the plain rows below serve where those are missing.
        val itemContent = if (scanState != null && createNasDialog != null && inputDialog != null &&
            loadingDialog != null && registerDialog != null && offlineDialog != null && viewModel != null &&
            loginViewModel != null && navController != null && alertDialog != null
        ) DeviceScreenItemContent(
            items, scanState, createNasDialog, inputDialog, loadingDialog, registerDialog, offlineDialog,
            viewModel, loginViewModel, navController, alertDialog
        ) else null
        // The top padding follows the status bar inset, and the bottom 30 dp plus the navigation
        // bar inset keep the last rows off the bottom links.
        LazyColumn(
            modifier = Modifier
                .statusBarsPadding()
                .padding(top = topBarHeight.dp)
                .fillMaxSize()
                .padding(bottom = 30.dp)
                .navigationBarsPadding()
        ) {
            // Rendering is driven by index, so the order built above is the order shown.
            items(items.size) { index ->
                val item = items[index]
                // Devices are checked before the string keys; a device found by broadcast shows as a
                // search item, and an item of any other type renders nothing.
                if (itemContent != null) itemContent(index) else if (item is NasDeviceInfoInClient) {
                    Text(
                        text = "${item.netInfo.nas_id}",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(10.dp)
                            .click {
                                // Runs the stored-account or password login for this bound device;
                                // a null view model or dialog is passed through and handled
                                // inside.
                                directLogin(
                                    viewModel, loginViewModel, registerDialog, loadingDialog,
                                    offlineDialog, navController, item
                                )
                            },
                        color = MainTextColor,
                        fontSize = 14.sp
                    )
                } else when (item) {
                    "bind_title" -> Text(
                        text = "已绑定设备",
                        modifier = Modifier.padding(10.dp),
                        color = SecondTextColor,
                        fontSize = 12.sp
                    )
                    "search_title" -> Row(
                        Modifier.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = "搜索到的设备", color = SecondTextColor, fontSize = 12.sp)
                        // The small spinner beside the search title shows only while a scan is in
                        // progress.
                        if (scanState is StateProgress) {
                            Spacer(modifier = Modifier.width(5.dp))
                            CircularProgressIndicator(Modifier.size(12.dp))
                        }
                    }
                    "search_empty" -> Text(
                        text = "未发现设备",
                        modifier = Modifier.padding(10.dp),
                        color = SecondTextColor,
                        fontSize = 12.sp
                    )
                    "create_item" -> Text(
                        text = "创建NAS",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(10.dp)
                            .click { createNasDialog?.show() },
                        color = MainColor,
                        fontSize = 14.sp
                    )
                    "add_item" -> Text(
                        text = "添加NAS",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(10.dp)
                            .click {
                                // Same add flow as the help popup's second action.
                                addNasAction(
                                    inputDialog, loadingDialog, registerDialog, offlineDialog,
                                    viewModel, loginViewModel
                                )
                            },
                        color = MainColor,
                        fontSize = 14.sp
                    )
                    // Logs in by password using the identify, nasId and httpHost it announced.
                    is NasBroadCastInfo -> SearchDeviceItem(device = item, onClick = {
                        loginByPwd(
                            viewModel, loginViewModel, loadingDialog, registerDialog,
                            offlineDialog, item.identify, item.nasId, item.httpHost, null
                        )
                    })
                }
            }
        }
        // Shared by the feedback row and the menu button, so both keep the same distance from the
        // screen edge.
        val edgePadding = 10
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .click(ripple = false) {
                    // Opens the feedback page with a "login" argument of false.
                    navController?.navigateTo(ApplicationScreen.PAGE_FEED_BACK.info, mapOf("login" to false))
                }
                .navigationBarsPadding()
                .padding(edgePadding.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ResImage(Modifier.height(15.dp), R.drawable.ic_feedback)
            Spacer(modifier = Modifier.width(5.dp))
            Text(text = "吐个槽", color = MainColor, fontSize = 12.sp)
        }
        // The search page's link to the intro page, above the feedback row as it is there.
        Text(
            text = "闲置手机如何变成NAS设备? 点此了解",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 40.dp)
                .click(ripple = false) {
                    // Opens the welcome page with a "back" argument of true.
                    navController?.navigateTo(ApplicationScreen.PAGE_WELCOME.info, mapOf("back" to true))
                },
            color = MainColor,
            fontSize = 12.sp
        )
        MenuButton(
            Modifier
                .statusBarsPadding()
                .align(Alignment.TopEnd)
                .padding(end = edgePadding.dp)
                .size(TOP_BAR_HEIGHT)
        ) {
            helpPopFlag.value = true
        }
        // The popup offers the same two actions as the list entries: the create dialog and
        // addNasAction.
        HelpPopInClient(helpPopFlag, {
            createNasDialog?.show()
        }) {
            addNasAction(inputDialog, loadingDialog, registerDialog, offlineDialog, viewModel, loginViewModel)
        }
        // Gets the login view model even when it is null.
        LoginPageBottomSheet(loginViewModel)
    }
}

/**
 * Asks for a NAS ID, looks up the remote device behind the loading dialog, then runs the password
 * login with that device's ID and hosts. A cancelled or empty input ends the action silently.
 */
internal suspend fun addNasAction(
    inputDialog: InputDialog?,
    loadingDialog: LoadingDialog?,
    registerDialog: RegisterDeviceDialog?,
    offlineDialog: DeviceOfflineDialog?,
    viewModel: ScannerViewModel?,
    loginViewModel: LoginViewModel?
) {
    // The pushed styles are never popped, so each one stacks on the previous: the 6 sp gap line
    // keeps the bold main color, and the 12 sp line replaces the color and size but stays bold,
    // all centered by the paragraph style.
    val tip = AnnotatedString.Builder().apply {
        pushStyle(ParagraphStyle(textAlign = TextAlign.Center))
        pushStyle(SpanStyle(color = MainTextColor, fontSize = 16.sp, fontWeight = FontWeight.Bold))
        append("提示")
        pushStyle(SpanStyle(fontSize = 6.sp))
        append("\n \n")
        pushStyle(SpanStyle(color = SecondTextColor, fontSize = 12.sp))
        append("私有云ID可在“闲云NAS”App主页查看")
    }
    // A null result (no dialog) and an empty string both return before any request is made.
    val inputNasId = inputDialog?.show(
        tip.toAnnotatedString(),
        "输入闲云的私有云ID",
        cancelText = "取消",
        confirmText = "添加",
        highlightButton = InputDialog.BUTTON_CONFIRM
    ).takeIf { !it.isNullOrEmpty() } ?: return
    // Declared outside the try so the catch can mark the device offline, but only once its ID is
    // known; a failed lookup only shows the dialog.
    var deviceId: String? = null
    try {
        val pair = loadingDialog?.startRequest {
            viewModel?.getRemoteDevice(inputNasId)
        }
        // A null pair (no loading dialog, no view model or no result) throws here and lands in the
        // catch, which shows the offline dialog.
        val remote = pair!!.first
        val deviceInfo = pair.second
        deviceId = remote.id
        // The remote record supplies the device ID and nasId, and the second value supplies the
        // local and remote hosts.
        loginByPwd(
            viewModel, loginViewModel, loadingDialog, registerDialog, offlineDialog,
            remote.id, remote.nasId, deviceInfo.local, deviceInfo.remote
        )
    } catch (e: Exception) {
        if (deviceId != null) {
            viewModel?.getOnlineStatus(deviceId)?.value = false
        }
        offlineDialog?.show()
    }
}

/**
 * Logs in directly when an account with both name and password is stored for the device; otherwise
 * it moves to the password flow.
 */
internal suspend fun directLogin(
    viewModel: ScannerViewModel?,
    loginViewModel: LoginViewModel?,
    registerDialog: RegisterDeviceDialog?,
    loadingDialog: LoadingDialog?,
    offlineDialog: DeviceOfflineDialog?,
    navController: NavController?,
    item: NasDeviceInfoInClient
) {
    val account = loginViewModel?.getAccountByDeviceId(item.netInfo.id)
    // Both account and pwd must be non-empty; if either is missing, the password flow below runs.
    if (!account?.account.isNullOrEmpty() && !account?.pwd.isNullOrEmpty()) {
        // Without a loading dialog the stored-account login is skipped entirely and nothing is
        // shown.
        if (loadingDialog == null) return
        try {
            loadingDialog.startRequest {
                loginViewModel?.login(navController, item)
            }
        } catch (e: Exception) {
            // A failed login marks this device offline and shows the offline dialog.
            viewModel?.getOnlineStatus(item.netInfo.id)?.value = false
            offlineDialog?.show()
        }
        // Returning here keeps a stored-account attempt, even a failed one, from also starting the
        // password flow.
        return
    }
    // Uses the device's own httpHost as the local host and the stored account's remoteHost, if
    // any, as the fallback.
    loginByPwd(
        viewModel, loginViewModel, loadingDialog, registerDialog, offlineDialog,
        item.netInfo.id, item.netInfo.nas_id, item.netInfo.httpHost, account?.remoteHost
    )
}

internal suspend fun loginByPwd(
    viewModel: ScannerViewModel?,
    loginViewModel: LoginViewModel?,
    loadingDialog: LoadingDialog?,
    registerDialog: RegisterDeviceDialog?,
    offlineDialog: DeviceOfflineDialog?,
    deviceId: String,
    nasId: String?,
    localHost: String?,
    remoteHost: String?
) {
    // Try the local host first and fall back to the remote one
    val result = loadingDialog?.startRequest {
        // A null localHost throws at the !!, so the attempt fails and the remote host is tried;
        // with a null viewModel the call yields a successful null instead.
        runCatching {
            viewModel?.requestDevice?.invoke(localHost!!)
        }.takeIf { it.isSuccess } ?: runCatching {
            viewModel?.requestDevice?.invoke(remoteHost!!)
        }
    } ?: return
    // Reached only when both hosts failed, for example when localHost and remoteHost are both
    // null.
    if (result.isFailure) {
        viewModel?.getOnlineStatus(deviceId)?.value = false
        offlineDialog?.show()
        return
    }
    try {
        // The remote info is null when there is no view model to make the request.
        val remote: NasDeviceInfoRemote? = result.getOrNull()
        // An empty admin, or no remote info at all, means the device needs registering; only a
        // dialog result of 1 continues, any other value ends the login.
        if (remote?.admin.isNullOrEmpty()) {
            val ret = registerDialog?.showWithResult()
            if (ret != 1) return
        }
        loginViewModel?.initLoginType(
            deviceId,
            nasId,
            if (remote == null) null else "http://${remote.address}:${remote.httpPort}",
            remoteHost,
            remote
        )
    } catch (e: Exception) {
        // A failure during registration or login setup is handled like an unreachable device.
        viewModel?.getOnlineStatus(deviceId)?.value = false
        offlineDialog?.show()
    }
}
