package com.telvevel.base.util.capture

import android.app.Activity
import android.graphics.Bitmap
import androidx.activity.result.contract.ActivityResultContracts
import com.telvevel.base.util.result.startForResult
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Takes a picture with the camera app; gives it as JPEG bytes, null when none was taken.
 */
suspend fun Activity.takePicture(): InputStream? {
    val bitmap = startForResult(null, ActivityResultContracts.TakePicturePreview()) ?: return null
    val bytes = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
    return ByteArrayInputStream(bytes.toByteArray())
}
