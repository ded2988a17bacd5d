/*
 * Shows a drawable resource through Image with no content description, tinted when a colour is
 * given.
 */
package com.telvevel.base.ui.widget.image

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

/**
 * 资源图片
 * @param tint 着色，null 为原色
 */
@Composable
fun ResImage(
    modifier: Modifier = Modifier,
    @DrawableRes resId: Int,
    contentScale: ContentScale = ContentScale.Fit,
    tint: Color? = null,
) {
    // ColorFilter.tint blends with SrcIn by default, so the tint replaces the image's colours and
    // keeps its alpha. A null contentDescription leaves the image out of accessibility.
    Image(
        painter = painterResource(resId),
        contentDescription = null,
        modifier = modifier,
        contentScale = contentScale,
        colorFilter = tint?.let { ColorFilter.tint(it) }
    )
}
