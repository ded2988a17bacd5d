/*
 * Bundles the views found in one inflated cell layout, so they are looked up once when a row is
 * created, not on every bind.
 */
package com.meltavex.nas.client.ui.widget.photo.native_

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class SingleRemoteFileHolder(
    val root: View,
    val image: ImageView,
    val videoCover: View,
    val videoDuration: TextView,
    val pickCover: View,
    val checkIV: ImageView,
    val btnCheck: View
)
