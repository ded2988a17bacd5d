/*
 * Requests an SMS code with the slider progress and the negated resend flag, giving null without a
 * view model.
 */
package com.meltavex.nas.client.ui.login

import com.meltavex.nas.client.viewmodel.SendSmsViewModel

class VerifyFlagCheck(
    private val viewModel: SendSmsViewModel?,
    private val progress: Float,
    private val resend: Boolean
) {
    suspend fun check() = viewModel?.sendSmsCode(progress, !resend)
}
