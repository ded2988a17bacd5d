/*
 * Holds one media item's metadata (sizes, times, MIME type, image-or-video kind, paths, duration,
 * optional Uri) as an immutable value that can pass through a Parcel. The secondary constructor
 * and writeToParcel must keep the same field order, because Parcel data carries no field names.
 */
package com.telvevel.client.base.domain.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class MediaData(
    val id: Long = 0L,
    val size: Long = 0L,
    val createTime: Long = 0L,
    val modifierTime: Long = 0L,
    val mimeType: String = "",
    val type: Int = TYPE_IMAGE,
    val path: String = "",
    val albumName: String = "",
    val fileName: String = "",
    val duration: Long = 0L,
    val uri: Uri? = null,
    val relativePath: String = "",
) : Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them; a null string read back becomes ""
     * so the non-null properties stay non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readString()?.let { Uri.parse(it) },
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel?.writeLong(id)
        parcel?.writeLong(size)
        parcel?.writeLong(createTime)
        parcel?.writeLong(modifierTime)
        parcel?.writeString(mimeType)
        parcel?.writeInt(type)
        parcel?.writeString(path)
        parcel?.writeString(albumName)
        parcel?.writeString(fileName)
        parcel?.writeLong(duration)
        // The Uri travels as its string form; a null uri writes a null string, which the
        // constructor turns back into null instead of parsing it.
        parcel?.writeString(uri?.toString())
        parcel?.writeString(relativePath)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MediaData> {
        const val TYPE_IMAGE = 0
        const val TYPE_VIDEO = 1
        override fun createFromParcel(parcel: Parcel): MediaData {
            return MediaData(parcel)
        }

        override fun newArray(size: Int): Array<MediaData?> {
            return arrayOfNulls(size)
        }
    }
}
