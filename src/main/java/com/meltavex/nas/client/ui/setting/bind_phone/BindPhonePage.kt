/*
 * Shows a bottom sheet for binding or changing a phone number, with all of its state held in
 * MemberViewModel flows: bindPhoneFlag, phone, smsCode and countDown. BindPhonePage draws a dimmed
 * scrim and a sliding panel, both driven by bindPhoneFlag, and InnerBindPhone fills the panel with
 * the inputs and buttons. Every edit is written straight back to the view model flows, which
 * recomposes the fields with the new values. The send-code button checks the number, shows a
 * confirmation dialog, and moves on to picture verification only when that dialog returns 1. The
 * bind button hands off to the view model's bindPhone.
 */
package com.meltavex.nas.client.ui.setting.bind_phone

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
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.dialog.AlertDialog
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.ui.widget.CommonInputItem
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.meltavex.nas.client.ui.dialog.showSendSmsCode
import com.meltavex.nas.client.viewmodel.MemberViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.ui.widget.CommonButton
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.ui.widget.textfield.bindInputPool
import com.telvevel.base.util.common.toast
import util.HostUtils
import kotlinx.coroutines.CoroutineScope

@Composable
fun BindPhonePage(isBindNewPhone: Boolean, hasSubTitle: Boolean = false, close: suspend CoroutineScope.() -> Unit) {
    val model = getViewModel<MemberViewModel>()
    // When no MemberViewModel is available, isShow falls back to false, so neither the scrim nor
    // the sheet is ever shown.
    val isShow = model?.bindPhoneFlag?.collectAsState()?.value ?: false
    Box(modifier = Modifier.fillMaxSize()) {
        AnimatedVisibility(
            visible = isShow,
            enter = fadeIn(),
            exit = fadeOut()) {
            // The scrim fades in and out with the sheet and consumes taps on the dimmed area,
            // running the suspend close lambda.
            Spacer(modifier = Modifier
                .fillMaxSize()
                .bgClickable(Color.Black.copy(alpha = 0.4f))
                .click(ripple = false, onClick = close))
        }
        // Swallows taps so they don't reach the dimmed background
        Box(modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .wrapContentHeight()
            .click(ripple = false)) {
            // Both offsets return the full measured height, so the panel starts just below the
            // bottom edge and slides fully off it again on exit.
            AnimatedVisibility(
                visible = isShow,
                enter = slideInVertically(initialOffsetY = {
                    it
                }),
                exit = slideOutVertically(targetOffsetY = {
                    it
                })) {
                // The model may be null here; every use inside InnerBindPhone is null-safe, so the
                // panel still draws but typed text is not stored.
                InnerBindPhone(model, isBindNewPhone, hasSubTitle)
            }
        }
    }
}

@Composable
private fun InnerBindPhone(model: MemberViewModel? = null, isBindNewPhone: Boolean, hasSubTitle: Boolean = false) {
    val context = LocalContext.current
    val navController = getNavController()
    // Each dialog is the first instance of its type in the Activity's dialog registry. It is null
    // when the context is not an Activity or no such dialog is registered.
    val loadingDialog: LoadingDialog? = (LocalContext.current as? Activity)?.getDialogs()?.let { dialogs ->
        dialogs.allDialogs.filterIsInstance<LoadingDialog>().firstOrNull()
    }
    val alertDialog: AlertDialog? = (LocalContext.current as? Activity)?.getDialogs()?.let { dialogs ->
        dialogs.allDialogs.filterIsInstance<AlertDialog>().firstOrNull()
    }

    // The panel has a fixed height of 600dp, and the trailing weighted Spacer takes up whatever
    // height is left so the content stays pinned to the top.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(600.dp)
            .bgClickable(Color(0xFFF9F9F9), RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp)),
        verticalArrangement = Arrangement.Top) {
        // These are collected fresh on each recomposition, so the input fields are controlled
        // entirely by the view model values.
        val phone = model?.phone?.collectAsState()?.value
        val code = model?.smsCode?.collectAsState()?.value
        val countDown = model?.countDown?.collectAsState()?.value
        bindInputPool()
        val fontSize = 13.sp
        Box(modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()) {
            ResImage(
                modifier = Modifier
                    .size(42.dp)
                    .click {
                        // The close icon goes through the view model's finish, not through the
                        // close lambda that the scrim uses.
                        model?.finish()
                    }
                    .padding(15.dp),
                resId = R.drawable.ic_close,
                tint = mainColor
            )
            // When isBindNewPhone is true the title reads as binding a new number; when it is
            // false it reads as changing the number.
            Text(
                text = if(isBindNewPhone) "绑定手机号" else "更换手机号",
                modifier = Modifier.align(Alignment.Center),
                color = mainTextColor,
                fontSize = fontSize
            )
        }
        // The explanatory subtitle is shown only when the caller passes hasSubTitle.
        if(hasSubTitle) Text(
            text = "更换手机号后，下次可使用新手机号登录。",
            modifier = Modifier.padding(start = 25.dp,  top = 26.dp, bottom = 10.dp),
            color = secondTextColor,
            fontSize = fontSize
        )
        CommonInputItem(
            text = phone,
            modifier = Modifier
                .padding(top = 10.dp)
                .padding(horizontal = 25.dp)
                .fillMaxWidth()
                .height(40.dp)
                .bgClickable(Color.White, RoundedCornerShape(3.dp)),
            onTextChange = {
                model?.phone?.value = it
            },
            hint = "输入手机号",
            maxLines = 3,
            isCommonPhone = true
        )
        Row(
            modifier = Modifier
                .padding(top = 10.dp)
                .padding(horizontal = 25.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            CommonInputItem(
                text = code,
                modifier = Modifier
                    .height(40.dp)
                    .weight(1f)
                    .bgClickable(Color.White, RoundedCornerShape(3.dp)),
                onTextChange = {
                    model?.smsCode?.value = it
                },
                hint = "输入验证码",
                maxLines = 2,
            )
            // A null or zero countDown shows the get-code label in mainTextColor. For example, a
            // countDown of 42 shows "42s" in secondTextColor.
            val isCountDownSend = (countDown ?: 0) > 0
            val textSend = if(isCountDownSend) "${countDown}s" else "获取验证码"
            val textSendColor = if (isCountDownSend) secondTextColor else mainTextColor
            // After validation, showSendSmsCode's result must equal 1 before goVerifyPic runs. A
            // null result, which happens when there is no AlertDialog, or any other value leaves
            // the sheet as it is.
            CommonButton(
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(width = 106.dp, height = 40.dp),
                text = textSend,
                backgroundColor = textSendColor,
                fontSize = fontSize,
                shape = RoundedCornerShape(3.dp),
                onClick = {
                    val currentPhone = phone ?: ""
                    if(!HostUtils.isMatch("^((13[0-9])|(14[579])|(15[0-35-9])|(16[2567])|(17[0-35-8])|(18[0-9])|(19[0-35-9]))\\d{8}\$", phone)) {
                        // The pattern is anchored and needs a 1, then one of the listed second and
                        // third digits, then exactly eight more digits, for 11 digits in all. For
                        // example, 13812345678 passes, while 12012345678 fails because 12 is not
                        // listed.
                        context.toast("请输入正确的手机号码")
                        return@CommonButton
                    }
                    val isSend = alertDialog?.showSendSmsCode(currentPhone)
                    if (isSend == 1) model?.goVerifyPic(navController, true)
                },
            )
        }
        // Only the context and the loading dialog found above, which may be null, are passed; the
        // phone and code are not handed over here.
        CommonButton(
            modifier = Modifier
                .padding(top = 15.dp)
                .fillMaxWidth()
                .padding(horizontal = 25.dp)
                .height(40.dp),
            text = "绑定",
            fontSize = 17.sp,
            backgroundColor = mainColor,
            shape = RoundedCornerShape(3.dp),
            onClick = {
                model?.bindPhone(context, loadingDialog)
            }
        )
        // This weighted Spacer absorbs the rest of the 600dp column so the controls above it stay
        // top-aligned.
        Spacer(modifier = Modifier.weight(1f))
    }
}
