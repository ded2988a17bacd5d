/*
 * Creates a user through addUserUseCase from the dialog inputs, then appends it to the observed
 * member list.
 */
package com.meltavex.nas.client.viewmodel

import com.meltavex.nas.client.ui.dialog.InputBottomDialog

suspend fun MemberViewModel.requestAddMember(
    accountInput: InputBottomDialog.InputItem,
    pwdInput: InputBottomDialog.InputItem,
    nameInput: InputBottomDialog.InputItem
) {
    val user = addUserUseCase(
        accountInput.input.value,
        nameInput.input.value,
        pwdInput.input.value
    )
    // Assigns a fresh copy so observers get a new value. If the use case throws, the list is left
    // untouched.
    _memberList.value = _memberList.value.toMutableList().apply {
        add(user)
    }
}
