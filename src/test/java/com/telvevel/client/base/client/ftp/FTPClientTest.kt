/*
 * Runs the FTP client against a real pyftpdlib server that LocalServer starts in a temp folder. It
 * checks a refused login, listing, upload with progress and a name conflict, download, a server
 * error, and copy, rename, move, exists and delete, then compares the results with the server's
 * root folder on disk. The io helper runs each suspending call on Dispatchers.IO while await pumps
 * the main looper.
 */
package com.telvevel.client.base.client.ftp

import com.telvevel.client.base.client.LocalServer
import com.telvevel.client.base.client.NFClient
import com.telvevel.client.base.client.await
import com.telvevel.client.base.client.io
import com.telvevel.client.base.model.FileType
import com.telvevel.client.base.model.NetFile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

/** Against Debian's python3-pyftpdlib, passive mode on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FTPClientTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun loginTransfersAndFileJobs() {
        val root = tmp.newFolder("root")
        // pyftpdlib serves root on the loopback port that LocalServer picked; -w grants write
        // access and -u/-P set the only login.
        LocalServer(tmp.root) { port ->
            listOf("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "$port", "-w",
                "-d", root.path, "-u", "user", "-P", "pwd")
        }.use { server ->
            val context = RuntimeEnvironment.getApplication()
            val refused = FTPClient(context).apply { setHandleScan(false) }
            refused.startClient("127.0.0.1", server.port, "user", "wrong")
            // A wrong password ends in the auth error state, which await polls for up to 30
            // seconds.
            await { refused.state.value == NFClient.STATE_CONNECT_AUTH_ERROR }

            val client = FTPClient(context)
            client.startClient("127.0.0.1", server.port, "user", "pwd")
            // Login is done once the root folder's listing reaches DIR_STATE_FINISH.
            await { client.rootDir.dirState.value == NetFile.DIR_STATE_FINISH }
            assertTrue(io { client.mkdirAsync(client.rootDir, "docs") })
            // A NetFile for the folder just made, used as the upload target and later as the
            // folder to list.
            val docs = client.rootDir.createChild("docs", FileType.DIR)
            // 300,000 bytes whose values repeat every 256 positions, so a cut-short transfer fails
            // the byte comparison.
            val local = File(tmp.root, "a.txt").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
            val progress = MutableStateFlow(0L)
            val rename = mapOf<String, Any>("conflict_rule" to 2)
            assertEquals(1, io { client.uploadSingleFileSync(docs, local, progress, false, rename) })
            // The progress flow ends at the file length, 300,000.
            assertEquals(local.length(), progress.value)
            // conflict rule 2 keeps the first file and stores the second as a(1).txt
            assertEquals(1, io { client.uploadSingleFileSync(docs, local, null, false, rename) })

            client.openDir(docs)
            await { docs.dirState.value == NetFile.DIR_STATE_FINISH }
            // Both uploads landed: one under the original name and one under the renamed form.
            assertEquals(setOf("/docs/a.txt", "/docs/a(1).txt"), docs.files.map { it.path }.toSet())
            val download = MutableStateFlow(0L)
            // Here the target is given as a folder plus a file name, got.
            io { client.downloadSingleFileSync(tmp.root, "/docs/a.txt", "got", download, null) }
            assertArrayEquals(local.readBytes(), File(tmp.root, "got").readBytes())
            assertEquals(local.length(), download.value)
            // a missing path: the server's refusal reaches the caller
            val missing = assertThrows(Exception::class.java) {
                io { client.downloadSingleFileSync(tmp.root, "/missing.txt", "none", MutableStateFlow(0L), null) }
            }
            // The exception text becomes the assertion message; 550 is the FTP reply for a file
            // that is not available.
            assertTrue(missing.message, missing.message!!.contains("550"))

            val a = docs.files.first { it.name == "a.txt" }
            assertTrue(io { client.copyFileAsync(a, "/") })
            assertTrue(io { client.renameAsync(docs.files.first { it.name == "a(1).txt" }, "b.txt") })
            // renamed in the folder shown: the listing follows
            await { docs.files.any { it.name == "b.txt" } }
            // A NetFile for b.txt under docs stands for the renamed file as the move source.
            assertTrue(io { client.moveFileAsync(docs.createChild("b.txt", FileType.FILE), "/") })
            assertTrue(io { client.exists("/b.txt", false) })
            assertTrue(io { client.exists("/docs", true) })
            // By now docs holds only a.txt, since the copy went to the root and b.txt was moved
            // there; the call returns 2 for this folder.
            assertEquals(2, io { client.deleteFileAsync(docs) })
            // Left at the root on disk: the copy of a.txt and the moved b.txt, with docs gone.
            assertEquals(setOf("a.txt", "b.txt"), root.list()!!.toSet())
        }
    }
}
