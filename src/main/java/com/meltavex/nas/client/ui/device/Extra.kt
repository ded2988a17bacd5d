/*
 * Builds three stateless Compose pieces for the device screen: a tappable action card, an
 * empty-state placeholder and a centered section header. ActionItem lays out a white rounded card
 * with a title and subtitle on the left and an icon pushed to the right edge. It passes its
 * suspend onClick straight to click. EmptyDevice stacks a device image above a centered two-line
 * message. ListTypeTitle centers a short title and, while loading is true, shows a spinner beside
 * it, balanced by a matching spacer.
 */
package com.meltavex.nas.client.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondColor2
import com.meltavex.app_ui_base.theme.secondTextColor2
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.Loading
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import kotlinx.coroutines.CoroutineScope

@Composable
fun ActionItem(title: String, subTitle: String, icon: Int, onClick: suspend CoroutineScope.() -> Unit) {
    // Padding comes before bgClickable, so the white rounded background is drawn inside the
    // margins, and stacked cards show a 9dp gap between them (4.5 below one plus 4.5 above the
    // next).
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 34.dp, vertical = 4.5.dp)
            .height(90.dp)
            .bgClickable(Color.White, RoundedCornerShape(5.dp))
            .click(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                title, color = mainTextColor, fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(16.dp))
            Text(subTitle, color = mainTextColor, fontSize = 12.sp)
        }
        // The weighted spacer takes all the leftover width, which pushes the icon and its 20dp end
        // spacer to the right edge.
        Spacer(Modifier.weight(1f))
        ResImage(
            Modifier.width(20.dp), icon,
            contentScale = ContentScale.FillWidth
        )
        Spacer(Modifier.width(20.dp))
    }
}

@Composable
fun EmptyDevice() {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(28.dp))
        ResImage(Modifier.size(69.dp, 50.dp), R.drawable.ic_device)
        Spacer(Modifier.height(15.dp))
        Text(
            "未发现附近的私有云\n请确保和私有云接入相同WiFi", color = secondTextColor2, fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(28.dp))
    }
}

@Composable
fun ListTypeTitle(title: String, loading: Boolean = false) {
    Row(
        modifier = Modifier
            .padding(vertical = 17.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (loading) {
            Loading(
                Modifier
                    .padding(end = 2.dp)
                    .size(25.dp), color = Color.Transparent, secondColor = secondColor2
            )
        }
        Text(title, color = mainTextColor, fontSize = 12.sp)
        // The spinner takes 2dp of padding plus 25dp, so this 27dp spacer on the other side keeps
        // the title centered in the row.
        if (loading) {
            Spacer(Modifier.size(27.dp))
        }
    }
}
