/*
 * Caches one composable lambda, keyed by a fixed integer, that renders the auto backup screen; the
 * cast types it as a Function2 of Composer and Int.
 */
package com.meltavex.nas.client.ui.setting.auto_back_up

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import com.meltavex.app_ui_base.theme.backgroundColor

/**
 * Being an object, it builds the lambda once for every caller.
 */
object ComposableSingletonsAutoBackUpScreenKt {

    // Auto backup screen filling the whole area on the app background
    @Suppress("ClassName", "UNCHECKED_CAST")
    internal val `lambda-1` = composableLambdaInstance(-1970198745, false) @Composable {
        // Size comes before background in the modifier chain, so the color covers the whole filled
        // area.
        Box(Modifier.fillMaxSize().background(color = backgroundColor)) { AutoBackUpScreen() }
    } as Function2<Composer, Int, Unit>
}
