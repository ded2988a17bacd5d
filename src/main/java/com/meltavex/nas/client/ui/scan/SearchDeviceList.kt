/*
 * Renders a scrollable list of NasBroadCastInfo entries as white rounded cards, each showing the
 * device name, a platform icon, the model with its first storage's free and total size, and an add
 * icon. DeviceList hands each list entry to BroadDeviceItem, and a tap on any part of a card
 * passes that entry to the caller's suspend onAddClick callback. No state is kept, so each
 * recomposition rebuilds every card from the given list. The preview composes the list inside
 * MainTheme with three sample entries.
 */
package com.meltavex.nas.client.ui.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import com.meltavex.app_ui_base.theme.MainTheme
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.util.format.formatDataSize
import com.telvevel.protocol.model.NasBroadCastInfo
import com.telvevel.protocol.model.StorageInfoRemote
import kotlinx.coroutines.CoroutineScope

/**
 * One card for one device. The whole row is the click target because the click modifier sits on
 * the outer Row, so the trailing add icon has no handler of its own. The default onAddClick does
 * nothing.
 */
@Composable
fun BroadDeviceItem(
    device: NasBroadCastInfo,
    onAddClick: suspend CoroutineScope.(NasBroadCastInfo) -> Unit = {}
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 36.dp)
            .fillMaxWidth()
            .height(91.dp)
            .bgClickable(color = Color.White, shape = RoundedCornerShape(5.dp))
            .click {
                // The click block's receiver is passed as the CoroutineScope receiver the suspend
                // callback requires, so the callback can launch further work in that scope.
                onAddClick.invoke(this, device)
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the text column take all width the fixed-size add icon leaves, which
        // pushes the icon to the right edge.
        Column(
            modifier = Modifier
                .padding(start = 16.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                modifier = Modifier,
                text = device.name,
                color = mainTextColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )
            Row(
                modifier = Modifier
                    .padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The Android check runs first, so a device for which both checks are true gets
                // the Android icon. Anything matching neither check falls back to the server icon.
                val resId = if (device.isAndroid()) {
                    R.drawable.ic_android
                } else if (device.isIos()) {
                    R.drawable.ic_ios
                } else {
                    R.drawable.ic_device_server
                }
                ResImage(
                    modifier = Modifier
                        .padding(end = 4.dp)
                        .size(15.dp),
                    resId = resId,
                    contentScale = ContentScale.Inside,
                    tint = Color(0xFFCCCCCC)
                )
                // Only the first storage entry is shown. getOrNull means an empty storage list
                // yields null instead of throwing.
                val storage1 = device.storage.getOrNull(0)
                // Model and size text are joined by two spaces. For example, with an empty storage
                // list the text becomes the model followed by two spaces and "大小未知".
                val txt = StringBuilder(device.model)
                    .append("  ")
                    .append(
                        storage1?.let {
                            // Free size comes first, then the total, each passed to formatDataSize
                            // with the "%.0f" pattern.
                            buildString {
                                append(formatDataSize(it.free, "%.0f") + "可用，")
                                append("共" + formatDataSize(it.total, "%.0f"))
                            }
                        } ?: "大小未知"
                    )
                        .toString()
                Text(text = txt, color = Color(0xFFCCCCCC), fontSize = 12.sp)
            }
        }
        // The add icon is drawn only and carries no click handler. Taps on it reach the enclosing
        // row's click.
        ResImage(
            modifier = Modifier
                .padding(13.dp)
                .background(color = Color.Transparent, shape = CircleShape)
                .size(25.dp),
            resId = R.drawable.ic_add,
            tint = mainColor
        )
    }
}

/**
 * Passes the same onAddClick to every card, so the callback tells cards apart only by the device
 * argument it receives.
 */
@Composable
fun DeviceList(
    modifier: Modifier = Modifier,
    devices: List<NasBroadCastInfo> = emptyList(),
    onAddClick: suspend CoroutineScope.(NasBroadCastInfo) -> Unit = {}
) {
    val list = devices
    LazyColumn(modifier) {
        // Items are addressed by index. The spacer follows every card, including the last one, so
        // a 10dp gap also trails the list.
        items(list.size) {
            BroadDeviceItem(device = list[it], onAddClick)
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}

/**
 * Wraps the list in MainTheme so the card text picks up the theme's colours, and fills it from
 * createFakeData.
 */
@Composable
fun PreviewBroadDeviceItem() {
    MainTheme {
        Column {
            DeviceList(devices = createFakeData())
        }
    }
}

/**
 * All three entries share the same name and storage and differ only in model and platform, so the
 * preview shows each variant side by side.
 */
fun createFakeData() = listOf(
    NasBroadCastInfo(
        "",
        name = "小明的NAS",
        model = "iPhone13",
        platform = "iOS",
        storage = listOf(StorageInfoRemote("", 29360128, 22020096))
    ),
    NasBroadCastInfo(
        "",
        name = "小明的NAS",
        model = "iPhone12",
        platform = "android",
        storage = listOf(StorageInfoRemote("", 29360128, 22020096))
    ),
    NasBroadCastInfo(
        "",
        name = "小明的NAS",
        model = "iPhone11",
        platform = "unknown",
        storage = listOf(StorageInfoRemote("", 29360128, 22020096))
    )
)
