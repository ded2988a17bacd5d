package com.meltavex.nas.client.ui.media

import androidx.annotation.DrawableRes
import androidx.compose.ui.unit.Dp

abstract class MediaTabPage(
    val title: String,
    @DrawableRes val icon: Int,
)

/** Spacing around each media tile, the Dp form of MediaPageStyleKt.getImagePadding(). */
val imagePadding: Dp get() = Dp(MediaPageStyleKt.getImagePadding())
