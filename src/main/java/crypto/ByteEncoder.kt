package crypto

import android.util.Base64

/**
 * Bytes as text (Base64, one line) and back.
 */
object ByteEncoder {
    fun encode(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)

    fun decode(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)
}
