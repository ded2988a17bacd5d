/*
 * Draws a circular user avatar. When the user has an avatar, the image is cropped to fill the
 * circle. Otherwise the circle is a mainColor disc with one uppercase letter taken from the user's
 * name, or from the account when the name is null. A null user takes the placeholder path and
 * shows an empty disc.
 */
package com.meltavex.nas.client.ui.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.nas.client.util.paintData
import com.telvevel.protocol.model.StoreUser

import java.util.Locale

@Composable
fun Avatar(modifier: Modifier, user: StoreUser?, fontSize: Float = 32f) {
    // Clipping this outer box to CircleShape is what rounds both children; the transparent
    // background adds no fill of its own.
    Box(
        modifier = modifier
            .background(Color.Transparent, CircleShape)
            .clip(CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // A null user and a null or empty avatar all make this true, so each of them shows the
        // placeholder disc.
        if (user?.avatar.isNullOrEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(mainColor, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Account is used only when name is null; an empty name stays empty, so no letter
                // is shown.
                val text = user?.name ?: user?.account ?: ""
                // A text of length 0 or 1 renders as a blank label; anything longer shows its last
                // character, so the name "alice" gives "E".
                Text(
                    text = if (text.isEmpty() || text.length <= 1) {
                        ""
                    } else {
                        text.substring(text.lastIndex, text.length)
                            .uppercase(Locale.ROOT)
                    },
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    fontSize = fontSize.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            // Crop scales the painter to cover the whole box, so the circular clip leaves no empty
            // corners.
            Image(
                painter = paintData(user),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
