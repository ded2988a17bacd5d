/*
 * Passes the entered name to the view model's user-info update use case.
 */
package com.meltavex.nas.client.viewmodel

internal suspend inline fun updateNameRequest(viewModel: MemberViewModel, rep:String){
    viewModel.updateUserInfoUseCase.invoke(rep)
}
