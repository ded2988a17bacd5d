/*
 * Holds one shared composable lambda that lays out MemberList across the whole screen on the theme
 * background. It passes three fixed sample StoreUser entries, one allowed and two not, so the list
 * can be shown without live data.
 */
package com.meltavex.nas.client.ui.member

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import com.meltavex.app_ui_base.theme.backgroundColor
import com.telvevel.protocol.model.StoreUser

/**
 * @see MemberList
 */
object ComposableSingletonsMemberListKt {
    internal val `lambda-1` = composableLambdaInstance(
        -1356113688,
        false,
        @Composable {
            // The outer Box paints backgroundColor over the full size, so the list's own
            // fillMaxSize modifier sits on a filled area.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(backgroundColor)
            ) {
                // Only the third sample sets manager, so the list gets one entry with that field
                // filled while the others keep the constructor default.
                com.meltavex.nas.client.ui.member.MemberList(
                    modifier = Modifier.fillMaxSize(),
                    listOf(
                        StoreUser(deviceName = "test1", description = "小明", allow = true),
                        StoreUser(deviceName = "test2", description = "ssaf", allow = false),
                        StoreUser(
                            deviceName = "test3",
                            manager = "adklfjlkasdf;",
                            description = "demo_user",
                            allow = false
                        )
                    )
                )
            }
        },
    ) as (@Composable () -> Unit)
}
