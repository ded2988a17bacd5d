/*
 * Drives a phone-verification flow for subclasses: a keyed puzzle image is fetched, the user's
 * slide position is turned into a pixel distance and sent with the phone number to request an SMS
 * code, and the code is then checked. The key from refreshSmsPic must be set before sendSmsCode,
 * since both use currentSmsPicKey. A 60-second resend lock is kept in SharedPreferences as an
 * uptime timestamp, so a new instance resumes it in init. Subclasses supply the navigation steps
 * goForward and goNext.
 */
package com.meltavex.nas.client.viewmodel

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.nas.client.domain.user_case.GetVerifyPicUseCase
import com.meltavex.nas.client.domain.user_case.SendSmsCodeUseCase
import com.telvevel.base.model.State
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateIdle
import com.telvevel.base.model.StateProgress
import com.telvevel.base.model.StateSuccess
import com.telvevel.base.util.time.getCurrentTime
import com.telvevel.protocol.SharedPreferencesKey
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import logging.LoggerFactory

abstract class SendSmsViewModel(
    val sp: SharedPreferences,
    val sendSmsCodeUseCase: SendSmsCodeUseCase,
    val getVerifyPic: GetVerifyPicUseCase,
) : BaseViewModel() {


    companion object {
        /**
         * 发送短信验证码的时间间隔
         */
        const val SMS_TIME = 60 * 1000

        const val blockWeight = 0.75f

        /**
         * 验证图片请求宽度的偏差
         */
        const val requestOffset = 0.8f

    }

    /**
     * 发送短信验证码的倒计时
     */
    var countDownJob: Job? = null

    //handle sms verify pic
    //获取验证码图片
    private val _smsPicState: MutableStateFlow<State> = MutableStateFlow(StateIdle)
    val smsPicState: StateFlow<State> = _smsPicState

    val phone: MutableStateFlow<String> = MutableStateFlow("")

    val account: MutableStateFlow<String> = MutableStateFlow("")
    val smsCode: MutableStateFlow<String> = MutableStateFlow("")
    val countDown: MutableStateFlow<Int> = MutableStateFlow(0)

    // 当前验证码图片的 key
    private var currentSmsPicKey: String = ""

    private val _smsPic: MutableStateFlow<Array<Bitmap>> = MutableStateFlow(emptyArray())
    val smsPic: StateFlow<Array<Bitmap>> = _smsPic

    init {
        //try to start sms count down
        val sent = sp.getLong(SharedPreferencesKey.KEY_LAST_RECORD_SMS_CODE_TIME, -1)
        // Example: saved 100000, now 130000, so last is 160000 and remaining is 30000, which
        // resumes at about 30 seconds.
        val last = sent + SMS_TIME
        val remaining = last - SystemClock.uptimeMillis()
        // The value is compared against SystemClock.uptimeMillis, so a saved time larger than the
        // current uptime gives remaining above SMS_TIME and is skipped.
        if (sent >= 0 && remaining > 0 && remaining <= SMS_TIME) {
            startSmsCountDown(last)
        }
    }

    private fun startSmsCountDown(freeTime: Long?) {
        // A null argument means the lock starts now.
        val freeTime1 = freeTime ?: (SystemClock.uptimeMillis() + SMS_TIME)
        countDownJob = viewModelScope.launch {
            while (freeTime1 - SystemClock.uptimeMillis() > 0) {
                val left = freeTime1 - SystemClock.uptimeMillis()
                // Whole seconds are truncated, so 1499 ms left shows 1 and anything under 1000 ms
                // shows 0.
                countDown.value = (left / 1000).toInt()
                delay(500)
            }
        }
    }

    open fun finish() {
        smsCode.value = ""
        phone.value = ""
        account.value = ""
    }

    abstract fun goForward()

    abstract fun goNext()

    fun goVerifyPic(controller: NavController?, resend: Boolean = false) {
        // Passes this view model's class name and the resend flag as route arguments.
        controller.navigateTo(
            ApplicationScreen.SMS_CODE_SAFE_VERIFY.info,
            mapOf("view_model" to this::class.java.name, "resend" to resend)
        )
    }

    fun refreshSmsPic() {
        // Ignores calls while a fetch is running, so only one image request is in flight.
        if (_smsPicState.value is StateProgress) {
            return
        }
        _smsPicState.value = StateProgress()
        viewModelScope.launch {
            try {
                // Each fetch uses a new key, and sendSmsCode sends whichever key was set last.
                currentSmsPicKey = "key-" + getCurrentTime()
                val bitmaps = getVerifyPic(currentSmsPicKey)
                _smsPic.value = bitmaps
                _smsPicState.value = StateSuccess()
            } catch (t: Exception) {
                // Any exception ends the progress state, which lets refreshSmsPic run again.
                _smsPicState.value = StateFailed(message = t.message ?: "获取图片失败")
            }
        }
    }

    /**
     * 发送短信验证码
     * @param block 验证码块的宽度占总宽度的比例
     * @param forward 是否跳转到下一页
     * @return 是否发送成功
     */
    suspend fun sendSmsCode(block: Float, forward: Boolean = true): Boolean {
        // 如果有倒计时，直接返回
        if (countDownJob?.isActive == true) {
            // A running countdown blocks a resend.
            return false
        }
        val phoneNum = phone.value
        if (phoneNum.isEmpty()) {
            return false
        }
        // 计算实际滑动距离
        val maxWidth = _smsPic.value.getOrNull(0)?.width ?: 0
        // With no image loaded, maxWidth is 0, so the distance sent is 0.
        val blockWH = maxWidth * block * requestOffset
        try {
            sendSmsCodeUseCase(phoneNum, currentSmsPicKey, blockWH.toInt())
            val sentAt = SystemClock.uptimeMillis()
            // Stores the send time so a later instance can resume the countdown in init.
            sp.edit().putLong(SharedPreferencesKey.KEY_LAST_RECORD_SMS_CODE_TIME, sentAt).apply()
            startSmsCountDown(sentAt + SMS_TIME)
            if (forward) {
                goNext()
            }
            LoggerFactory.tag("SEND_SMS").info("验证图片成功")
            return true
        } catch (e: Exception) {
            LoggerFactory.tag("SEND_SMS").error(e, "验证图片失败")
            // Failures from the use case are logged and reported as false. No send time is stored
            // and no countdown starts.
            return false
        }
    }

    /**
     * Empty input throws before the use case is called. Errors from verifyCode reach the caller
     * unchanged.
     */
    @Throws(Exception::class)
    suspend fun verifySmsCode() {
        val phone = phone.value
        if (phone.isEmpty()) {
            throw Exception("无电话号码")
        }
        val smsCode = smsCode.value
        if (smsCode.isEmpty()) {
            throw Exception("无验证码")
        }
        sendSmsCodeUseCase.verifyCode(phone, smsCode)
    }

}
