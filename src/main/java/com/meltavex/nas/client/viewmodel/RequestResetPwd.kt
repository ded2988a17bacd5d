/*
 * Resets the password of the account in _currentMember, not selfMember, to the single dialog
 * input.
 */
package com.meltavex.nas.client.viewmodel

import com.meltavex.nas.client.ui.dialog.InputBottomDialog

suspend fun MemberViewModel.requestResetPwd(
    input: InputBottomDialog.InputItem
) {
    updateUserInfoUseCase.resetPwd(_currentMember.value?.account, input.input.value)
}
