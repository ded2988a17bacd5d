/*
 * Shows a login or registration form as a bottom sheet whose visibility and page type come from
 * LoginViewModel state. LoginPageBottomSheet reads loginStep (or initLoginStep when there is no
 * view model), dims the screen with a scrim, and slides LoginOrRegister up with that step as its
 * page type. The back key and a tap on the scrim both call finish. LoginOrRegister binds each text
 * field to the view model's mutable state and adds phone and SMS code fields when the page type is
 * 0. Its main button checks the agreement flag, then runs login through the activity's
 * LoadingDialog. PrivacyAndAgreement owns the agreement checkbox and turns taps on the two
 * highlighted phrases into navigation.
 */
package com.meltavex.nas.client.ui.login

import android.app.Activity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meltavex.app_ui_base.dialog.AlertDialog
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.ui.widget.CommonInputItem
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateToAgreement
import com.meltavex.app_ui_base.util.navigateToPrivacy
import com.meltavex.nas.client.ui.dialog.showSendSmsCode
import com.meltavex.nas.client.viewmodel.LoginViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.ui.dialog.dialogs
import com.telvevel.base.ui.widget.CommonButton
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.ui.widget.textfield.bindInputPool
import com.telvevel.base.util.common.addBackPressCallback
import com.telvevel.base.util.common.removeBackPressCallback
import com.telvevel.base.util.common.toast
import util.HostUtils
import kotlinx.coroutines.CoroutineScope

/**
 * Hosts the sheet over the whole screen. With no view model and the default initLoginStep of -1,
 * show is false, so only the empty Box is composed and no back callback is registered.
 */
@Composable
fun LoginPageBottomSheet(
    viewModel: LoginViewModel? = null,
    initLoginStep: Int = -1
) {
    val ctx = LocalContext.current
    val act = ctx as? Activity

    // With a view model, the step follows the loginStep flow and recomposes on each change. For
    // example, 0 shows the sheet as the register page, and -1 hides it again through the exit
    // animations.
    val step = viewModel?.loginStep?.collectAsState()?.value ?: initLoginStep
    val show = step >= 0

    // The back callback needs a view model to call finish on, so without one the effect is skipped
    // entirely.
    if (viewModel != null) {
        // Keyed on the view model instance, so a new instance unregisters the old callback and
        // registers a new one. The key string must match between the add and remove calls.
        DisposableEffect(viewModel) {
            // 注册返回键回调
            act?.addBackPressCallback(
                20,
                "login_input_account_dialog"
            ) {
                // Reads the live flow value instead of the captured step, because the effect is
                // not restarted when the step changes. Returning false once the sheet is hidden
                // lets other back handlers run.
                if (viewModel.loginStep.value >= 0) {
                    viewModel.finish()
                    true  // 已消费事件
                } else {
                    false  // 未消费
                }
            }
            
            onDispose {
                // 移除返回键回调
                act?.removeBackPressCallback("login_input_account_dialog")
            }
        }
    }

    // The scrim is composed first and the panel second, so the panel draws above the scrim and
    // receives taps first.
    Box(modifier = Modifier.fillMaxSize()) {

        /** 透明蒙层 */
        AnimatedVisibility(
            visible = show,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // A tap anywhere on the dimmed area closes the sheet, the same as the back key.
            Spacer(
                modifier = Modifier
                    .fillMaxSize()
                    .bgClickable(
                        Color.Black.copy(alpha = 0.4f)
                    )
                    .click(ripple = false) {
                        viewModel?.finish()
                    }
            )
        }
        // This wrapper stays composed while the panel is hidden. The slide lambdas return the full
        // panel height, so the panel enters from below the bottom edge and leaves the same way.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .wrapContentHeight()
                // 吞噬点击事件，防止透传到背后
                .click(ripple = false)
        ) {

            /** 底部面板 */
            AnimatedVisibility(
                visible = show,
                enter = slideInVertically { it },
                exit = slideOutVertically { it }
            ) {
                // The step is passed as the page type, so 0 selects registration and any other
                // non-negative step selects login.
                LoginOrRegister(viewModel, step)
            }
        }
    }
}

/**
 * Builds the panel content. It reads the view model's state flows and writes user input straight
 * back into them.
 */
@Composable
fun LoginOrRegister(
    viewModel: LoginViewModel? = null,
    pageType: Int = -1
) {
    val ctx = LocalContext.current
    val navController = getNavController()
    // The dialogs are looked up on each composition, taking the first instance of each type. When
    // the activity has no such dialog, the value is null and the matching step below does nothing.
    val loadingDialog = (LocalContext.current as? Activity)?.dialogs?.allDialogs
        ?.firstOrNull { it is LoadingDialog } as? LoadingDialog
    val alertDialog = (LocalContext.current as? Activity)?.dialogs?.allDialogs
        ?.firstOrNull { it is AlertDialog } as? AlertDialog
    val isRegister = pageType == 0  // 0 表示注册流程

    // 登录/注册逻辑
    val loginBlock: suspend CoroutineScope.() -> Unit = {
        try {
            // Reads agree directly rather than through collected state. A missing view model
            // counts as not agreed, so only the toast appears.
            val agreed = viewModel?.agree?.value == true
            if (!agreed) {
                ctx.toast("请先阅读并同意用户协议和隐私政策")
            } else {
                // Login runs only inside the LoadingDialog's startRequest. If no LoadingDialog was
                // found, the tap does nothing after the agreement check.
                loadingDialog?.startRequest {
                    viewModel?.login(navController)
                }
            }
        } catch (e: Exception) {
            // Any exception thrown while starting the request becomes a toast, using the fixed
            // fallback text when the exception has no message.
            ctx.toast(e.message ?: "登录失败")
        }
    }

    /** 主容器 */
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(700.dp)
            .bgClickable(
                Color(0xFFF9F9F9),
                RoundedCornerShape(
                    topStart = 15.dp,
                    topEnd = 15.dp
                )
            ),
        verticalArrangement = Arrangement.Top
    ) {

        // Register-only flows are collected only when isRegister is true, so on the login page
        // phone, smsCode and isAgree stay null and countDown stays 0.
        val account = viewModel?.account?.collectAsState()?.value
        val pwd = viewModel?.pwd?.collectAsState()?.value
        val phone = if (isRegister) viewModel?.phone?.collectAsState()?.value else null
        val smsCode = if (isRegister) viewModel?.smsCode?.collectAsState()?.value else null
        val countDownRaw =
            if (isRegister) viewModel?.countDown?.collectAsState()?.value else null
        // A missing countdown becomes 0, so the SMS button shows its normal label.
        val countDown = countDownRaw ?: 0
        val isAgree = if (isRegister) viewModel?.agree?.collectAsState()?.value else null

        bindInputPool()

        /** Header 区域 */
        Box(modifier = Modifier.fillMaxWidth().wrapContentHeight()) {
            // The click is applied before the padding, so the tap area is the full 42dp while the
            // icon is drawn in the remaining 42 − 2×15 = 12dp.
            ResImage(
                modifier = Modifier
                    .size(42.dp)
                    .click { viewModel?.finish() }
                    .padding(15.dp),
                resId = R.drawable.ic_close,
                tint = mainColor
            )
            // The title follows pageType, while the main button's label further down follows
            // viewModel.initStep.
            Text(
                text = if (isRegister) "注册" else "登录",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFF606060),
                fontSize = 13.sp
            )
        }

        /** 注册流程：手机号 + 验证码输入区 */
        if (isRegister) {
            // On the register page the phone field takes focus first. The account field gets
            // autoFocus only on the login page.
            CommonInputItem(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .padding(horizontal = 25.dp)
                    .fillMaxWidth()
                    .height(40.dp)
                    .bgClickable(Color.White, RoundedCornerShape(3.dp)),
                text = phone,
                onTextChange = { viewModel?.phone?.value = it },
                hint = "输入手机号",
                inputType = 3,
                autoFocus = true
            )
            
            /** 验证码输入区和按钮 */
            Row(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .padding(horizontal = 25.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // 验证码输入框
                CommonInputItem(
                    modifier = Modifier
                        .height(40.dp)
                        .weight(1f)
                        .bgClickable(Color.White, RoundedCornerShape(3.dp)),
                    text = smsCode,
                    onTextChange = { viewModel?.smsCode?.value = it },
                    hint = "输入验证码",
                    inputType = 2,
                )
                
                // 验证码按钮，倒计时中显示剩余秒数
                val isCountingDown = countDown > 0
                // While counting down, the button shows the remaining seconds: for example,
                // countDown 42 shows "42s" in secondTextColor. At 0 it returns to the normal label
                // and mainTextColor.
                CommonButton(
                    modifier = Modifier
                        .padding(start = 15.dp)
                        .size(106.dp, 40.dp),
                    backgroundColor = if (isCountingDown) secondTextColor else mainTextColor,
                    shape = RoundedCornerShape(3.dp),
                    fontSize = 13.sp,
                    text = if (isCountingDown) "${countDown}s" else "获取验证码"
                ) {
                    // isAgree is null only when there is no view model, and null fails this check
                    // just like false.
                    if (isAgree != true) {
                        ctx.toast("请先阅读并同意用户协议和隐私政策")
                        return@CommonButton
                    }
                    // The pattern needs 11 digits with an allowed three-digit prefix. For example,
                    // "13812345678" matches through 13[0-9] followed by eight digits, while
                    // "12012345678" fails because 12 is not a listed prefix.
                    val rPhone = "^((13[0-9])|(14[579])|(15[0-35-9])|(16[2567])|(17[0-35-8])|(18[0-9])|(19[0-35-9]))\\d{8}$"
                    if (!HostUtils.isMatch(rPhone, phone)) {
                        ctx.toast("请输入正确的手机号码")
                        return@CommonButton
                    }
                    
                    // 显示发送验证码对话框
                    alertDialog?.let {
                        // Only a result of 1 from the dialog moves on to picture verification. A
                        // null phone is passed as an empty string, and with no AlertDialog nothing
                        // is shown.
                        if (it.showSendSmsCode(phone ?: "") == 1) {
                            // 对话框确认后进入图片验证
                            viewModel?.goVerifyPic(navController)
                        }
                    }
                }
            }
        }

        /** 账号输入框 */
        CommonInputItem(
            modifier = Modifier
                .padding(top = 10.dp)
                .padding(horizontal = 25.dp)
                .fillMaxWidth()
                .height(40.dp)
                .bgClickable(Color.White, RoundedCornerShape(3.dp)),
            text = account,
            onTextChange = { viewModel?.account?.value = it },
            hint = "输入账号",
            autoFocus = !isRegister
        )

        /** 密码输入框 */
        CommonInputItem(
            modifier = Modifier
                .padding(top = 10.dp)
                .padding(horizontal = 25.dp)
                .fillMaxWidth()
                .height(40.dp)
                .bgClickable(Color.White, RoundedCornerShape(3.dp)),
            text = pwd,
            onTextChange = { viewModel?.pwd?.value = it },
            hint = "输入密码",
            inputType = 128
        )

        // The label is "完成注册" only when the view model's initStep is 0. Without a view model,
        // initStep defaults to -1 and the label is "登录".
        val loginButtonText = if ((viewModel?.initStep ?: -1) == 0) "完成注册" else "登录"
        /** 登录/注册按钮 */
        CommonButton(
            modifier = Modifier
                .padding(top = 15.dp)
                .fillMaxWidth()
                .padding(horizontal = 25.dp)
                .height(40.dp),
            shape = RoundedCornerShape(3.dp),
            text = loginButtonText,
            fontSize = 17.sp,
            backgroundColor = mainColor,
            onClick = loginBlock
        )

        /** 隐私协议与用户协议 */
        PrivacyAndAgreement(
            viewModel = viewModel,
            modifier = Modifier
                .padding(horizontal = 25.dp)
                .fillMaxWidth()
        )

        /** 剩余空间占位 */
        Spacer(modifier = Modifier.weight(1f))
    }


}

@Composable
private fun PrivacyAndAgreement(viewModel: LoginViewModel? = null, modifier: Modifier = Modifier) {
    // The grey style is for the plain wording, and the mainTextColor style is for the two tappable
    // phrases.
    val summaryStyle = SpanStyle(color = Color(0xFF606060), fontSize = 13.sp)
    val infoStyle = SpanStyle(color = mainTextColor, fontSize = 13.sp)
    
    val builder = AnnotatedString.Builder()
    builder.pushStyle(summaryStyle)
    builder.append("已阅读并同意 ")
    builder.pushStyle(infoStyle)
    // Offsets count characters. "已阅读并同意 " is 7 long, so userStart is 7, and after " 用户协议 " the
    // length is 13, which gives agreementRange 7..12.
    val userStart = builder.length
    builder.append(" 用户协议 ")
    // IntRange is inclusive at both ends, so the range runs from the first padding space up to and
    // including builder.length - 1. For example, with a start of 8 and a length of 14 after
    // appending, offsets 8 through 13 count as a tap on the user agreement.
    val agreementRange = IntRange(userStart, builder.length - 1)
    // Styles are pushed and never popped, so each push stacks on the previous one and the most
    // recent push governs the text appended after it.
    builder.pushStyle(summaryStyle)
    builder.append("和")
    // "和" sits at offset 13, so privacyStart is 14. After " 隐私政策 " the length is 20, which gives
    // privacyRange 14..20.
    val privacyStart = builder.length
    builder.pushStyle(infoStyle)
    builder.append(" 隐私政策 ")
    // This range runs up to and including builder.length. It starts at privacyStart, the offset
    // just after "和".
    val privacyRange = IntRange(privacyStart, builder.length)

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without a view model the box always shows unchecked, and tapping it has no effect. A tap
        // writes back the inverse of the collected value.
        val isAgree = viewModel?.agree?.collectAsState()?.value ?: false
        val navController: NavController? = getNavController()
        ResImage(
            modifier = Modifier
                .click(ripple = false) {
                    viewModel?.agree?.value = !isAgree
                }
                .padding(6.dp)
                .size(16.dp),
            resId = if (isAgree) R.drawable.ic_check_box_checked_1 else R.drawable.ic_check_box_unchecked_1,
            contentScale = ContentScale.FillBounds
        )
        // Offsets 0..6 (the plain prefix) and 13 ("和") fall in neither range, so a tap there does
        // nothing.
        ClickableText(
            text = builder.toAnnotatedString(),
            modifier = Modifier,
            onClick = { offset ->
                // 检查是否点击了用户协议
                if (offset in agreementRange) {
                    // The navigation helpers receive whatever getNavController returned, which is
                    // typed as nullable here.
                    navigateToAgreement(navController)
                } else if (offset in privacyRange) {
                    // 检查是否点击了隐私政策
                    navigateToPrivacy(navController)
                }
            }
        )
    }
}
