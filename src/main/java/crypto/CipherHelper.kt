package crypto

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Symmetric encryption with a key and an IV (e.g. AES/CBC/PKCS5Padding).
 */
object CipherHelper {

    /**
     * Runs data through the cipher: encrypts when isEncrypt, else decrypts.
     */
    fun encrypt(
        data: ByteArray,
        key: ByteArray,
        algorithm: String,
        transformation: String,
        iv: ByteArray,
        isEncrypt: Boolean
    ): ByteArray {
        val cipher = Cipher.getInstance(transformation)
        val mode = if (isEncrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE
        cipher.init(mode, SecretKeySpec(key, algorithm), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }

    /**
     * Decrypts text made by ByteEncoder.encode of encrypted bytes.
     */
    fun decrypt(data: String, key: ByteArray, transformation: String, iv: ByteArray): ByteArray {
        val algorithm = transformation.substringBefore('/')
        return encrypt(ByteEncoder.decode(data), key, algorithm, transformation, iv, false)
    }
}
