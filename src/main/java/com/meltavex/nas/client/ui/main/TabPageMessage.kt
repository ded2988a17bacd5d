package com.meltavex.nas.client.ui.main

import androidx.compose.runtime.Composable
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient

/**
 * device defaults to null, so callers may omit it.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
fun TabPageMessage(device: NasDeviceInfoInClient? = null) {
    // The message page currently renders no content.
}
