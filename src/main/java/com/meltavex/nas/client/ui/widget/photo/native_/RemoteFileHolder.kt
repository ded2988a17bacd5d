/*
 * Holds one grid row: the horizontal root, plus the cell holders and spaces, one each per column
 * index.
 */
package com.meltavex.nas.client.ui.widget.photo.native_

import android.widget.LinearLayout
import android.widget.Space

import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.RecyclerView

@StabilityInferred(parameters = 0)
class RemoteFileHolder(
    val root: LinearLayout,
    val sItem: Array<SingleRemoteFileHolder>,
    val space: Array<Space>
) : RecyclerView.ViewHolder(root)
