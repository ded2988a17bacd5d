/*
 * Reads the device's external image and video collections from MediaStore through the context's
 * content resolver and turns each row into a MediaData. The invoke operator runs scanImage and
 * scanVideo at the same time on the IO dispatcher, joins their lists and sorts the result by
 * modifierTime, newest first. Each scan reads columns by their position in its own projection, so
 * the order of the projection array and the index reads must stay in step. Rows whose DATA path is
 * non-empty but points to no existing file are dropped. An optional Query supplies the same
 * selection and selection arguments to both scans.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context
import android.database.Cursor
import android.os.Build
import android.provider.MediaStore
import android.content.ContentUris

import com.telvevel.client.base.domain.model.MediaData

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Keeps only the Context, which it uses for its contentResolver, so calls share no other state and
 * can run at the same time.
 */
class ScanLocalMediaFilesUseCase(
    private val context: Context
) {
    /**
     * Returns a new read-only list made by sorting the combined results; the mutable list built
     * inside is never handed out.
     */
    suspend operator fun invoke(
        query: Query? = null,
    ) = withContext(Dispatchers.IO) {
        // Both async blocks start before either await, so the two queries overlap; if one fails,
        // the withContext scope cancels the other and rethrows.
        mutableListOf<MediaData>().run {
            val scanImagesDeferred = async { scanImage(query) }
            val scanVideosDeferred = async { scanVideo(query) }
            addAll(scanImagesDeferred.await())
            addAll(scanVideosDeferred.await())
            // Images are added before videos, and sortedByDescending keeps equal keys in that
            // order, so on a tie an image comes before a video.
            sortedByDescending { it.modifierTime }
        }
    }

    /**
     * Can be called on its own; the result is in DATE_ADDED descending order, as the query returns
     * it, minus rows skipped below.
     */
    suspend fun scanImage(
        query: Query? = null,
    ) = withContext(Dispatchers.IO) {
        val mediaList = mutableListOf<MediaData>()
        // filterNotNull removes the entries for newer columns on older SDKs, so index 7 exists
        // only on Q and above and index 8 only on R and above; the reads below check the same SDK
        // levels.
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.MIME_TYPE,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                MediaStore.Images.Media.RELATIVE_PATH
            else
                null,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) MediaStore.Images.Media.ALBUM else null
        ).filterNotNull().toTypedArray()
        var cursor: Cursor? = null
        try {
            // The query may return null, and a null cursor is handled the same way as an empty
            // one.
            cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                query?.selection,
                query?.selectionArgs,
                MediaStore.Images.Media.DATE_ADDED + " desc"
            )
            // With a null or empty cursor the loop never runs and an empty list is returned.
            if (cursor?.moveToFirst() == true) {
                do {
                    val id = cursor.getLong(
                        cursor.getColumnIndex(
                            projection[0]
                        )
                    )
                    val data = cursor.getString(
                        cursor.getColumnIndex(
                            projection[1]
                        )
                    )
                    val size = cursor.getLong(
                        cursor.getColumnIndex(
                            projection[2]
                        )
                    )
                    val title = cursor.getString(
                        cursor.getColumnIndex(
                            projection[3]
                        )
                    )

                    // MediaStore dates are in seconds
                    val addDate = cursor.getLong(
                        cursor.getColumnIndex(
                            projection[4]
                        )
                    ).times(1000)

                    // Same conversion as the added date: a stored 5 becomes 5000 milliseconds.
                    val modifyDate = cursor.getLong(
                        cursor.getColumnIndex(
                            projection[5]
                        )
                    ).times(1000)

                    val mimeType = cursor.getString(
                        cursor.getColumnIndex(
                            projection[6]
                        )
                    )

                    // Below Q there is no relative path column, so the full DATA path is used in
                    // its place when deriving the album name.
                    val relativePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) cursor.getString(
                        cursor.getColumnIndex(
                            projection[7]
                        )
                    ) else data

                    // Below R no album column is read, so the album name always comes from the
                    // directory.
                    val album = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        cursor.getString(
                            cursor.getColumnIndex(
                                projection[8]
                            )
                        ) ?: ""
                    else
                        ""
                    // Without an album, use the name of the containing directory
                    val albumName =
                        album.ifEmpty {
                            // Cuts at the last separator, then keeps what follows the one before
                            // it: "DCIM/Camera/" becomes "DCIM/Camera" and then "Camera", and
                            // "/sdcard/Pictures/a.jpg" becomes "Pictures".
                            relativePath.substring(
                                0,
                                relativePath.lastIndexOf(File.separator)
                            ).let {
                                it.substring(it.lastIndexOf(File.separator) + 1)
                            }
                        }
                    // An empty path, or an exception while checking the file, counts as present,
                    // so only a non-empty path that is known to be missing drops the row.
                    val noItem = try {
                        data.isNotEmpty() && !File(data).exists()
                    } catch (_: Exception) {
                        false
                    }
                    // In a do-while, continue jumps to the while condition, so moveToNext still
                    // runs and the scan goes on with the next row.
                    if (noItem) continue
                    // Builds the content URI for the row, with the id appended to the external
                    // images collection URI.
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    // type 0 marks entries from the image collection, and scanVideo uses 1.
                    mediaList.add(
                        MediaData(
                            id,
                            size,
                            addDate,
                            modifyDate,
                            mimeType,
                            type = 0,
                            path = data,
                            albumName = albumName,
                            fileName = title,
                            uri = uri,
                            relativePath = relativePath
                        )
                    )
                } while (cursor.moveToNext())
            }
            // The list is the value of the try block and becomes the result of withContext.
            mediaList
        } finally {
            // Runs on success and on any exception, so the cursor is closed either way.
            cursor?.close()
        }
    }

    /**
     * Works like scanImage, except that ALBUM and DURATION are always part of the projection, so
     * the column positions differ.
     */
    suspend fun scanVideo(query: Query? = null) = withContext(Dispatchers.IO) {
        val mediaList = mutableListOf<MediaData>()
        // Here the relative path column is last, at index 9, and exists only on Q and above.
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.ALBUM,
            MediaStore.Video.Media.MIME_TYPE,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                MediaStore.Images.Media.RELATIVE_PATH
            else
                null
        ).filterNotNull().toTypedArray()
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                query?.selection,
                query?.selectionArgs,
                MediaStore.Video.Media.DATE_ADDED + " desc"
            )
            if (cursor?.moveToFirst() == true) {
                do {
                    val id = cursor.getLong(
                        cursor.getColumnIndex(
                            projection[0]
                        )
                    )
                    val data = cursor.getString(
                        cursor.getColumnIndex(
                            projection[1]
                        )
                    )
                    val size = cursor.getLong(
                        cursor.getColumnIndex(
                            projection[2]
                        )
                    )
                    val title = cursor.getString(
                        cursor.getColumnIndex(
                            projection[3]
                        )
                    )

                    // Kept exactly as stored; unlike the dates, it is not multiplied.
                    val duration = cursor.getLong(
                        cursor.getColumnIndex(
                            projection[4]
                        )
                    )

                    // MediaStore dates are in seconds
                    val addDate = cursor.getLong(
                        cursor.getColumnIndex(
                            projection[5]
                        )
                    ).times(1000)

                    val modifyDate = cursor.getLong(
                        cursor.getColumnIndex(
                            projection[6]
                        )
                    ).times(1000)

                    // Can be null; isNullOrEmpty below sends both null and empty values to the
                    // directory fallback.
                    val album = cursor.getString(
                        cursor.getColumnIndex(
                            projection[7]
                        )
                    )

                    val mimeType = cursor.getString(
                        cursor.getColumnIndex(
                            projection[8]
                        )
                    )

                    val relativePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) cursor.getString(
                        cursor.getColumnIndex(
                            projection[9]
                        )
                    ) else data

                    // Without an album, use the name of the containing directory
                    val albumName =
                        if (album.isNullOrEmpty())
                            // Same derivation as for images: "Movies/Clips/" gives "Clips".
                            relativePath.substring(
                                0,
                                relativePath.lastIndexOf(File.separator)
                            ).let {
                                it.substring(it.lastIndexOf(File.separator) + 1)
                            }
                        else album
                    val noItem = try {
                        data.isNotEmpty() && !File(data).exists()
                    } catch (_: Exception) {
                        false
                    }
                    // As in scanImage, this still advances the cursor through the while condition.
                    if (noItem) continue
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    // type 1 marks entries from the video collection, and only these entries get a
                    // duration.
                    mediaList.add(
                        MediaData(
                            id,
                            size,
                            addDate,
                            modifyDate,
                            mimeType,
                            type = 1,
                            path = data,
                            albumName = albumName,
                            fileName = title,
                            duration = duration,
                            uri = uri,
                            relativePath = relativePath
                        )
                    )
                } while (cursor.moveToNext())
            }
            // Returned through withContext after the finally block has closed the cursor.
            mediaList
        } finally {
            cursor?.close()
        }
    }
}
