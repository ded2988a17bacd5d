package com.telvevel.base.util.file

import android.os.SystemClock
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Counts the bytes passing through: progress holds the count so far, speed the bytes per
 * second over the last second or more.
 */
private class ByteCounter {
    val progress = MutableStateFlow(0L)
    val speed = MutableStateFlow(0L)
    private var sampleTime = SystemClock.uptimeMillis()
    private var sampleBytes = 0L

    fun add(count: Int) {
        if (count <= 0) return
        progress.value += count
        val now = SystemClock.uptimeMillis()
        if (now - sampleTime >= 1000) {
            speed.value = (progress.value - sampleBytes) * 1000 / (now - sampleTime)
            sampleTime = now
            sampleBytes = progress.value
        }
    }
}

/**
 * An InputStream that reports how many bytes were read; total is the expected size, -1 if
 * unknown.
 */
class ProgressInputStream(input: InputStream, val total: Long = -1) : FilterInputStream(input) {
    private val counter = ByteCounter()
    val progress: MutableStateFlow<Long> get() = counter.progress
    val speed: MutableStateFlow<Long> get() = counter.speed

    override fun read(): Int {
        return super.read().also { if (it >= 0) counter.add(1) }
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        return super.read(b, off, len).also { counter.add(it) }
    }

    override fun skip(n: Long): Long {
        return super.skip(n).also { counter.add(it.toInt()) }
    }
}

/**
 * An OutputStream that reports how many bytes were written.
 */
class ProgressOutputStream(output: OutputStream) : FilterOutputStream(output) {
    private val counter = ByteCounter()
    val progress: MutableStateFlow<Long> get() = counter.progress
    val speed: MutableStateFlow<Long> get() = counter.speed

    override fun write(b: Int) {
        out.write(b)
        counter.add(1)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        out.write(b, off, len)
        counter.add(len)
    }
}
