/*
 * Renders one bound device as a white card that can be swiped left to reveal a delete icon. The
 * online flag comes from the ScannerViewModel, keyed by the device's network id, and sets the
 * colours of the texts and the status icon. Horizontal drags change a shared offsetX state. On
 * release, a coroutine animates offsetX either to the open position, 12% of the measured width to
 * the left, or back to 0. The delete icon's alpha and clickability follow that offset, and a tap
 * on the card either closes an open row or passes the online flag to onClick.
 */
package com.meltavex.nas.client.ui.device

import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondColor2
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.theme.secondTextColor2
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.meltavex.nas.client.viewmodel.ScannerViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.util.format.formatDataSize
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.Logger
import kotlin.math.roundToInt

/**
 * onClick receives the online state read during composition. onDelClick is wired to the delete
 * icon, which only accepts clicks while the row is slid open.
 */
@Composable
fun BindDeviceItem(
    device: NasDeviceInfoInClient,
    onClick: suspend CoroutineScope.(isOnline: Boolean) -> Unit,
    onDelClick: suspend CoroutineScope.() -> Unit
) {
    val viewModel: ScannerViewModel? = getViewModel()
    val scope = rememberCoroutineScope()
    // When getViewModel yields no view model, onlineStatus is null and the item is drawn as
    // offline.
    val onlineStatus = viewModel?.getOnlineStatus(device.netInfo.id)
    val isOnline = onlineStatus?.collectAsState()?.value ?: false

    // Logs the view model's hash twice, the status source's hash (0 when absent) and the resulting
    // flag on every recomposition.
    Logger.of("TAG_TEST").e("${viewModel?.hashCode()} -> ${viewModel?.hashCode()}, ${onlineStatus?.hashCode() ?: 0}, isOnline: $isOnline")

    val leftColor = if (isOnline) mainTextColor else secondTextColor2
    val rightColor = if (isOnline) secondTextColor else secondTextColor2
    val statusColor = if (isOnline) mainColor else secondColor2

    // offsetX holds the horizontal translation in pixels. It is zero when closed and negative when
    // dragged left.
    val offsetX = remember { mutableStateOf(0f) }
    val size = remember {
        mutableStateOf(IntSize.Zero)
    }
    val isAnim = remember { mutableStateOf(false) }
    // The open position is 12% of the measured width to the left. For a width of 1000 px,
    // maxOffset is -120 and the row counts as open once offsetX is -120 or less.
    val maxOffset = -size.value.width.times(0.12f)
    val isSlideOpen = offsetX.value <= maxOffset
    // Measure first; once the width is known the item can be dragged horizontally
    val modifier = if (size.value.width == 0) {
        // onSizeChanged is attached only until a non-zero width is stored. After that this branch
        // is no longer used, so later width changes do not update size.
        Modifier
            .onSizeChanged {
                size.value = it
            }
    } else {
        // While isAnim is true, the item gets neither the offset nor drag handling.
        if (isAnim.value) {
            Modifier
        } else {
            Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(Unit) {
                    val threshold = 0.12f
                    detectHorizontalDragGestures(
                        onDragStart = {

                        },
                        onDragEnd = {
                            val current = offsetX.value / size.value.width
                            if (current == threshold) {
                                return@detectHorizontalDragGestures
                            }
                            scope.launch {
                                val originOffset = offsetX.value
                                val targetValue =
                                    if (current < -threshold) -size.value.width.times(threshold) else 0f
                                animate(
                                    initialValue = originOffset,
                                    targetValue = targetValue
                                ) { value, velocity ->
                                    offsetX.value = value
                                    // animate reports values on every frame. isAnim is reset only
                                    // when the final value equals the target.
                                    if (value == targetValue) {
                                        isAnim.value = false
                                    }
                                }
                            }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            offsetX.value += dragAmount
                        },
                        onDragCancel = {

                        }
                    )
                }
        }
    }

    // fa maps the offset onto 0..1 for the delete icon's alpha. For example, -60 / -120 gives 0.5.
    // Rightward offsets clamp to 0, and an unmeasured width (maxOffset of 0) also gives 0.
    val fa = if (maxOffset == 0f) 0f else (offsetX.value / maxOffset).coerceIn(0f, 1f)
    // The delete icon is shifted 40 dp to the right of the box's end, so it is only revealed as
    // the box moves left.
    val delOffsetX = with(LocalDensity.current) { 40.dp.toPx() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 34.dp, vertical = 4.5.dp)
                .height(90.dp)
                .background(Color.White, RoundedCornerShape(5.dp))
                .click(ripple = false) {
                    // While open, a tap on the card only animates it back to 0 and does not call
                    // onClick.
                    if (isSlideOpen) {
                        scope.launch {
                            val originOffset = offsetX.value
                            val targetOffset = 0f
                            animate(
                                initialValue = originOffset,
                                targetValue = targetOffset
                            ) { value, velocity ->
                                offsetX.value = value
                                if (value == targetOffset) {
                                    isAnim.value = false
                                }
                            }
                        }
                    } else {
                        onClick(isOnline)
                    }
                }
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                modifier = Modifier
                    .padding(start = 16.dp)
                    .weight(1f)
            ) {
                // A null device name shows as empty text.
                Text(
                    text = device.netInfo.name ?: "",
                    color = leftColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.W900,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(top = 12.dp)
                ) {
                    // The Android check comes first. Any device that matches neither platform
                    // check gets the server icon.
                    val deviceTypeRes = when {
                        device.isAndroid() -> R.drawable.ic_android
                        device.isIos() -> R.drawable.ic_ios
                        else -> R.drawable.ic_device_server
                    }
                    ResImage(
                        modifier = Modifier
                            .padding(end = 4.dp)
                            .size(15.dp),
                        resId = deviceTypeRes,
                        contentScale = ContentScale.Inside,
                        tint = Color(0xFFCCCCCC),
                    )
                    // Only the first storage entry is used. Free and total are formatted with no
                    // decimals, and the fallback text is shown when the storage list is empty.
                    val disableSpace = device.storage.getOrNull(0)?.let {
                        formatDataSize(it.free, "%.0f") + "可用，共" + formatDataSize(
                            it.total,
                            "%.0f"
                        )
                    } ?: "大小未知"
                    val model = device.netInfo.model
                    val displayName = buildString {
                        // The model and two spaces are prepended only when the model is non-empty,
                        // so the line may show just the size text.
                        if (model.isNotEmpty()) append(model).append("  ")
                        append(disableSpace)
                    }
                    Text(
                        text = displayName,
                        color = rightColor,
                        fontSize = 12.sp
                    )
                }
            }
            // Online devices show the enter icon and offline ones the disconnect icon, tinted with
            // statusColor.
            val deviceStatusRes =
                if (isOnline) R.drawable.ic_enter else R.drawable.ic_disconnect
            ResImage(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .background(Color.Transparent, CircleShape)
                    .width(20.dp),
                resId = deviceStatusRes,
                contentScale = ContentScale.FillWidth,
                tint = statusColor
            )
        }
        // The 74×90 dp box minus the inner padding of 28 dp horizontal and 35 dp vertical leaves
        // an 18×20 dp area for the drawable. The outer padding keeps the box 12 dp from the end.
        // The click is enabled only while isSlideOpen holds.
        ResImage(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .offset {
                    IntOffset(
                        delOffsetX.roundToInt(),
                        0
                    )
                }
                .padding(end = 12.dp)
                .size(74.dp, 90.dp)
                .padding(horizontal = 28.dp, vertical = 35.dp)
                .alpha(fa)
                .click(enabled = isSlideOpen, onClick = onDelClick),
            resId = R.drawable.ic_download_delete,
            tint = mainColor
        )
    }
}
