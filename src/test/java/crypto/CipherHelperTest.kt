package crypto

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CipherHelperTest {
    private val key = "0123456789abcdef".toByteArray()
    private val iv = "fedcba9876543210".toByteArray()

    @Test
    fun savedAccountsSurviveTheRoundTripOnlyWithTheSameKey() {
        // The calls DeviceAPHolder makes to save and to read back the account list.
        val json = """[{"deviceId":"d1","account":"小明","pwd":"secret"}]"""
        val stored = ByteEncoder.encode(
            CipherHelper.encrypt(json.toByteArray(), key, "AES", "AES/CBC/PKCS5Padding", iv, true)
        )
        assertFalse(stored.contains("secret") || stored.contains("\n"))
        assertEquals(json, String(CipherHelper.decrypt(stored, key, "AES/CBC/PKCS5Padding", iv)))

        val otherKey = "fedcba9876543210".toByteArray()
        assertThrows(Exception::class.java) {
            CipherHelper.decrypt(stored, otherKey, "AES/CBC/PKCS5Padding", iv)
        }
    }
}
