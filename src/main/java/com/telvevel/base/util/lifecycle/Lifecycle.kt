/*
 * Forwards each lifecycle event of the composition's lifecycle owner to a callback while the
 * calling composable stays composed.
 */
package com.telvevel.base.util.lifecycle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Calls block with each lifecycle event of the current lifecycle owner while in composition.
 */
@Composable
fun onEachEvent(block: (Lifecycle.Event) -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Lets the observer call the newest block after recomposition without being registered again.
    val currentBlock = rememberUpdatedState(block)
    // Keyed on the owner: a new owner moves the observer from the old lifecycle to the new one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> currentBlock.value(event) }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
