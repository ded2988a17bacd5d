/*
 * Caches one composable lambda, typed to take a BoxScope receiver, that shows SyncBanner with no
 * arguments and ignores the scope it is given.
 */
package com.meltavex.nas.client.ui.setting.auto_back_up

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Its lambda is keyed by a fixed integer and built once.
 */
object ComposableSingletonsSyncBannerKt {

    // Preview content showing the sync banner
    @Suppress("ClassName", "UNCHECKED_CAST")
    internal val `lambda-1` = composableLambdaInstance(1564628535, false) @Composable { _: BoxScope ->
        SyncBanner()
    } as Function3<BoxScope, Composer, Int, Unit>
}
