/*
 * Runs the albums and member-list use cases through the app's own HTTP client against a JDK
 * HttpServer on loopback. The server's handler answers each path with the JSON kept in answers,
 * which is an empty body with status 200 for any path not set, and it records the Authorization
 * header of the latest request. The first test expects code 200 to give the parsed data and any
 * other code to throw UseCaseException carrying msg. The second expects an unreachable local host
 * to be left for the remote one, unless the remote root probe reports the device offline.
 */
package com.telvevel.client.base.domain.use_case

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.di.AppModule
import com.telvevel.client.base.domain.model.DeviceAccount
import com.telvevel.client.base.domain.model.UseCaseException
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The use cases against a NAS answering on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseUseCaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val gson = Gson()
    private val holder = DeviceAPHolder(context, context.getSharedPreferences("t", 0), gson)
    private val client = AppModule().provideHttpClient(gson, holder)
    private val answers = mutableMapOf<String, String>()
    private var authorization: String? = null
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            authorization = exchange.requestHeaders.getFirst("Authorization")
            val body = (answers[exchange.requestURI.path] ?: "").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The length is the exact byte count of the body, and an empty answer sends a
            // zero-length body.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    // A host name, not an IP, so going on to it needs no LAN check.
    private val remote = "http://localhost:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun remoteDataGivesItsDataOnCode200AndItsMessageOtherwise() = runBlocking {
        holder.setHost(remote)
        holder.appendDevice(DeviceAccount("d1", "pw", "alice", "token-1", null), setCurrent = true)
        val albums = GetAllRemoteAlbumUseCase(client, holder, context)
        answers["/user/album/list"] =
            """{"code":200,"status":1,"data":[{"id":7,"name":"截屏","count":2,"sub_type":"screen_shot"}]}"""
        // single() also fails the test unless the list holds exactly one album.
        val album = albums("/share_alice").single()
        assertEquals(7L, album.id)
        assertEquals("screen_shot", album.subType)
        // The token of the logged-in account goes with every request.
        assertEquals("token-1", authorization)

        answers["/user/album/list"] = """{"code":500,"msg":"相册服务未启动","status":1}"""
        // assertThrows takes a plain lambda, so the suspending call needs its own runBlocking
        // inside it.
        val e = assertThrows(UseCaseException::class.java) { runBlocking { albums("/share_alice") } }
        assertEquals("相册服务未启动", e.msg)
    }

    @Test
    fun aDeadLocalHostFallsBackToTheRemoteOneUnlessTheDeviceIsOffline() = runBlocking {
        // Binds a free port and closes it at once, so nothing is listening on that address when
        // the use case tries it.
        val deadLocal = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        holder.setHost(deadLocal, deadLocal, remote)
        answers["/"] = """{"code":200,"status":1}"""
        answers["/member"] = """{"code":200,"status":1,"data":[{"account":"alice","is_admin":true}]}"""
        val members = GetMemberListUseCase(client, holder, context)

        assertEquals("alice", members().single().account)
        // The fallback is kept: after the call, the holder's current host is the remote one.
        assertEquals(remote, holder.currentHost.value)

        // The root probe of the remote host says the device is offline: no fallback.
        holder.setHost(deadLocal, deadLocal, remote)
        answers["/"] = """{"code":200,"status":0}"""
        val e = assertThrows(UseCaseException::class.java) { runBlocking { members() } }
        assertEquals(UseCaseException.OFFLINE_ERROR, e.code)
        // With no fallback, the current host stays on the dead local address.
        assertEquals(deadLocal, holder.currentHost.value)
    }
}
