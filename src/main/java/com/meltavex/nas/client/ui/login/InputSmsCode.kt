/*
 * Renders the SMS verification step of login: a back button, a title, a prompt with the phone
 * number and a resend countdown, four digit boxes and a number keyboard. The phone, code and
 * countdown arrive as state flows and are re-read on each recomposition. The only state the screen
 * writes is the typed code, which goes into smsCodeState. User actions run the suspend callbacks
 * on a scope kept with the composition: the back button runs goForward, the resend label runs
 * sendSmsCode, and reaching four digits runs goNext.
 */
package com.meltavex.nas.client.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.widget.CommonBackButton
import com.meltavex.app_ui_base.widget.CommonPreView
import com.telvevel.base.ui.widget.bgClickable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@Composable
fun InputSmsCode(
    phoneState: StateFlow<String?>?,
    smsCodeState: MutableStateFlow<String?>?,
    countDownState: StateFlow<Int?>?,
    sendSmsCode: suspend CoroutineScope.() -> Unit,
    goForward: suspend CoroutineScope.() -> Unit,
    goNext: suspend CoroutineScope.() -> Unit,
) {
    // A null flow gives a null value here. The code below treats a null phone as empty, a null
    // code as empty and a null countdown as 0.
    val phone = phoneState?.collectAsState()?.value
    val smsCode = smsCodeState?.collectAsState()?.value
    val countDown = countDownState?.collectAsState()?.value
    // Coroutines launched from this scope are cancelled when this composable leaves the
    // composition.
    val coroutineScope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(650.dp)
            .bgClickable(
                color = Color(0xFFF9F9F9),
                shape = RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp)
            ), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        CommonBackButton { coroutineScope.launch { goForward() } }
        Text(
            modifier = Modifier.padding(start = 33.dp, top = 15.dp),
            text = "输入验证码",
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            color = mainTextColor
        )
        // Offset where the resend link starts; stays -1 while the countdown runs.
        var tapIndex = -1
        val countDownSpan = buildAnnotatedString {
            pushStyle(SpanStyle(color = Color(0xFF696969), fontSize = 15.sp))
            append("闲云已给手机号 ")
            pushStyle(SpanStyle(color = mainTextColor, fontWeight = FontWeight.Bold))
            append(phone ?: "")
            pushStyle(SpanStyle(color = Color(0xFF696969), fontSize = 15.sp))
            append(" 发送了4位数字验证码，5分钟内有效。")

            var style = SpanStyle(color = mainColor)
            // Example: a countDown of 30 shows the seconds, then a grey, bold resend label that
            // cannot be tapped. A countDown of null or 0 skips this branch, so the label is drawn
            // in mainColor.
            if ((countDown ?: 0) > 0) {
                pushStyle(SpanStyle(color = mainTextColor))
                append("${countDown ?: 0}秒")
                pushStyle(SpanStyle(color = Color(0xFF696969), fontSize = 15.sp))
                append("后可点击")
                style = SpanStyle(color = Color(0xFF575757), fontWeight = FontWeight.Bold)

            } else {
                // This is recorded before the label is appended, so it is the label's start
                // offset. The text before it is never empty, so the value here is at least 1.
                tapIndex = this.length
            }

            pushStyle(style)
            append("重新发送")
        }
        ClickableText(
            modifier = Modifier.padding(start = 33.dp, end = 33.dp, top = 14.dp),
            text = countDownSpan,
            onClick = {
                if (tapIndex in 1..it) {
                    // This runs only after the countdown has ended and the tapped character offset
                    // is at or past the label's start. While the countdown runs, tapIndex stays -1
                    // and 1..it can never contain it.
                    coroutineScope.launch { sendSmsCode() }
                }
            })
        Row(
            modifier = Modifier
                .padding(top = 40.dp)
                .fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top
        ) {
            // There are always four boxes. getOrNull leaves boxes empty past the code's length, so
            // a code of "12" fills only the first two.
            for (i in 0..3) {
                val char = smsCode?.getOrNull(i)?.toString()
                Box(modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .size(55.dp)
                    .bgClickable(color = Color.White), contentAlignment = Alignment.Center) {
                    if (char != null) {
                        Text(text = char)
                    }
                }
            }
        }

        // Takes up the leftover height of the 650dp column, which pushes the keyboard to the
        // bottom.
        Spacer(modifier = Modifier.weight(1f))

        NumKeyBoard(smsCode ?: "") {
            // Candidates longer than four characters are dropped, so the stored code never goes
            // past four. goNext fires on every update that lands on exactly four characters. It
            // fires even when smsCodeState is null and nothing is stored.
            if (it.length <= 4) {
                smsCodeState?.value = it
                if (it.length == 4) {
                    coroutineScope.launch { goNext() }
                }
            }
        }
    }
}


@Preview("InputSmsCode")
@Composable
fun PreviewVerifySmsCode() {
    CommonPreView {
        // With null flows, the phone shows as empty and the countdown counts as finished, so the
        // resend label is active. Typed digits are not stored. The trailing lambda is goNext.
        InputSmsCode(null, null, null, {}, {}) {

        }
    }
}
