package com.telvevel.base.util.file

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * MD5 of everything the stream gives, as 32 lowercase hex digits; null when reading fails.
 * The stream is closed.
 */
fun InputStream.getInputStreamMd5s(): String? {
    return try {
        use { input ->
            val digest = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        }
    } catch (e: Exception) {
        null
    }
}

@JvmName("inputStreamMd5s")
fun getInputStreamMd5s(inputStream: InputStream): String? = inputStream.getInputStreamMd5s()

/**
 * MD5 of the file's content; null when it cannot be read.
 */
fun File.getFileMD5s(): String? {
    if (!isFile) return null
    return try {
        inputStream().getInputStreamMd5s()
    } catch (e: Exception) {
        null
    }
}

@JvmName("fileMD5s")
fun getFileMD5s(file: File): String? = file.getFileMD5s()
