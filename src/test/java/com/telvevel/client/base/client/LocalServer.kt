package com.telvevel.client.base.client

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/**
 * A server process started in dir on a free loopback port; it is ready once the port accepts.
 */
class LocalServer(private val dir: File, command: (port: Int) -> List<String>) : Closeable {
    val port = ServerSocket(0).use { it.localPort }
    private val log = File(dir, "server.log")
    private val process = ProcessBuilder(command(port)).directory(dir)
        .redirectErrorStream(true).redirectOutput(log).start()

    init {
        await {
            check(process.isAlive) { log.readText() }
            try {
                Socket("127.0.0.1", port).close()
                true
            } catch (e: IOException) {
                false
            }
        }
    }

    override fun close() {
        process.descendants().forEach { it.destroy() }
        process.destroy()
        process.waitFor()
    }
}

/** Waits for condition, running the main looper meanwhile (the clients hop onto Dispatchers.Main). */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/** Runs a client call on Dispatchers.IO and returns its result. */
fun <T> io(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    await { result.isCompleted }
    return runBlocking { result.await() }
}
