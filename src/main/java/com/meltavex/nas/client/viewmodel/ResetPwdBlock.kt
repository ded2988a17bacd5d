/*
 * Asks for a new password in a bottom dialog and, once confirmed, runs the reset request under the
 * loading dialog, then toasts either success or the error message.
 */
package com.meltavex.nas.client.viewmodel

import android.content.Context
import androidx.compose.ui.text.input.KeyboardType
import com.meltavex.nas.client.ui.dialog.InputBottomDialog
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.util.common.toast

internal suspend inline fun resetPwdBlock(
    inputDialog: InputBottomDialog,
    loadingDialog: LoadingDialog?,
    act: Context,
    viewModel: MemberViewModel
) {
    val item = InputBottomDialog.InputItem(
        "新密码",
        keyboardType = KeyboardType.Password
    )
    // Only an exact true result goes on, so a null result counts as cancelled just like false.
    if (inputDialog.show("重置密码", "重置密码", item) != true) return
    // When loadingDialog is null, the function returns here without sending a request or showing
    // any toast.
    try {
        // Resets the current member's password to the entered one.
        (loadingDialog ?: return).startRequest {
            viewModel.requestResetPwd(item)
        }
        act.toast("修改成功")
    } catch (e: Exception) {
        act.toast(e.message ?: "请求失败")
    }
}
