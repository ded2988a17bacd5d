/*
 * Drives signing in to, or registering on, a NAS device. initLoginType must run first: it stores
 * the target device's id and hosts, points DeviceAPHolder at that device, and picks the starting
 * step from the remote device info. The no-client login overload then reads those stored fields
 * and the form flows and calls LoginDeviceUseCase. Only if that call returns without throwing does
 * it report the result to the analytics agent and navigate to the main page. The overload taking a
 * client skips the stored fields and uses the saved bound account's credentials instead.
 */
package com.meltavex.nas.client.viewmodel

import android.content.SharedPreferences
import androidx.navigation.NavController
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.nas.client.domain.user_case.GetVerifyPicUseCase
import com.meltavex.nas.client.domain.user_case.SendSmsCodeUseCase
import com.tendcloud.tenddata.TCAgent
import com.tendcloud.tenddata.TDProfile
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.DeviceAccount
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.client.base.domain.use_case.LoginDeviceUseCase
import com.telvevel.protocol.model.NasDeviceInfoRemote
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val loginDeviceUseCase: LoginDeviceUseCase,
    private val deviceAPHolder: DeviceAPHolder,
    getVerifyPic: GetVerifyPicUseCase,
    sp: SharedPreferences,
    sendSmsCodeUseCase: SendSmsCodeUseCase
) : SendSmsViewModel(sp, sendSmsCodeUseCase, getVerifyPic) {

    /**
     * These four fields are written only by initLoginType and read by login(controller).
     */
    private var targetDeviceId: String = ""
    private var targetDeviceNasId: String? = null
    private var targetDeviceLocalHost: String? = null
    private var targetDeviceRemoteHost: String? = null

    val agree = MutableStateFlow<Boolean>(false)

    private val _loginStep = MutableStateFlow(-1)
    val loginStep: StateFlow<Int> = _loginStep
    /**
     * Keeps the step chosen at init, so login still knows whether this is a registration (0) after
     * loginStep is reset.
     */
    var initStep: Int = -1
        private set
    val pwd = MutableStateFlow("")
    val confirmPwd = MutableStateFlow("")


    private val registerErrorChannel = Channel<String>(Channel.BUFFERED)
    val registerErrorEvent = registerErrorChannel.receiveAsFlow()

    private val loginErrorChannel = Channel<String>(Channel.BUFFERED)
    val loginErrorEvent = loginErrorChannel.receiveAsFlow()


    /**
     * Resets only the step and password; confirmPwd, agree and the stored target device are kept.
     */
    override fun finish() {
        super.finish()
        _loginStep.value = -1
        pwd.value = ""
    }

    override fun goNext() {
    }

    override fun goForward() {
        _loginStep.value = -1
    }

    /**
     * Scans the current snapshot of bound devices and returns the first account with a matching
     * id, or null.
     */
    fun getAccountByDeviceId(deviceId: String): DeviceAccount? {
        deviceAPHolder.bindDevices.value.forEach {
            if (it.deviceId == deviceId) return it
        }
        return null
    }

    fun initLoginType(
        deviceId: String,
        targetDeviceNasId: String?,
        targetDeviceLocalHost: String?,
        targetDeviceRemoteHost: String?,
        remote: NasDeviceInfoRemote?
    ) {
        this.targetDeviceId = deviceId
        this.targetDeviceNasId = targetDeviceNasId
        this.targetDeviceLocalHost = targetDeviceLocalHost
        this.targetDeviceRemoteHost = targetDeviceRemoteHost
        this.deviceAPHolder.setCurrentDevice(deviceId, null)

        // Hosts are replaced only when at least one is known, and the local host is preferred.
        // With local null and remote "r", the call is setHost("", "r", "r"); with local "l", it is
        // setHost("l", "l", remote).
        if (targetDeviceLocalHost != null || targetDeviceRemoteHost != null) {
            val host = if (targetDeviceLocalHost == null) targetDeviceRemoteHost else targetDeviceLocalHost
            this.deviceAPHolder.setHost(
                targetDeviceLocalHost ?: "",
                host ?: "",
                targetDeviceRemoteHost
            )
        }

        // No remote info gives -1, a remote device without an admin gives 0 (registration), and
        // any other remote device gives 1 (ordinary login).
        initStep = when {
            remote == null -> -1
            remote.admin == null -> 0
            else -> 1
        }
        _loginStep.value = initStep
    }

    @Throws
    suspend fun login(controller: NavController?, client: NasDeviceInfoInClient){
        // A device id with no saved account throws here, before any login attempt is made.
        val account = getAccountByDeviceId(client.netInfo.id) ?: throw Exception("无目标设备")

        //尝试登陆
        loginDeviceUseCase(
            deviceId = client.netInfo.id,
            deviceNasId = client.netInfo.nas_id,
            localHost = client.getHttpHost(),
            remoteHost = account.remoteHost,
            account = account.account,
            password = account.pwd
        )

        TCAgent.onLogin(
            client.netInfo.id + "_" + account.account,
            TDProfile.ProfileType.REGISTERED,
            account.account
        )

        // Clearing the back stack keeps the back button from returning to the login screens.
        controller.navigateTo(
            ApplicationScreen.PAGE_MAIN.info,
            mapOf("deviceId" to client.netInfo.id),
            clearBackStack = true
        )
    }


    /**
     * 登陆
     */
    @Throws
    suspend fun login(controller: NavController?){
        // A phone number and SMS code are required only for registration (initStep 0); an empty
        // value then throws before login. For other steps null is passed.
        val pNum = if(initStep != 0)  null
        else phone.value.ifEmpty { null } ?: throw UseCaseException("无电话号码")
        val verifyCode = if(initStep != 0) null
        else smsCode.value.ifEmpty { null } ?: throw UseCaseException("无验证码")

        // Without a local host this throws with code 1, even when a remote host is known.
        val targetLocalHost = targetDeviceLocalHost ?: throw UseCaseException("设备不在线", code = 1)
        val account = account.value
        val password = pwd.value
        //尝试登陆
        loginDeviceUseCase(
            deviceId = targetDeviceId,
            deviceNasId = targetDeviceNasId,
            localHost = targetLocalHost,
            remoteHost = targetDeviceRemoteHost,
            account = account,
            password = password,
            phone = pNum,
            verifyCode = verifyCode
        )

        // The analytics id is the device id and account joined by an underscore; step 0 is
        // recorded as a registration, every other step as a login.
        if (initStep == 0) {
            TCAgent.onRegister(
                targetDeviceId + "_" + this.account.value,
                TDProfile.ProfileType.REGISTERED,
                this.account.value
            )
        } else {
            TCAgent.onLogin(
                this.targetDeviceId + "_" + this.account.value,
                TDProfile.ProfileType.REGISTERED,
                this.account.value
            )
        }

        controller.navigateTo(
            ApplicationScreen.PAGE_MAIN.info,
            mapOf("deviceId" to this.targetDeviceId),
            clearBackStack = true
        )
    }

}
