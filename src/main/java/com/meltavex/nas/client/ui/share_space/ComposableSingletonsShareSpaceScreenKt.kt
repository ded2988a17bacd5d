/*
 * Caches one composable lambda, typed to take a BoxScope receiver, that shows ShareSpaceScreen
 * with no arguments and ignores the scope it is given.
 */
package com.meltavex.nas.client.ui.share_space

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Its lambda is keyed by a fixed integer and built once.
 */
object ComposableSingletonsShareSpaceScreenKt {

    // Preview content showing the share space screen
    @Suppress("ClassName", "UNCHECKED_CAST")
    internal val `lambda-1` = composableLambdaInstance(-78042042, false) @Composable { _: BoxScope ->
        ShareSpaceScreen()
    } as Function3<BoxScope, Composer, Int, Unit>
}
