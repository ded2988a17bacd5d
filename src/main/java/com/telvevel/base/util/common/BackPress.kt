package com.telvevel.base.util.common

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.WeakHashMap

/**
 * The back-press handlers of one activity. On back, handlers run from the highest priority
 * down (the latest added first among equals) until one returns true; when none does, the
 * activity's own back handling runs.
 */
private class BackPressCallbacks(private val activity: ComponentActivity) : OnBackPressedCallback(true) {

    class Entry(val priority: Int, val tag: String, val block: () -> Boolean)

    val entries = mutableListOf<Entry>()

    override fun handleOnBackPressed() {
        for (entry in entries.asReversed().sortedByDescending { it.priority }) {
            if (entry.block()) return
        }
        isEnabled = false
        activity.onBackPressedDispatcher.onBackPressed()
        isEnabled = true
    }
}

private val callbacksOfActivity = WeakHashMap<ComponentActivity, BackPressCallbacks>()

/**
 * Adds a back-press handler; block returns true when it handled the back press. A handler
 * added again under the same tag replaces the old one; without nameTag the call site is
 * the tag.
 */
fun Activity.addBackPressCallback(priority: Int, nameTag: String? = null, block: () -> Boolean) {
    val activity = this as? ComponentActivity ?: return
    val callbacks = callbacksOfActivity.getOrPut(activity) {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) callbacksOfActivity.remove(activity)
        })
        BackPressCallbacks(activity)
    }
    val tag = nameTag ?: block.javaClass.name
    callbacks.entries.removeAll { it.tag == tag }
    callbacks.entries.add(BackPressCallbacks.Entry(priority, tag, block))
    // Added again so it runs before callbacks added since (e.g. a NavHost's).
    callbacks.remove()
    activity.onBackPressedDispatcher.addCallback(activity, callbacks)
}

@JvmName("addBackPressCallbackTo")
fun addBackPressCallback(activity: Activity, priority: Int, nameTag: String? = null, block: () -> Boolean) =
    activity.addBackPressCallback(priority, nameTag, block)

fun Activity.removeBackPressCallback(tag: String) {
    callbacksOfActivity[this]?.entries?.removeAll { it.tag == tag }
}

@JvmName("removeBackPressCallbackFrom")
fun removeBackPressCallback(activity: Activity, tag: String) = activity.removeBackPressCallback(tag)
