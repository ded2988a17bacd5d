/*
 * Runs the WebDAV client against lighttpd with mod_webdav, which LocalServer starts serving a
 * share folder under its document root. It checks folder creation, upload from a stream,
 * overwrite, listing, download, copy, a rename with characters that matter in URLs, move, exists
 * and delete. An OkHttp interceptor records the method and encoded path of every request, so the
 * test can assert the request paths and WebDAV methods the client sent.
 */
package com.telvevel.client.base.client.webdav

import com.telvevel.client.base.client.LocalServer
import com.telvevel.client.base.client.await
import com.telvevel.client.base.client.io
import com.telvevel.client.base.model.FileType
import com.telvevel.client.base.model.NetFile
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.features.HttpTimeout
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Against Debian's lighttpd with mod_webdav. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WebDavClientTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun foldersListingTransfersAndFileJobs() {
        val share = File(tmp.newFolder("www"), "share").apply { mkdir() }
        // The config is written inside the command lambda, so it holds the port LocalServer chose.
        // -D keeps lighttpd in the foreground, so the started process is the server that close
        // stops.
        LocalServer(tmp.root) { port ->
            File(tmp.root, "lighttpd.conf").writeText(
                "server.document-root = \"${tmp.root}/www\"\nserver.bind = \"127.0.0.1\"\n" +
                    "server.port = $port\nserver.modules = (\"mod_webdav\")\n" +
                    "webdav.activate = \"enable\"\nwebdav.is-readonly = \"disable\"\n"
            )
            listOf("lighttpd", "-D", "-f", "lighttpd.conf")
        }.use { server ->
            val methods = mutableListOf<String>()
            val paths = mutableListOf<String>()
            // Every request passes through unchanged; the interceptor only records it.
            val okHttp = OkHttpClient.Builder().addInterceptor {
                methods += it.request().method
                paths += it.request().url.encodedPath
                it.proceed(it.request())
            }.build()
            val client = WebDavClient(okHttp, HttpClient(OkHttp) { install(HttpTimeout) })
            // The base URL ends in /share, the folder under the document root, so server paths
            // such as /docs map into share.
            val base = "http://127.0.0.1:${server.port}/share"
            client.startClient(base)

            assertTrue(io { client.mkdirAsync(client.rootDir, "docs") })
            val docs = client.rootDir.createChild("docs", FileType.DIR)
            val data = "hello webdav".toByteArray()
            val progress = MutableStateFlow(0L)
            val params = mapOf<String, Any>("conflict_rule" to 1)
            // Uploads from an input stream under the name a.txt; progress ends at the 12 bytes of
            // the data.
            assertEquals(1, io { client.uploadSingleFileSync(docs, "a.txt", data.inputStream(), progress, false, params) })
            assertEquals(data.size.toLong(), progress.value)
            // the server answers an overwrite with 204, which counts as uploaded too
            assertEquals(1, io { client.uploadSingleFileSync(docs, "a.txt", data.inputStream(), null, false, params) })

            client.openDir(docs)
            await { docs.dirState.value == NetFile.DIR_STATE_FINISH }
            // single() holds because the overwrite left only one file.
            val a = docs.files.single()
            assertEquals("/docs/a.txt", a.path)
            val out = ByteArrayOutputStream()
            // The download takes the full URL rather than a path and writes into the stream;
            // progress is reset to 0 first.
            io { client.downloadSingleFileSync(out, "$base/docs/a.txt", progress.also { it.value = 0 }, null) }
            assertArrayEquals(data, out.toByteArray())
            assertEquals(data.size.toLong(), progress.value)
            // a folder made in a folder: one slash between them
            assertTrue(io { client.mkdirAsync(docs, "sub") })
            // The request path is checked whole, so a doubled or missing slash between docs and
            // sub would not match.
            assertTrue("/share/docs/sub" in paths)

            assertTrue(io { client.copyFileAsync(a, "/") })
            // a name with a space and a '#', which only an encoded path keeps whole
            assertTrue(io { client.renameAsync(a, "b #1.txt") })
            assertTrue(io { client.moveFileAsync(docs.createChild("b #1.txt", FileType.FILE), "/") })
            assertTrue(io { client.exists("/b #1.txt") })
            assertTrue(io { client.exists("/docs", true) })
            // a.txt is no longer in docs after the rename.
            assertFalse(io { client.exists("/docs/a.txt") })
            // docs still holds the sub folder made above; the call returns 1.
            assertEquals(1, io { client.deleteFileAsync(docs) })
            assertEquals(setOf("a.txt", "b #1.txt"), share.list()!!.toSet())
            // Each of these WebDAV verbs was sent at least once during the test.
            assertTrue(methods.containsAll(listOf("PROPFIND", "MKCOL", "COPY", "MOVE", "DELETE")))
        }
    }
}
