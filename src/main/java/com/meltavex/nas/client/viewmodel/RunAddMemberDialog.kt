/*
 * Shows a three-field bottom dialog. On confirmation it adds the member through requestAddMember
 * inside the loading dialog's startRequest, then toasts success, the exception message, or the
 * fallback text.
 */
package com.meltavex.nas.client.viewmodel

import android.content.Context
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewModelScope
import com.meltavex.nas.client.ui.dialog.InputBottomDialog
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.util.common.toast
import kotlinx.coroutines.launch

fun MemberViewModel.runAddMemberDialog(
    inputDialog: InputBottomDialog,
    loadingDialog: LoadingDialog?,
    act: Context,
) = viewModelScope.launch {
    val nickAccountInput = InputBottomDialog.InputItem("成员姓名", keyboardType = KeyboardType.Text)
    val accountInput = InputBottomDialog.InputItem("成员账号", keyboardType = KeyboardType.Text)
    val pwdInput = InputBottomDialog.InputItem("设置密码", keyboardType = KeyboardType.Password)
    val isSuccess = inputDialog.show("添加成员", "添加", nickAccountInput, accountInput, pwdInput)
    // Only the account and password are checked for null; the name goes through as entered.
    if (isSuccess == true && accountInput.input.value != null && pwdInput.input.value != null) {
        try {
            (loadingDialog ?: return@launch).startRequest {
                requestAddMember(accountInput, pwdInput, nickAccountInput)
            }
            act.toast("添加成功")
        } catch (e: Exception) {
            act.toast(e.message ?: "请求失败")
        }
    }
}
