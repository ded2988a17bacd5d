/*
 * Turns an activity result request into a suspend call. Each call registers a one-off launcher
 * under a fresh key and launches it. It then suspends until the callback resumes it, and
 * unregisters afterwards.
 */
package com.telvevel.base.util.result

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Source of registry keys; every call gets its own key, so concurrent requests never share a
 * launcher.
 */
private val nextRequest = AtomicInteger()

/**
 * Launches contract with input and suspends until its result arrives; null when this is not a
 * ComponentActivity.
 */
suspend fun <I, O> Activity.startForResult(input: I, contract: ActivityResultContract<I, O>): O? {
    val activity = this as? ComponentActivity ?: return null
    // Registering and launching happen on the main thread, whatever dispatcher the caller is on.
    return withContext(Dispatchers.Main) {
        val key = "startForResult#" + nextRequest.incrementAndGet()
        var launcher: ActivityResultLauncher<I>? = null
        try {
            suspendCancellableCoroutine<O> { continuation ->
                launcher = activity.activityResultRegistry.register(key, contract) { output ->
                    if (continuation.isActive) continuation.resume(output)
                }
                launcher?.launch(input)
            }
        } finally {
            // Runs after a result, an exception or a cancellation alike, so no registration
            // outlives the call.
            launcher?.unregister()
        }
    }
}
