/*
 * Gives the year, month and day of the first file in a grid row, for use as that row's date.
 */
package com.meltavex.nas.client.ui.widget.photo

import com.telvevel.protocol.model.response.RemoteFile

class MediaHeaderDate(
    private val medias: List<RemoteFile>,
    private val columnCount: Int,
) : (Int) -> IntArray {
    override fun invoke(row: Int): IntArray {
        // With 4 columns, row 2 reads index 8. Past the end of the list, all three values are 0.
        val media: RemoteFile? = medias.getOrNull(row * columnCount)
        return intArrayOf(media?.year ?: 0, media?.month ?: 0, media?.day ?: 0)
    }
}
