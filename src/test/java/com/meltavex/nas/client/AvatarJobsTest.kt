/*
 * Tests that change the logged-in user's avatar from each source the picker offers: a camera
 * result, a picture from the phone's media store, and a file in the NAS personal space. Each test
 * first prepares its source (a permission, the Gallery provider or a file under the NAS root),
 * then calls openOwnPage, which needs that setup already done. Then it confirms the pick and calls
 * waitForNewAvatar. That helper polls the harness's NAS state until the user record has an avatar
 * and the one-letter placeholder has left the page. The assertions then read the stored avatar
 * back through h.nas.
 */
package com.meltavex.nas.client

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Your own avatar, changed on your member page from each source the picker offers. */
@RunWith(AndroidJUnit4::class)
class AvatarJobsTest {
    /**
     * A fresh harness per test, so the NAS state and the app start anew each time.
     */
    @get:Rule
    val h = AppHarness()

    /**
     * A getter, so every read sees the current NAS state; single throws unless exactly one user
     * has the account "alice".
     */
    private val me get() = h.nas.state.users.single { it.account == "alice" }

    /** Your member page, where the avatar still shows your name's last letter. */
    private fun openOwnPage(source: String) {
        h.onMineTab()
        h.tap("成员管理")
        h.tap("alice")
        h.waitForText("账号")
        // Checks for exactly one "E" node as the starting point; waitForNewAvatar later relies on
        // this node vanishing.
        assertEquals(1, h.compose.onAllNodesWithText("E").fetchSemanticsNodes().size)
        h.tap("头像")
        h.tap(source)
    }

    /** The stand-in keeps the new avatar, and the page shows it instead of the letter. */
    private fun waitForNewAvatar() {
        // First the server side has to hold an avatar, then the page has to redraw without the
        // letter.
        h.waitFor { me.avatar != null }
        h.waitFor { h.compose.onAllNodesWithText("E").fetchSemanticsNodes().isEmpty() }
    }

    /** Ticks the only picture of the picker's grid (its small tap corner) and confirms. */
    private fun pickTheOnlyPicture(confirm: String) {
        // Matches a small clickable (under 100 by 100 in root pixels) below the top strip (top
        // above 60), the shape of the grid cell's tick corner.
        val corner = { r: Rect -> r.top > 60 && r.width < 100 && r.height < 100 }
        h.waitFor {
            // the picker loads after a short delay on the main thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Each poll idles the main looper by 100 ms, so the delayed picker load can run
            // between checks.
            h.compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().any { corner(it.boundsInRoot) }
        }
        // The ranking is the negative area, so the smallest matching node wins: a 40×40 corner
        // (-1600) beats a 90×90 cell (-8100).
        h.clickable(corner, { -it.width * it.height }).performClick()
        h.tap(confirm)
    }

    @Test
    fun fromTheCamera() {
        // The permission is granted before the page opens, so the camera path does not stop at a
        // permission prompt.
        shadowOf(h.app).grantPermissions(Manifest.permission.CAMERA)
        openOwnPage("拍照上传")
        // the main page has asked for its permissions before
        var capture: Intent? = null
        // Drains every activity started for a result until an image-capture intent turns up; other
        // intents are discarded, and the sequence ends at the first null.
        h.waitFor {
            h.scenario!!.onActivity { a ->
                capture = generateSequence { shadowOf(a).nextStartedActivityForResult?.intent }
                    .firstOrNull { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
            }
            capture != null
        }
        // A small bitmap returned as the "data" extra, the thumbnail form of a capture result.
        val photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        h.scenario!!.onActivity { shadowOf(it).receiveResult(capture, Activity.RESULT_OK, Intent().putExtra("data", photo)) }
        waitForNewAvatar()
        // The avatar path has to name a non-empty file on the NAS.
        assertEquals(true, h.nas.fileOf(me.avatar!!)!!.length() > 0)
    }

    @Test
    fun fromThePhonesGallery() {
        shadowOf(h.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val picture = File(h.app.filesDir, "IMG_1.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 1, 2, 3)) }
        // Registers Gallery under the media store authority, so the app's media queries and file
        // opens reach it; the picture is handed to the returned instance.
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY).file = picture
        openOwnPage("从本地设备上传")
        pickTheOnlyPicture("下一步")
        waitForNewAvatar()
        // The upload must arrive byte for byte.
        assertArrayEquals(picture.readBytes(), h.nas.fileOf(me.avatar!!)!!.readBytes())
    }

    @Test
    fun fromTheNasPersonalSpace() {
        File(h.nas.root, "share_alice").mkdirs()
        // A 64-byte file with values 0 to 63, so the picker has one picture to list.
        File(h.nas.root, "share_alice/cat.png").writeBytes(ByteArray(64) { it.toByte() })
        openOwnPage("从“个人空间”选择")
        pickTheOnlyPicture("确定")
        waitForNewAvatar()
        // For this source the avatar is the NAS path of the chosen file.
        assertEquals("/share_alice/cat.png", me.avatar)
    }

    /** The phone's media store holding one picture. */
    class Gallery : ContentProvider() {
        /**
         * Set by the test after registration; a query or open before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var file: File

        override fun onCreate() = true

        /**
         * Answers any query with a cursor over the requested columns and at most one row.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // With no projection, only the id column is returned.
            val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID)
            return MatrixCursor(columns).apply {
                // Only URIs with an "images" path segment get the row; others get an empty cursor,
                // so only the image listing shows the picture.
                if ("images" in uri.pathSegments) addRow(columns.map { column ->
                    when (column) {
                        MediaStore.MediaColumns._ID -> 1L
                        MediaStore.MediaColumns.DATA -> file.path
                        MediaStore.MediaColumns.SIZE -> file.length()
                        MediaStore.MediaColumns.TITLE -> "IMG_1"
                        // Both date columns share one fixed value.
                        MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED -> 1_700_000_000L
                        MediaStore.MediaColumns.MIME_TYPE -> "image/png"
                        // Any other requested column is filled with null.
                        MediaStore.MediaColumns.RELATIVE_PATH -> "DCIM/Camera/"
                        else -> null
                    }
                }.toTypedArray())
            }
        }

        /**
         * Ignores the URI and the mode and always opens the same file read-only.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)

        /**
         * Every URI reports the same type; the write operations change nothing and report zero
         * rows.
         */
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
