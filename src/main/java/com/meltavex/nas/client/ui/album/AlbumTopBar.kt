/*
 * Draws a full-width top bar of fixed height, stacking a back button at the start, a centred title
 * and an optional add icon at the end inside one Box, each placed by its own alignment.
 */
package com.meltavex.nas.client.ui.album

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.widget.CommonBackButton
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import kotlinx.coroutines.CoroutineScope

/**
 * The click handler must always be passed, yet it is only wired up when hasAddButton is true.
 */
@Composable
fun AlbumTopBar(
    title: String? = null,
    hasAddButton: Boolean = false,
    onAddButtonClick: suspend CoroutineScope.() -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(TOP_BAR_HEIGHT)
    ) {
        // A context that is not an Activity casts to null, so the back button then does nothing.
        val activity = LocalContext.current as? Activity
        CommonBackButton(
            modifier = Modifier.align(Alignment.CenterStart)
        ) {
            activity?.onBackPressed()
        }

        // A null title renders as empty text.
        Text(
            text = title ?: "",
            modifier = Modifier.align(Alignment.Center),
            color = mainTextColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
        )

        if (hasAddButton) {
            // Padding comes after size and click, so a 50dp box takes the tap while the icon draws
            // in the inner 50 - 2×16 = 18dp.
            ResImage(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(50.dp)
                    .click { onAddButtonClick() }
                    .padding(16.dp),
                resId = R.drawable.ic_add,
                tint = mainColor
            )
        }
    }
}
