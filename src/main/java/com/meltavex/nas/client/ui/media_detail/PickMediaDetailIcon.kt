/*
 * Draws a drawable resource as a media detail icon that is a fixed 22 dp wide.
 */
package com.meltavex.nas.client.ui.media_detail

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.telvevel.base.ui.widget.image.ResImage

@Composable
fun AnimatedVisibilityScope.PickMediaDetailIcon(res: Int) {
    // FillWidth scales the image to the 22 dp width, and its height follows from the image's own
    // aspect ratio.
    ResImage(
        modifier = Modifier.width(22.dp),
        resId = res,
        contentScale = ContentScale.FillWidth
    )
}
