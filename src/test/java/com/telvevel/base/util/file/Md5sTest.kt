/*
 * Checks the md5 helpers for files, streams and strings against the JDK's MessageDigest. It also
 * checks that sources which cannot be read give null, and that a stream is closed even when
 * reading it fails.
 */
package com.telvevel.base.util.file

import com.telvevel.base.util.encrypt.md5
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class Md5sTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun fileStreamAndTextGiveTheSameLowercaseHexAsTheServer() {
        // A download is kept only when the local md5 equals the server's fileMd5.
        val content = "图片".repeat(5000)
        // The text is repeated to 10,000 characters. toByteArray and writeText both use UTF-8, so
        // the file, the stream and the string all hash the same 30,000 bytes.
        val file = tmp.newFile("a.jpg").apply { writeText(content) }
        // BigInteger with signum 1 reads the digest as positive, and %032x pads it to 32 lowercase
        // hex digits, so a digest that starts with zero bytes keeps its leading zeros.
        val expected = "%032x".format(java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(content.toByteArray())))
        assertEquals(expected, file.getFileMD5s())
        assertEquals(expected, ByteArrayInputStream(content.toByteArray()).getInputStreamMd5s())
        assertEquals(expected, content.md5())
        // An empty stream still gives the fixed digest of zero bytes, not null.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", ByteArrayInputStream(ByteArray(0)).getInputStreamMd5s())
        assertEquals("e10adc3949ba59abbe56e057f20f883e", "123456".md5())
    }

    @Test
    fun unreadableSourcesGiveNullAndStreamsAreClosed() {
        assertNull(File(tmp.root, "missing.jpg").getFileMD5s())
        // A directory also gives null, here through the function form that takes the File as its
        // argument.
        assertNull(getFileMD5s(tmp.newFolder("dir")))
        var closed = false
        val failing = object : InputStream() {
            override fun read(): Int = throw IOException("gone")
            override fun close() { closed = true }
        }
        // The stream's first read throws, and the helper returns null while still closing the
        // stream.
        assertNull(getInputStreamMd5s(failing))
        assertTrue(closed)
    }
}
