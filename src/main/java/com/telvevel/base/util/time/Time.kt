package com.telvevel.base.util.time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Now, in milliseconds since the epoch.
 */
fun getCurrentTime(): Long = System.currentTimeMillis()

/**
 * The time in milliseconds as local date text in format.
 */
fun Long.formatTime(format: String = "yyyy-MM-dd"): String {
    return SimpleDateFormat(format, Locale.getDefault()).format(Date(this))
}
