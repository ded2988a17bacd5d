package com.telvevel.protocol.util

/**
 * UTF-8 bytes carried as ISO-8859-1 chars, as FTP servers take non-ASCII paths.
 */
fun String.toISO_8859_1(): String = String(toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1)

/**
 * Inverse of toISO_8859_1.
 */
fun String.toUTF_8(): String = String(toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
