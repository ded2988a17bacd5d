/*
 * Holds two composable lambdas that render the device search UI with fake devices for previewing.
 * One places the search screen in the idle scan state, and the other places only the device list.
 * Each is wrapped in a full-size Box centred on the theme background colour. Each lambda is a val
 * in a nested object, so it is created once and reused on every composition.
 */
package com.meltavex.nas.client.ui.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.meltavex.app_ui_base.theme.backgroundColor
import com.telvevel.base.model.StateIdle

/**
 * Composable lambda singletons showing the device search screens with fake data.
 */
object ComposableSingletonsPreviews {
    object SearchDeviceScreenKt {
        val screenContent: @Composable () -> Unit = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(backgroundColor),
                contentAlignment = Alignment.Center
            ) {
                // Pairing StateIdle with createFakeData shows the screen with devices listed and
                // no scan running.
                InternalSearchScreen(scanState = StateIdle, devices = createFakeData())
            }
        }
    }

    object SearchDeviceListKt {
        val deviceListContent: @Composable () -> Unit = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .height(200.dp)
                    .background(backgroundColor)
                    .padding(top = 100.dp),
                contentAlignment = Alignment.Center
            ) {
                DeviceList(modifier = Modifier.fillMaxSize(), createFakeData())
            }
        }
    }
}
