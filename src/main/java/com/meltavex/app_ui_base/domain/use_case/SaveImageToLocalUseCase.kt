/*
 * Writes a bitmap into the shared Pictures collection through MediaStore and returns the new
 * content Uri, all on the IO dispatcher. The file name's suffix picks the encoding. On Android 10
 * and later the row is inserted as pending and published after writing; earlier versions get an
 * explicit file path. Any exception after the insert deletes the row and is rethrown.
 */
package com.meltavex.app_ui_base.domain.use_case

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 保存图片到系统相册(Pictures 目录)
 */
class SaveImageToLocalUseCase(private val context: Context) {

    suspend operator fun invoke(bitmap: Bitmap, fileName: String): Uri = withContext(Dispatchers.IO) {
        // The check ignores case. For example, "a.PNG" is saved as PNG, while "a.webp" is encoded
        // and labelled as JPEG under that name.
        val png = fileName.endsWith(".png", ignoreCase = true)
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, if (png) "image/png" else "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                // IS_PENDING 1 hides the item from other apps until it is reset to 0 after the
                // write.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                // Before Android 10, the insert carries a DATA path, so the Pictures directory is
                // created first.
                dir.mkdirs()
                @Suppress("DEPRECATION")
                put(MediaStore.Images.Media.DATA, File(dir, fileName).absolutePath)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("insert $fileName into MediaStore failed")
        try {
            resolver.openOutputStream(uri)?.use {
                bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, it)
            } ?: throw IllegalStateException("open $uri failed")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
        } catch (e: Exception) {
            // Removes the entry that was inserted but not fully written, so no broken or
            // still-pending image is left behind.
            resolver.delete(uri, null, null)
            throw e
        }
        uri
    }
}
