/*
 * Holds one shared composable lambda that shows MemberDetailScreen for a single fixed sample
 * StoreUser whose allow flag is true, so callers reuse the same instance.
 */
package com.meltavex.nas.client.ui.member

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.telvevel.protocol.model.StoreUser

/**
 * @see MemberDetailScreen
 */
object ComposableSingletonsMemberDetailScreenKt {
    /**
     * The lambda is created with tracked set to false and cast to a BoxScope receiver lambda. Its
     * scope parameter is ignored.
     */
    internal val `lambda-1` = composableLambdaInstance(
        2126967230,
        false,
        @Composable { _: BoxScope ->
            MemberDetailScreen(
                StoreUser(
                    deviceName = "test1",
                    description = "小明",
                    allow = true
                )
            )
        },
    ) as (@Composable BoxScope.() -> Unit)
}
