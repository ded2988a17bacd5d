/*
 * Holds the state behind the member screens of one device: the member list, the chosen and the
 * signed-in member, admin status, and a two-step phone-binding flow built on SendSmsViewModel. On
 * creation it loads the current account's device info and then fetches the members. openMember
 * sets currentMember before it navigates, and updateName, updateUser and isSelf all act on that
 * member, so it must be chosen first. Dialogs are either passed in or found by type in the
 * Activity's dialog registry. Each action returns early when a context or dialog it needs is
 * missing.
 */
package com.meltavex.nas.client.viewmodel

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.meltavex.app_ui_base.dialog.InputDialog
import com.meltavex.app_ui_base.dialog.PermissionDialog
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.nas.client.domain.user_case.GetDeviceInfoUseCase
import com.meltavex.nas.client.domain.user_case.GetVerifyPicUseCase
import com.meltavex.nas.client.domain.user_case.SendSmsCodeUseCase
import com.meltavex.nas.client.ui.dialog.InputBottomDialog
import com.meltavex.nas.client.ui.dialog.PickPicDialog
import com.telvevel.base.model.State
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateIdle
import com.telvevel.base.model.StateProgress
import com.telvevel.base.model.StateSuccess
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.ui.dialog.dialogs
import com.telvevel.base.util.common.toast
import com.telvevel.base.util.permission.launchAppPermissionSetting
import com.telvevel.base.util.permission.requestPermissions
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient
import com.telvevel.client.base.domain.use_case.AddUserUseCase
import com.telvevel.client.base.domain.use_case.BindPhoneUseCase
import com.telvevel.client.base.domain.use_case.GetMemberListUseCase
import com.telvevel.client.base.domain.use_case.UpdateUserInfoUseCase
import com.telvevel.client.base.domain.use_case.UploadAvatarUseCase
import com.telvevel.protocol.model.StoreUser
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Built by Hilt. The SharedPreferences, SMS use case and verify-picture use case are only
 * forwarded to SendSmsViewModel, while the use cases marked internal stay reachable from code in
 * the same module.
 */
@HiltViewModel
class MemberViewModel @Inject constructor(
    private val deviceAPHolder: DeviceAPHolder,
    private val getDeviceInfoUseCase: GetDeviceInfoUseCase,
    private val getMemberListUseCase: GetMemberListUseCase,
    internal val uploadAvatarUseCase: UploadAvatarUseCase,
    internal val updateUserInfoUseCase: UpdateUserInfoUseCase,
    internal val addUserUseCase: AddUserUseCase,
    private val bindPhoneUseCase: BindPhoneUseCase,
    sp: SharedPreferences,
    sendSmsCodeUseCase: SendSmsCodeUseCase,
    getVerifyPic: GetVerifyPicUseCase
): SendSmsViewModel(
    sp = sp,
    sendSmsCodeUseCase = sendSmsCodeUseCase,
    getVerifyPic = getVerifyPic
) {

    /**
     * Whether the phone-binding flow is open. toggleBindPhoneFlag sets it, and finish or a second
     * goNext clears it.
     */
    private val _bindPhoneFlag = MutableStateFlow(false)
    val bindPhoneFlag: StateFlow<Boolean> = _bindPhoneFlag

    /**
     * In this class the step is 0 or 1. goNext moves it from 0 to 1, and goForward and finish
     * return it to 0.
     */
    private val _bindPhoneStep = MutableStateFlow(0)
    val bindPhoneStep: StateFlow<Int> = _bindPhoneStep

    /**
     * Stays null until the getDevice call in init returns, so isAdmin answers false before then.
     */
    private val device = MutableStateFlow<NasDeviceInfoInClient?>(null)

    /**
     * Set to Progress while a fetch runs, then to Success, or to Failed with the exception message
     * or a fallback text.
     */
    private val _fetchMemberState = MutableStateFlow<State>(StateIdle)
    val fetchMemberState: StateFlow<State> = _fetchMemberState

    /**
     * Internal so that same-module code can write it. updateUser rewrites its entries by account.
     */
    internal val _memberList = MutableStateFlow<List<StoreUser>>(emptyList())
    val memberList: StateFlow<List<StoreUser>> = _memberList

    /**
     * Set by openMember. It is the target of updateName, updateUser and isSelf.
     */
    internal val _currentMember = MutableStateFlow<StoreUser?>(null)
    val currentMember: StateFlow<StoreUser?> = _currentMember

    /**
     * The entry whose account equals the signed-in account, found again after each fetch. It stays
     * null when no entry matches.
     */
    private val _selfMember = MutableStateFlow<StoreUser?>(null)
    val selfMember: StateFlow<StoreUser?> = _selfMember

    /**
     * addMember clears this before its checks, so the popup closes even when the add is refused.
     */
    private val _popFlag = MutableStateFlow(false)
    val popFlag: StateFlow<Boolean> = _popFlag

    /**
     * Both calls run in one coroutine, so the device lookup finishes before the member fetch
     * starts. A null currentAccount passes a null deviceId to getDevice.
     */
    init {
        viewModelScope.launch {
            device.value = getDeviceInfoUseCase.getDevice(deviceAPHolder.currentAccount?.deviceId)
            fetchMemberList()
        }
    }

    fun togglePopFlag() {
        _popFlag.value = !popFlag.value
    }

    /**
     * True only when the device's admin is non-null and equals the current account. For example,
     * admin "u1" with current account "u1" gives true, and a device not yet loaded gives false.
     */
    fun isAdmin() : Boolean {
        val admin = device.value?.netInfo?.admin
        return admin != null && admin == deviceAPHolder.currentAccount?.account
    }

    /**
     * Both accounts must be non-null, so a missing currentMember or signed-in account always gives
     * false.
     */
    fun isSelf() : Boolean {
        val caccount = deviceAPHolder.currentAccount?.account
        val target = _currentMember.value?.account
        return caccount != null && target != null && caccount == target
    }

    /**
     * Suspends until the avatar source picker returns a choice, then routes to one path per
     * choice. A context that is not an Activity finds no dialogs and shows nothing.
     */
    suspend fun pickImageType(
        context: Context,
        controller: NavController?
    ) {
        val activity = context as? Activity
        val pickPicDialog = activity
            ?.dialogs
            ?.allDialogs
            ?.filterIsInstance<PickPicDialog>()
            ?.firstOrNull()
        val loadingDialog = activity
            ?.dialogs
            ?.allDialogs
            ?.filterIsInstance<LoadingDialog>()
            ?.firstOrNull()
        val permissionDialog = activity?.dialogs
            ?.allDialogs
            ?.filterIsInstance<PermissionDialog>()
            ?.firstOrNull()

        // A missing PickPicDialog or a dismissed picker gives null, which falls to the empty else
        // branch.
        when(pickPicDialog?.show("上传头像")) {
            PickPicDialog.Item.PHOTO -> {
                // The overload that takes the activity and dialogs runs in a new coroutine, so
                // this call returns without waiting for it.
                viewModelScope.launch {
                    // The dialog is only found on an activity, so activity is set here.
                    activity?.let {
                        pickImageType(
                            it,
                            permissionDialog,
                            context,
                            loadingDialog
                        )
                    }
                }
            }
            PickPicDialog.Item.LOCAL -> {
                val result = requestPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                // Navigates only when no entry of the result is false, that is when every
                // requested permission was granted. An empty result counts as granted.
                if (!result.any { !it.value }) {
                    controller.navigateTo(
                        ApplicationScreen.PAGE_PICK_MEDIA_LIST.info,
                        params = mapOf(
                            "action" to 1,
                            "source" to 0
                        )
                    )
                } else {
                    // Opens the app permission settings only when the dialog returns true. A
                    // missing dialog gives null, and then nothing happens.
                    val showTips =
                        permissionDialog?.display(
                            1,
                            true
                        )
                    if(showTips == true) {
                        launchAppPermissionSetting(context)
                    }
                }
            }
            // PERSONAL and COMMON open the same media page with action 1. Only source differs: 0
            // is local, 1 is personal and 2 is common.
            PickPicDialog.Item.PERSONAL -> {
                controller.navigateTo(
                    ApplicationScreen.PAGE_PICK_MEDIA_LIST.info,
                    params = mapOf(
                        "action" to 1,
                        "source" to 1
                    )
                )
            }
            PickPicDialog.Item.COMMON -> {
                controller.navigateTo(
                    ApplicationScreen.PAGE_PICK_MEDIA_LIST.info,
                    params = mapOf(
                        "action" to 1,
                        "source" to 2
                    )
                )
            }
            else -> {}
        }
    }

    /**
     * A null uri is ignored. The upload runs on the IO dispatcher and gets this view model so it
     * can update member state.
     */
    fun uploadFromMedia(
        context: Context,
        loadingDialog: LoadingDialog?,
        uri: Any?
    ) {
        if (uri == null) return
        viewModelScope.launch(Dispatchers.IO) {
            uploadFromMediaRequest(loadingDialog, this@MemberViewModel, uri, context)
        }
    }

    /**
     * Runs the base finish first, then closes the bind-phone flow at step 0.
     */
    override fun finish() {
        super.finish()
        _bindPhoneFlag.value = false
        _bindPhoneStep.value = 0
    }

    /**
     * The first call at step 0 moves to step 1. The next call resets the step to 0 and closes the
     * flow.
     */
    override fun goNext() {
        if (_bindPhoneStep.value > 0) {
            _bindPhoneStep.value = 0
            _bindPhoneFlag.value = false
        } else {
            _bindPhoneStep.value = 1
        }
    }

    /**
     * Returns to step 0 but leaves the flow open.
     */
    override fun goForward() {
        _bindPhoneStep.value = 0
    }

    fun fetchMemberList() {
        // Set synchronously before the launch, so observers see loading as soon as this is called.
        _fetchMemberState.value = StateProgress()
        viewModelScope.launch {
            try {
                _memberList.value = getMemberListUseCase()
                // Recomputed from the fresh list on every successful fetch.
                _selfMember.value = _memberList.value
                    .find { it.account == deviceAPHolder.currentAccount?.account }
                _fetchMemberState.value = StateSuccess()
            } catch (e: java.lang.Exception) {
                // On failure the earlier member list and selfMember stay as they were.
                _fetchMemberState.value = StateFailed(message = e.message ?: "请求失败")
            }
        }
    }

    /**
     * With no argument it flips the flag: if open it calls finish, if closed it sets true. With an
     * argument, false closes and true opens. For example, false gives bindPhoneFlag?.not() = true,
     * so finish runs.
     */
    fun toggleBindPhoneFlag(bindPhoneFlag: Boolean? = null) {
        if (bindPhoneFlag?.not() ?: _bindPhoneFlag.value) {
            finish()
        } else {
            _bindPhoneFlag.value = true
        }
    }

    fun openMember(
        controller: NavController?,
        storeUser: StoreUser?,
        pageType: Int = 0
    ) {
        // Nothing happens unless both are non-null. currentMember is set before navigating so the
        // detail page can read it, and pageType travels as "page_type".
        if (controller == null
            || storeUser == null
        ) return
        _currentMember.value = storeUser
        controller.navigateTo(
            ApplicationScreen.PAGE_MEMBER_DETAIL.info,
            params = mapOf(
                "page_type" to pageType
            )
        )
    }

    suspend fun addMember(
        context: Context?,
        inputDialog: InputBottomDialog?,
        loadingDialog: LoadingDialog?
    ) {
        // Cleared before the checks so the popup closes even when the call returns early.
        _popFlag.value = false
        // Only admins go on. The dialog runs in a new coroutine, so this returns before the dialog
        // completes.
        if (context == null
            || inputDialog == null
            || !isAdmin()
        ) return
        viewModelScope.launch {
           runAddMemberDialog(inputDialog, loadingDialog, context)
        }
    }

    /**
     * 重置成员密码
     */
    suspend fun resetPwd(
        context: Context?,
        inputDialog: InputBottomDialog?,
        loadingDialog: LoadingDialog?
    ) {
        // Unlike addMember there is no isAdmin check here. A missing loading dialog is passed on
        // as null.
        if (context == null
            || inputDialog == null
        ) return
        viewModelScope.launch {
            resetPwdBlock(inputDialog, loadingDialog, context, this@MemberViewModel)
        }
    }

    /**
     * 修改当前成员的名字
     */
    fun updateName(
        context: Context?,
        inputDialog: InputDialog?,
        loadingDialog: LoadingDialog?
    ) {
        if (context == null
            || inputDialog == null
        ) return
        viewModelScope.launch {
            // The old name is shown as the dialog message. A null result or unchanged text ends
            // the coroutine without a request.
            val lastText = _currentMember.value?.name
            val newText = inputDialog.show(
                title = AnnotatedString("修改姓名"),
                message = lastText ?: "输入姓名",
                cancelText = "取消",
                confirmText = "确定",
                highlightButton = InputDialog.BUTTON_CONFIRM
            )
            if (newText == null
                || newText == lastText
            ) return@launch
            // Without a loading dialog the coroutine ends before any request. The local list
            // changes only after the request succeeds, so a failure leaves it untouched.
            try {
                (loadingDialog ?: return@launch).startRequest { updateNameRequest(this@MemberViewModel, newText) }
                updateUser { it.copy(name = newText) }
                context.toast("修改成功")
            } catch (e: java.lang.Exception) {
                context.toast(e.message ?: "请求失败")
            }
        }
    }

    /**
     * 修改当前用户自己的密码
     */
    suspend fun modifyPwd(context: Context?) {
        // The account field is prefilled from selfMember and read-only. The three password fields
        // are handed to requestModifyPwd once the dialog is confirmed.
        val activity = context as? Activity
        val inputDialog = activity?.dialogs
            ?.allDialogs
            ?.filterIsInstance<InputBottomDialog>()
            ?.firstOrNull()
        val loadingDialog = activity?.dialogs
            ?.allDialogs
            ?.filterIsInstance<LoadingDialog>()
            ?.firstOrNull()
        val inputAccount = InputBottomDialog.InputItem(
            hint = "账号",
            input = MutableStateFlow(selfMember.value?.account),
            enable = false
        )
        val inputOldPwd = InputBottomDialog.InputItem(
            hint = "旧密码",
            keyboardType = KeyboardType.Password
        )
        val inputNewPwd = InputBottomDialog.InputItem(
            hint = "新密码",
            keyboardType = KeyboardType.Password
        )
        val inputCheckPwd = InputBottomDialog.InputItem(
            hint = "确认密码",
            keyboardType = KeyboardType.Password
        )
        val showResult = inputDialog?.show(
            "修改密码",
            "修改",
            *arrayOf(
                inputAccount,
                inputOldPwd,
                inputNewPwd,
                inputCheckPwd
            )
        )
        // Only a true result goes on. A missing dialog gives null and returns here.
        if (showResult != true) return
        // A missing loading dialog returns silently before the request.
        try {
            (loadingDialog ?: return).startRequest { requestModifyPwd(inputOldPwd, inputNewPwd, inputCheckPwd) }
            context.toast("修改密码成功")
        } catch (e: java.lang.Exception) {
            context.toast(e.message ?: "修改密码失败")
        }
    }

    /**
     * Replaces each list entry whose account matches currentMember with block's result and makes
     * that result the new currentMember. A list with no matching entry is left as it was.
     */
    fun updateUser(block: (StoreUser) -> StoreUser) {
        _memberList.value = _memberList.value.map {
            if (it.account == _currentMember.value?.account) {
                block(it)
                    .also {
                        // selfMember follows the change only when the edited member is the
                        // signed-in account.
                        if (isSelf()) {
                            _selfMember.value = it
                        }
                        _currentMember.value = it
                    }
            } else it
        }
    }

    suspend fun bindPhone(
        context: Context?,
        loadingDialog: LoadingDialog?
    ) {
        // The phone is read once before the request, so the stored value matches what was sent. On
        // success toggleBindPhoneFlag(false) calls finish and closes the flow.
        try {
            val phone = phone.value
            (loadingDialog ?: return).startRequest { bindPhoneUseCase(phone, smsCode.value) }
            _selfMember.value = _selfMember.value?.copy(phone = phone)
            toggleBindPhoneFlag(false)
            context?.toast("绑定成功")
        } catch (e: java.lang.Exception) {
            context?.toast(e.message ?: "绑定手机号失败")
        }
    }
}
