/*
 * Holds one shared composable lambda that shows MemberListScreen filling the screen over the theme
 * backgroundColor.
 */
package com.meltavex.nas.client.ui.member

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import com.meltavex.app_ui_base.theme.backgroundColor

/**
 * @see MemberListScreen
 */
object ComposableSingletonsMemberListScreenKt {
    internal val `lambda-1` = composableLambdaInstance(
        -55431632,
        false,
        @Composable {
            // The Box supplies the full-size background because MemberListScreen is called here
            // with no arguments or modifier.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(backgroundColor)
            ) {
                // The screen takes no parameters here, so whatever it displays comes from inside
                // MemberListScreen itself.
                MemberListScreen()
            }
        },
    ) as (@Composable () -> Unit)
}
