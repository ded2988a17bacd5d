/*
 * Shows the feedback screen with the member's name and an identity string. With a connected
 * device, the identity is the device id and member id joined by an underscore, e.g. "d1_null" when
 * no member is loaded. Otherwise a UUID kept in preferences is reused, or created once.
 */
package com.meltavex.nas.client

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import com.meltavex.app_ui_base.ui.feedback.FeedBackScreen
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.MemberViewModel
import java.util.UUID

object ComposableSingletonsApplicationPage16 {
    @JvmStatic
    @Composable
    operator fun invoke(it: NavBackStackEntry) {
        val boolean = it.arguments?.getBoolean("login") ?: true
        // When not logged in, neither view model is consulted, so both values stay null and the
        // stored UUID path runs.
        val netInfo = if(boolean) getViewModel<MainViewModel>()?.device?.collectAsState()?.value else null
        val selfMember = if(boolean) getViewModel<MemberViewModel>()?.selfMember?.collectAsState()?.value else null
        // Without a connected device, fall back to a random identity persisted in preferences
        var identity = netInfo?.run {
            "${netInfo.netInfo.id}_${selfMember?.id}"
        } ?: run {
            LocalContext.current.run {
                val pref = getSharedPreferences("app", Context.MODE_PRIVATE)
                var identity = pref.getString("KEY_DEVICE_IDENTITY", null)
                // The UUID is generated only on first use and saved with apply, so later visits
                // reuse the same value.
                if (identity == null) {
                    identity = UUID.randomUUID().toString()
                    with(pref.edit()) {
                        putString("KEY_DEVICE_IDENTITY", identity)
                        apply()
                    }
                }
                identity
            }
        }
        FeedBackScreen(name = selfMember?.name, identity)
    }
}
