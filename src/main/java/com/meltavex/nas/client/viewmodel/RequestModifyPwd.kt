/*
 * Sends a password change for the account held in selfMember, passing the old, new and
 * confirmation texts to updateUserInfoUseCase as entered.
 */
package com.meltavex.nas.client.viewmodel

import com.meltavex.nas.client.ui.dialog.InputBottomDialog

suspend fun MemberViewModel.requestModifyPwd(
    oldPwdInput: InputBottomDialog.InputItem,
    newPwdInput: InputBottomDialog.InputItem,
    confirmPwdInput: InputBottomDialog.InputItem,
) {
    updateUserInfoUseCase.updatePwd(
        user = selfMember.value?.account,
        oldPwd = oldPwdInput.input.value,
        newPwd = newPwdInput.input.value,
        confirmPwd = confirmPwdInput.input.value
    )
}
