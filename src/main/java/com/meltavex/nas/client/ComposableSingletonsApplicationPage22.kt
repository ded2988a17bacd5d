/*
 * Shows the graphics verification screen with the entry's view_model and resend values, which fall
 * back to an empty string and false when absent.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.meltavex.nas.client.ui.login.GraphicsVerifyScreen

/**
 * 图形验证码页面
 */
internal object ComposableSingletonsApplicationPage22 {
    @Composable
    fun invoke(
        it: NavBackStackEntry
    ) {
        GraphicsVerifyScreen(
            it.arguments?.getString("view_model") ?: "",
            it.arguments?.getBoolean("resend") ?: false
        )
    }
}
