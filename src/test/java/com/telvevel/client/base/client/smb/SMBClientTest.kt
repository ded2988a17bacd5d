/*
 * Runs the SMB client against an smbd that LocalServer starts with its own configuration and
 * password database in a temp folder. It checks a refused login, upload with progress, a name
 * clash without overwrite, listing, download, and copy, rename, move, exists and delete on the
 * share, then compares the share folder on disk at the end. All setup runs inside the LocalServer
 * command lambda, so the config and the account exist before smbd starts on the port that lambda
 * receives.
 */
package com.telvevel.client.base.client.smb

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
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Against Debian's samba: an smbd of its own, SMB1 (NT1) allowed, on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SMBClientTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun loginTransfersAndFileJobs() {
        val share = tmp.newFolder("share")
        // The account is the system user running the tests, because smbpasswd -a adds a samba
        // password for an existing system account.
        val user = System.getProperty("user.name")
        LocalServer(tmp.root) { port ->
            val d = tmp.root
            // Each lock, state, cache, private, pid and ncalrpc setting points at its own fresh
            // temp folder, so smbd writes nothing outside the test's folders.
            val dirs = listOf("lock directory", "state directory", "cache directory", "private dir",
                "pid directory", "ncalrpc dir").map { "$it = ${tmp.newFolder().path}" }
            // One setting per line: a [global] section bound to loopback on the chosen port with
            // NT1 allowed, then a writable [share] on the share folder.
            File(d, "smb.conf").writeText(
                (listOf("[global]", "server role = standalone server", "server min protocol = NT1",
                    "smb ports = $port", "interfaces = 127.0.0.1", "bind interfaces only = yes",
                    "disable netbios = yes", "passdb backend = tdbsam:$d/passdb.tdb", "load printers = no",
                    "disable spoolss = yes") + dirs + listOf("[share]", "path = $share", "read only = no"))
                    .joinToString("\n")
            )
            val passwd = ProcessBuilder("smbpasswd", "-c", "smb.conf", "-a", "-s", user).directory(d).start()
            // With -s, smbpasswd reads the password from standard input, entered twice as the new
            // password and its confirmation.
            passwd.outputStream.use { it.write("pwd\npwd\n".toByteArray()) }
            // If smbpasswd fails, the test stops and shows its error output.
            check(passwd.waitFor() == 0) { passwd.errorStream.reader().readText() }
            listOf("smbd", "--foreground", "--debug-stdout", "-s", "smb.conf")
        }.use { server ->
            val address = "127.0.0.1:${server.port}/share"
            val refused = SMBClient()
            refused.startClient(address, user, "wrong")
            await { refused.state.value == NFClient.STATE_CONNECT_AUTH_ERROR }

            val client = SMBClient()
            client.startClient(address, user, "pwd")
            await { client.rootDir.dirState.value == NetFile.DIR_STATE_FINISH }
            assertTrue(io { client.mkdirAsync(client.rootDir, "docs") })
            val docs = client.rootDir.createChild("docs", FileType.DIR)
            val local = File(tmp.root, "a.txt").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
            val progress = MutableStateFlow(0L)
            assertEquals(1, io { client.uploadSingleFileSync(docs, local, progress, false, mapOf()) })
            assertEquals(local.length(), progress.value)
            // without overwrite, a file already there is kept as it is
            val other = File(tmp.newFolder("other"), "a.txt").apply { writeText("other") }
            // A different file with the same name returns 0, and the share keeps the first
            // upload's bytes.
            assertEquals(0, io { client.uploadSingleFileSync(docs, other, null, false, mapOf()) })
            assertArrayEquals(local.readBytes(), File(share, "docs/a.txt").readBytes())

            client.openDir(docs)
            // the dir state turns FINISH once the share answers, the listing comes after
            await { docs.filesInDir.value.isNotEmpty() }
            // single() fails unless the listing holds exactly the one uploaded file.
            val a = docs.filesInDir.value.single()
            assertEquals("/docs/a.txt", a.path)
            val got = File(tmp.root, "got")
            val total = MutableStateFlow(0L)
            // Here the first argument is the local target file itself. progress is reset to 0
            // before it is reused, and total receives the size.
            io { client.downloadSingleFileSync(got, "/docs/a.txt", "got", progress.also { it.value = 0 }, total) }
            assertArrayEquals(local.readBytes(), got.readBytes())
            // Both flows end at the file length, 300,000 bytes.
            assertEquals(local.length(), total.value)
            assertEquals(local.length(), progress.value)

            assertTrue(io { client.copyFileAsync(a, "/") })
            // a is renamed right after being copied to the share root, so the root keeps a.txt.
            assertTrue(io { client.renameAsync(a, "b.txt") })
            // renamed in the folder shown: the listing follows
            await { docs.filesInDir.value.map { it.name } == listOf("b.txt") }
            assertTrue(io { client.moveFileAsync(docs.createChild("b.txt", FileType.FILE), "/") })
            assertTrue(io { client.exists("/b.txt") })
            assertTrue(io { client.exists("/docs", true) })
            // docs is empty by now, because the copy and the move both went to the root; the call
            // returns 1.
            assertEquals(1, io { client.deleteFileAsync(docs) })
            // The share root on disk holds the copy a.txt and the moved b.txt, and docs is
            // deleted.
            assertEquals(setOf("a.txt", "b.txt"), share.list()!!.toSet())
        }
    }
}
