/*
 * Shows remote files as a grid in a RecyclerView, where each adapter item is one horizontal row of
 * columnCountInRow cells. The list setter replaces the adapter's own copy of the files and redraws
 * everything. getItemCount turns the file count into a row count. onCreateViewHolder builds one
 * row with a cell and an equal-weight Space for each column. onBindViewHolder refills the row with
 * a cell for each present file and a Space for each empty slot, and has Coil load the thumbnail
 * built from host.
 */
package com.meltavex.nas.client.ui.widget.photo.native_

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.RecyclerView

import coil.imageLoader
import coil.request.ImageRequest

import com.snowskunk.nas.client.R
import com.telvevel.protocol.model.response.RemoteFile

@StabilityInferred(parameters = 0)
class RemoteFileAdapter(private val columnCountInRow: Int = 4) :
    RecyclerView.Adapter<RemoteFileHolder>() {
    /**
     * Holds its own copy of the files, so changing a list after passing it to the setter does not
     * affect the adapter until it is set again.
     */
    private val backing = mutableListOf<RemoteFile>()
    /**
     * Read by getThumbnailPath at bind time only, so changing it does not refresh rows already
     * shown.
     */
    var host: String? = null

    var list: List<RemoteFile>
        get() = backing
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            backing.clear()
            backing.addAll(value)
            notifyDataSetChanged()
        }

    @SuppressLint("InflateParams")
    private fun createVH(context: Context): RemoteFileHolder {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(
                MATCH_PARENT,
                WRAP_CONTENT
            )
        }
        val sItem: Array<SingleRemoteFileHolder> = Array(columnCountInRow) {
            val rootView = LayoutInflater.from(context)
                .inflate(R.layout.item_media_file, null)
                .apply {
                    // A width of 0 with weight 1 gives every cell an equal share of the row width.
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        WRAP_CONTENT, 1f
                    )
                }
            // The SDK marks findViewById nullable; each view is in item_media_file.
            val image: ImageView = rootView.findViewById<ImageView>(R.id.iv)!!
            val pickCover: View = rootView.findViewById<View>(R.id.cover_pick)!!
            val txtCheck: View = rootView.findViewById<View>(R.id.btn_check)!!
            val checkIV: ImageView = rootView.findViewById<ImageView>(R.id.iv_check)!!
            val videoCover: View = rootView.findViewById<View>(R.id.video_container)!!
            val videoDuration: TextView = rootView.findViewById<TextView>(R.id.video_duration)!!
            root.addView(rootView)
            SingleRemoteFileHolder(rootView, image, videoCover, videoDuration, pickCover, checkIV, txtCheck)
        }
        // The spaces carry the same weight as the cells, so cells in a short last row keep their
        // column width instead of stretching.
        val space: Array<Space> = Array(columnCountInRow) {
            Space(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    WRAP_CONTENT, 1f
                )
            }
        }
        return RemoteFileHolder(root, sItem, space)
    }

    override fun getItemCount(): Int {
        // Rounds up: with four columns, 10 files give 10 / 4 = 2 full rows plus one partial row,
        // 3 in all.
        return backing.size / columnCountInRow + if (backing.size % columnCountInRow > 0) 1 else 0
    }

    override fun onBindViewHolder(holder: RemoteFileHolder, position: Int) {
        // index of the first file shown in this row
        val since = (position * columnCountInRow)
        // Clearing the row first lets each bind rebuild it in column order from the cached views,
        // so no view is added twice.
        holder.root.removeAllViews()
        repeat(columnCountInRow) { idx ->
            val file = backing.getOrNull(since + idx)
            // getOrNull returns null past the end; with 10 files and 4 columns, row 2 starts at
            // index 8, so slots 2 and 3 get spaces.
            if (file == null) {
                holder.root.addView(holder.space[idx])
            } else {
                val item = holder.sItem[idx]
                val image: ImageView = item.image
                val data = file.getThumbnailPath(host)
                image.context.imageLoader.enqueue(
                    ImageRequest.Builder(image.context)
                        .data(data)
                        .target(image)
                        .build()
                )
                holder.root.addView(item.root)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RemoteFileHolder {
        return createVH(parent.context)
    }

}
