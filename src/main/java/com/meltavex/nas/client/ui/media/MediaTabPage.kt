package com.meltavex.nas.client.ui.media

import androidx.annotation.DrawableRes

sealed class MediaTabPage(
    val title: String,
    @DrawableRes val icon: Int,
)
