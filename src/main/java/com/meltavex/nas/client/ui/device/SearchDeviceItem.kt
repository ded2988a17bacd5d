/*
 * Renders one card in a device search list for a NAS device found by broadcast. The card shows the
 * device name, a platform icon and a summary line built from the model and the first storage
 * volume, with a trailing enter arrow tinted in the main color. Taps on the whole card go to the
 * click modifier, which receives the suspend onClick unchanged.
 */
package com.meltavex.nas.client.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.util.format.formatDataSize
import com.telvevel.protocol.model.NasBroadCastInfo
import kotlinx.coroutines.CoroutineScope

/**
 * onClick is a suspend lambda with CoroutineScope as receiver. It is only handed to click, so this
 * composable never launches it itself.
 */
@Composable
fun SearchDeviceItem(
    device: NasBroadCastInfo,
    onClick: suspend CoroutineScope.() -> Unit
) {
    // Modifier order matters: padding comes before background and click, so the 34dp side margins
    // and 4.5dp vertical margins stay outside both the white card and its clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 34.dp, vertical = 4.5.dp)
            .height(90.dp)
            .background(Color.White, RoundedCornerShape(5.dp))
            .click(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this text column all the width left over after the fixed-size arrow
        // icon, so the arrow stays pinned to the right edge.
        Column(
            modifier = Modifier
                .padding(start = 16.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = device.name,
                color = mainTextColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )
            //存储空间
            Row(
                modifier = Modifier.padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // isAndroid is checked before isIos, so a device for which both return true gets
                // the Android icon. Anything else falls back to the server icon.
                val iconRes = when {
                    device.isAndroid() -> R.drawable.ic_android
                    device.isIos() -> R.drawable.ic_ios
                    else -> R.drawable.ic_device_server
                }
                ResImage(
                    modifier = Modifier
                        .padding(end = 4.dp)
                        .size(15.dp),
                    resId = iconRes,
                    contentScale = ContentScale.Inside,
                    tint = Color(0xffcccccc))

                // getOrNull(0) yields null instead of throwing when the storage list is empty.
                // Only the first volume is shown; any others are ignored.
                val storageInfo = device.storage.getOrNull(0)
                val info = buildString {
                    // The model and its two-space separator are added only when the model is
                    // non-empty, so a device without a model gets no leading gap.
                    if (device.model.isNotEmpty()) {
                        append(device.model)
                        append("  ")
                    }
                    // With storage, this appends free and total sizes, each formatted with "%.0f".
                    // Without storage, the line is just the unknown-size text, preceded by the
                    // model if one exists.
                    append(
                        if (storageInfo!=null){
                            "${storageInfo.free.formatDataSize("%.0f")}可用，"+
                            "共${storageInfo.total.formatDataSize("%.0f")}"
                        }else{
                            "大小未知"
                        }
                    )
                }
                Text(
                   text = info,
                    color = secondTextColor,
                    fontSize = 12.sp
                )
            }
        }
        //进入图标
        ResImage(
            modifier = Modifier
                .padding(20.dp)
                .background(Color.Transparent, shape = CircleShape)
                .width(20.dp),
            resId = R.drawable.ic_enter,
            contentScale = ContentScale.FillWidth,
            tint = mainColor
        )
    }
}
