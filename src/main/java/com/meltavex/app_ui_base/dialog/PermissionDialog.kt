/*
 * Prompt shown after a permission is denied. display stores which permission to explain and
 * whether outside taps close the dialog, then suspends on showWithContinuation. DialogContent maps
 * the content code to a fixed message and offers cancel (false) and go-to-settings (true). The
 * dialog only reports the choice; nothing here opens settings.
 */
package com.meltavex.app_ui_base.dialog

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.telvevel.base.ui.dialog.BaseDialog
import kotlin.coroutines.suspendCoroutine

/**
 * 权限被拒绝后的引导弹窗: true 去设置, false 取消, 点击外部关闭为 null
 */
class PermissionDialog : BaseDialog<Boolean?>() {

    private var content by mutableStateOf(0)
    private var cancelTouchOut by mutableStateOf(false)

    @Composable
    override fun BoxScope.DialogContent() {
        // When cancelTouchOut is false, null is passed so the outside area stays inert. Only the
        // two buttons can then end the dialog, and the result is never null.
        DialogCard(onOutsideClick = if (cancelTouchOut) ({ dismissByResult(null) }) else null) {
            Text(
                text = "权限申请",
                modifier = Modifier.padding(top = 20.dp),
                color = mainTextColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = contentText(content),
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
                style = TextStyle(color = secondTextColor, fontSize = 14.sp, textAlign = TextAlign.Center)
            )
            DialogButtons(
                "取消", AlertDialog.BUTTON_DEFAULT_CANCEL, "去设置", AlertDialog.BUTTON_DEFAULT,
                onOption = { dismissByResult(false) },
                onConfirm = { dismissByResult(true) }
            )
        }
    }

    /**
     * Unknown codes fall back to the generic message. This includes 0, which is also the initial
     * state value.
     */
    private fun contentText(content: Int) = when (content) {
        CONTENT_STORAGE -> "需要存储权限以读取手机中的照片，请在系统设置中开启"
        CONTENT_CAMERA -> "需要相机权限以拍摄照片，请在系统设置中开启"
        CONTENT_ALBUM -> "需要相册权限以备份和上传照片、视频，请在系统设置中开启"
        else -> "需要相关权限才能继续，请在系统设置中开启"
    }

    /**
     * @param content 说明的权限: [CONTENT_STORAGE], [CONTENT_CAMERA], [CONTENT_ALBUM]
     * @param cancelTouchOut 点击外部是否关闭
     */
    suspend fun display(content: Int, cancelTouchOut: Boolean = false): Boolean? = suspendCoroutine {
        // Both fields are reassigned on every call, so cancelTouchOut goes back to false unless
        // the caller passes true again.
        this.content = content
        this.cancelTouchOut = cancelTouchOut
        showWithContinuation(it)
    }

    companion object {
        const val CONTENT_STORAGE = 1
        const val CONTENT_CAMERA = 2
        const val CONTENT_ALBUM = 3
    }
}
