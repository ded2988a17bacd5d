/*
 * Runs the given suspending pick action in the caller's coroutine and returns once it finishes.
 */
package com.meltavex.nas.client.ui.media_detail

suspend fun runPickAction(pickAction: suspend () -> Unit) {
    pickAction()
}
