/*
 * Holds one composable lambda that fills all available space with the theme background colour and
 * shows the settings tab page inside that box.
 */
package com.meltavex.nas.client.ui.media.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.meltavex.app_ui_base.theme.backgroundColor

object ComposableSingletons {

    // Not TabPageSettingKt: the Compose compiler generates ComposableSingletons\$TabPageSettingKt itself.
    object TabPageSettingLambdas {

        /**
         * As a val in an object, it is created once and every reader gets the same lambda
         * instance.
         */
        val lambda_1: @Composable() () -> Unit = @Composable {
            Box(modifier = Modifier.fillMaxSize().background(backgroundColor), content = {
                TabPageSetting()
            })
        }
    }

}
