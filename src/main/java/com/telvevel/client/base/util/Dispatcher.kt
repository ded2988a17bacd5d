/*
 * Exposes a coroutine dispatcher backed by a single worker thread, so work sent to
 * Dispatchers.SINGLE_IO runs one task at a time.
 */
package com.telvevel.client.base.util

import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

private val DISPATCHER_IO: ExecutorCoroutineDispatcher =
    Executors
        .newFixedThreadPool(1)
        .asCoroutineDispatcher()

val Dispatchers.SINGLE_IO get() = DISPATCHER_IO
