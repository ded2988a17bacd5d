/*
 * Drives CheckUpGradeUseCase against a local JDK HttpServer whose /app/upgrade answer is the
 * mutable reply string. The server is reached through the app.server system property. The test
 * changes reply before each call, so one server serves several cases in sequence.
 */
package com.meltavex.app_ui_base.util.upgrade

import androidx.test.core.app.ApplicationProvider
import com.meltavex.app_ui_base.domain.use_case.CheckUpGradeUseCase
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UpGradeManagerTest {
    private lateinit var server: HttpServer
    private var reply = ""

    @Before
    fun setUp() {
        // Port 0 lets the system choose a free port, which is read back from server.address below.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/app/upgrade") { exchange ->
            val body = reply.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("app.server", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun tearDown() {
        server.stop(0)
        System.clearProperty("app.server")
    }

    @Test
    fun onlyANewerVersionIsOfferedAndAFailedAnswerThrows() = runBlocking {
        val check = CheckUpGradeUseCase(UpGradeManager(ApplicationProvider.getApplicationContext()))
        // the app under test has the manifest's version code, 104
        reply = """{"code":200,"data":{"versionCode":105,"versionName":"1.0.5","downloadUrl":"http://127.0.0.1/app.apk"}}"""
        assertEquals("1.0.5", check()?.versionName)

        // An equal version code of 104, or null data, both yield null, so only a strictly higher
        // code is offered.
        reply = """{"code":200,"data":{"versionCode":104,"versionName":"1.0.4"}}"""
        assertNull(check())
        reply = """{"code":200,"data":null}"""
        assertNull(check())

        // A non-200 code in the body, although it is sent with HTTP status 200, must make the call
        // fail.
        reply = """{"code":500,"msg":"busy"}"""
        assertTrue(runCatching { check() }.isFailure)
    }
}
