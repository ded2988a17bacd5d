// Stand-in for the native key library com.telvevel.nativelib (JNI, not in these sources).
package com.telvevel.nativelib

import android.content.Context
import java.io.File
import java.security.SecureRandom

/**
 * Stand-in for the JNI library com.telvevel.nativelib (not part of these sources), which gives the
 * AES key and IV that encrypt the saved device accounts. Here both are random, made once per
 * install and kept in the app's private storage; gk is 32 characters (AES-256), giv 16.
 */
object NativeLib {

    fun gk(context: Context): String = secrets(context)[0]

    fun giv(context: Context): String = secrets(context)[1]

    @Synchronized
    private fun secrets(context: Context): List<String> {
        val file = File(context.noBackupFilesDir, "nativelib_secrets")
        if (!file.exists()) {
            val random = SecureRandom()
            fun hex(size: Int) = ByteArray(size).also { random.nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
            file.writeText(hex(16) + "\n" + hex(8))
        }
        return file.readLines()
    }
}
