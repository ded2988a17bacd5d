/*
 * Stands in for the phone's media store: fill registers the provider under the media store
 * authority and resets the shared pictures list, which tests may extend afterwards (as with a
 * video). query then answers image or video URIs from that list, filtered by an added-after time
 * and newest first, while openFile serves a picture's bytes by the id at the URI's end.
 */
package com.meltavex.nas.client.media

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

/** The phone's media store as a test fills it: pictures (or videos), each a file with the date it was added. */
class PhoneMedia : ContentProvider() {
    class Picture(val id: Long, val file: File, val addedSeconds: Long, val mime: String = "image/png")

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // With no projection, rows carry only the id.
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID)
        // Any path without "/images/" or "/video/" leaves kind null, so no row matches.
        val kind = uri.path?.let { if ("/images/" in it) "image/" else if ("/video/" in it) "video/" else null }
        // A first arg of 1000 keeps pictures added at 1001 or later but drops one added at exactly
        // 1000; a missing or non-numeric arg keeps all of that kind.
        val rows = pictures.filter { p ->
            // the only selection the app makes: added after a time (seconds)
            kind != null && p.mime.startsWith(kind) && args?.firstOrNull()?.toLongOrNull()?.let { p.addedSeconds > it } ?: true
        }
        return MatrixCursor(columns).apply {
            rows.sortedByDescending { it.addedSeconds }.forEach { p ->
                addRow(columns.map { c ->
                    when (c) {
                        MediaStore.MediaColumns._ID -> p.id
                        MediaStore.MediaColumns.DATA -> p.file.absolutePath
                        MediaStore.MediaColumns.SIZE -> p.file.length()
                        MediaStore.MediaColumns.TITLE -> p.file.nameWithoutExtension
                        MediaStore.MediaColumns.DISPLAY_NAME -> p.file.name
                        MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED -> p.addedSeconds
                        MediaStore.MediaColumns.MIME_TYPE -> p.mime
                        MediaStore.MediaColumns.RELATIVE_PATH -> "DCIM/Camera/"
                        else -> null
                    }
                })
            }
        }
    }

    /**
     * An id with no picture makes first throw, so the open fails.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        pictures.first { it.id == uri.lastPathSegment?.toLong() }.file, ParcelFileDescriptor.MODE_READ_ONLY
    )

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Shared by every provider instance and across tests; only fill clears it.
         */
        val pictures = mutableListOf<Picture>()

        /** Serves the media store from now on, holding [count] pictures in [dir] added at [addedSeconds]. */
        fun fill(dir: File, count: Int, addedSeconds: Long): List<Picture> {
            Robolectric.setupContentProvider(PhoneMedia::class.java, MediaStore.AUTHORITY)
            pictures.clear()
            dir.mkdirs()
            repeat(count) { i ->
                val f = File(dir, "LOCAL_$i.png")
                // Each file differs in size and bytes: i = 1 gives 101 bytes starting 1, 8, 15.
                f.writeBytes(ByteArray(100 + i) { (it * 7 + i).toByte() })
                // Ids start at 1, and each later picture is added one second later, so it sorts
                // first in query.
                pictures += Picture(i + 1L, f, addedSeconds + i)
            }
            // A copy, so pictures added later don't change the returned list.
            return pictures.toList()
        }
    }
}
