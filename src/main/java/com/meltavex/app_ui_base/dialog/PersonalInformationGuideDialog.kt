/*
 * Privacy guide dialog opened through showWarning. It keeps no state of its own. DialogContent
 * rebuilds the body text on each composition and records the character range of each highlighted
 * link as it goes. A tap inside a link range returns that link's result code. The buttons return
 * agree or disagree, and disagree also finishes the hosting Activity when the context is one.
 */
package com.meltavex.app_ui_base.dialog

import android.app.Activity
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.telvevel.base.ui.dialog.BaseDialog
import kotlin.coroutines.suspendCoroutine

/**
 * 个人信息保护指引
 * 结果: [RESULT_AGREEMENT] 查看用户协议, [RESULT_PRIVACY] 查看隐私条款, [RESULT_AGREE] 同意, [RESULT_DISAGREE] 不同意(退出)
 */
class PersonalInformationGuideDialog : BaseDialog<Int>() {

    @Composable
    override fun BoxScope.DialogContent() {
        // Cast with as?, so a non-Activity context yields null and the disagree button then only
        // produces its result.
        val activity = LocalContext.current as? Activity
        DialogCard {
            Text(
                text = "个人信息保护指引",
                modifier = Modifier.padding(top = 20.dp),
                color = mainTextColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            // Filled by link() while the string is built, so it is recreated with each composition
            // in step with the text it indexes.
            val links = mutableListOf<Pair<IntRange, Int>>()
            val text = buildAnnotatedString {
                append("欢迎使用！我们依据最新的法律法规要求，制定了")
                link(links, "《用户协议》", RESULT_AGREEMENT)
                append("和")
                link(links, "《隐私条款》", RESULT_PRIVACY)
                append("，请你在使用前仔细阅读并充分理解。我们会严格按照上述条款处理和保护你的个人信息。点击“同意”即表示你已阅读并同意上述条款。")
            }
            ClickableText(
                text = text,
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
                style = TextStyle(color = secondTextColor, fontSize = 14.sp),
                onClick = { offset ->
                    links.firstOrNull { offset in it.first }?.let { dismissByResult(it.second) }
                }
            )
            // On disagree, dismissByResult runs before activity.finish, in that order.
            DialogButtons(
                "不同意", AlertDialog.BUTTON_DEFAULT_CANCEL, "同意", AlertDialog.BUTTON_DEFAULT,
                onOption = {
                    dismissByResult(RESULT_DISAGREE)
                    activity?.finish()
                },
                onConfirm = { dismissByResult(RESULT_AGREE) }
            )
        }
    }

    /**
     * Records the span appended by this call. start is the builder length before appending, so a
     * 6-character link appended at length 20 gets the range 20 until 26, i.e. offsets 20..25.
     */
    private fun AnnotatedString.Builder.link(links: MutableList<Pair<IntRange, Int>>, text: String, result: Int) {
        val start = length
        withStyle(SpanStyle(color = mainColor)) { append(text) }
        links += (start until length) to result
    }

    suspend fun showWarning(): Int = suspendCoroutine { showWithContinuation(it) }

    companion object {
        const val RESULT_AGREEMENT = 0
        const val RESULT_PRIVACY = 1
        const val RESULT_AGREE = 2
        const val RESULT_DISAGREE = 3
    }
}
