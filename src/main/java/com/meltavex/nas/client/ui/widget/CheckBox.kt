/*
 * Shows a checkbox icon for the given state and crossfades between the checked and unchecked
 * drawables when isCheck changes. Both images are stacked at the center of one Box, each inside
 * its own AnimatedVisibility. During a change, one fades out while the other fades in.
 */
package com.meltavex.nas.client.ui.widget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.image.ResImage

@Composable
fun CheckBox(modifier: Modifier, isCheck: Boolean) {
    // Index 0 must stay the checked drawable and index 1 the unchecked one, because the two
    // branches below pick their image by position.
    val res = arrayOf<Int>(
        R.drawable.ic_check_box_checked,
        R.drawable.ic_check_box_unchecked,
    )
    // Both icons share this width; FillWidth scales each drawable to it while keeping its aspect
    // ratio, so the height follows the drawable.
    val width = 32.dp
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        AnimatedVisibility(
            visible = isCheck,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            ResImage(
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(width),
                resId = res[0],
                contentScale = ContentScale.FillWidth
            )
        }
        // This visibility is the negation of the first block's, so only one icon remains once any
        // fade has finished.
        AnimatedVisibility(
            visible = !isCheck,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            ResImage(
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(width),
                resId = res[1],
                contentScale = ContentScale.FillWidth
            )
        }
    }
}
