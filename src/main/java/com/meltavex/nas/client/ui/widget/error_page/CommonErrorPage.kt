/*
 * Shows a full-screen, centred error placeholder: a fixed-size error image, a 10dp gap, then the
 * given message in the secondary text colour at 13sp. The whole area is clickable without a ripple
 * and runs the supplied suspending handler.
 */
package com.meltavex.nas.client.ui.widget.error_page

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meltavex.app_ui_base.theme.secondTextColor
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage

import kotlinx.coroutines.CoroutineScope

@Composable
fun CommonErrorPage(
    content: String,
    onClick: (suspend CoroutineScope.() -> Unit)? = {}
) {
    // A null onClick is swapped for an empty lambda, so the click modifier always gets a handler
    // and a tap does nothing, as with the default.
    Column(
        Modifier
            .fillMaxSize()
            .click(ripple = false, onClick = onClick ?: {}),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ResImage(Modifier.size(72.dp, 52.dp), R.drawable.ic_error_hint)
        Spacer(modifier = Modifier.height(10.dp))
        Text(content, color = secondTextColor, fontSize = 13.sp)
    }

}
