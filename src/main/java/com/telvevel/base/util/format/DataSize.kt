package com.telvevel.base.util.format

private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB", "PB")

/**
 * The byte count in the largest unit it reaches (base 1024), the number formatted with fmt.
 */
fun Long.formatDataSize(fmt: String = "%.1f"): String {
    var size = toDouble()
    var unit = 0
    while (size >= 1024 && unit < UNITS.lastIndex) {
        size /= 1024
        unit++
    }
    return fmt.format(size) + UNITS[unit]
}

@JvmName("formatDataSizeOf")
fun formatDataSize(size: Long, fmt: String = "%.1f"): String = size.formatDataSize(fmt)
