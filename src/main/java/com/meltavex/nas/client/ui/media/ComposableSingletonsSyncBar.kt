/*
 * Wraps a no-argument SyncBar call in a BoxScope composable lambda.
 */
package com.meltavex.nas.client.ui.media

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

val syncBarLambda1: @Composable BoxScope.() -> Unit = {
    SyncBar()
}
