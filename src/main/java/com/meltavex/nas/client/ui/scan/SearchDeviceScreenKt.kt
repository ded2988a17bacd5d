/*
 * Renders the device-search screen: a title, a status line chosen from the scan state, a spinning
 * scan background with the found devices drawn over it, and two links at the bottom.
 * InternalSearchScreen does not run the scan itself. The caller supplies scanState, devices and
 * the add callback, and the callback is handed straight to DeviceList. ScanBg rotates its image
 * only while the state is StateProgress. Both links navigate through the NavController from
 * getNavController, and a tap does nothing when that controller is null.
 */
package com.meltavex.nas.client.ui.scan

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.google.accompanist.insets.navigationBarsPadding
import com.google.accompanist.insets.statusBarsPadding
import com.meltavex.app_ui_base.dialog.DialogHost
import com.meltavex.app_ui_base.theme.MainTheme
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.snowskunk.nas.client.R
import com.telvevel.base.model.State
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateIdle
import com.telvevel.base.model.StateProgress
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.protocol.model.NasBroadCastInfo

import kotlinx.coroutines.CoroutineScope

@Composable
fun InternalSearchScreen(
    scanState: State? = StateIdle,
    devices: List<NasBroadCastInfo>? = null,
    onAddClick: suspend CoroutineScope.(NasBroadCastInfo) -> Unit = {},
) {
    val navController: NavController? = getNavController()
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(
                modifier = Modifier
                    .statusBarsPadding()
                    .height(66.dp)
            )
            Text(
                text = "搜索设备",
                color = mainTextColor,
                fontSize = 40.sp,
                fontWeight = FontWeight.W900
            )

            // Picks the status text: a fixed searching message while in progress, the failure
            // message on StateFailed, and an empty string for idle, null or any other state. An
            // empty string still keeps the Text and its padding in the layout.
            val stateText = when (scanState) {
                is StateProgress -> "正在主动搜寻\n附近的闲云NAS设备"
                is StateFailed -> {
                    scanState.message
                }
                else -> ""
            }
            Text(
                text = stateText, modifier = Modifier
                    .padding(top = 58.dp)
                    .padding(horizontal = 20.dp),
                color = Color(0xFF6D6D6D),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )

            // The weight of 1f gives this box all the height left between the status text and the
            // links, so the links stay pinned to the bottom.
            Box(modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
                contentAlignment = Alignment.TopCenter) {
                // The background is placed first so that DeviceList, added later in the same Box,
                // is drawn on top of it.
                ScanBg(
                    state = scanState, modifier = Modifier
                        .padding(top = 26.dp)
                )
                // The list is hidden on failure even if devices were passed in, and also when
                // devices is null. An empty list still renders DeviceList.
                if (scanState !is StateFailed && devices != null) {
                    DeviceList(
                        modifier = Modifier
                            .padding(top = 30.dp)
                            .fillMaxSize(), devices, onAddClick
                    )
                }
            }

            // Character range of the highlighted "learn more" span
            var start = -1
            var end = -1
            val annotatedString = buildAnnotatedString {
                append("闲置手机如何变成NAS设备? ")
                // Both bounds are read from the builder's length, so the span follows whatever the
                // prefix holds. If the prefix is n characters, start is n, and end is n + 4 after
                // the four-character link text.
                start = length
                append("点此了解")
                end = length
                addStyle(
                    style = SpanStyle(color = mainColor),
                    start = start,
                    end = end
                )
            }

            // onClick receives a character offset into the text. Only offsets in the half-open
            // range [start, end) navigate, so taps on the prefix are ignored.
            ClickableText(annotatedString,
                style = TextStyle(color = mainTextColor, fontSize = 13.sp),
                onClick = { offset ->
                    if (start != -1 && end != -1 && offset in start until end) {
                        // Opens the welcome page with back set to true.
                        navController?.navigateTo(ApplicationScreen.PAGE_WELCOME.info, mapOf("back" to true))
                    }
                })

            Text(
                text = "吐个槽", modifier = Modifier
                    .click(ripple = false) {
                        // Opens the feedback page with login set to false.
                        navController?.navigateTo(
                            ApplicationScreen.PAGE_FEED_BACK.info,
                            mapOf("login" to false)
                        )
                    }
                    .navigationBarsPadding()
                    .padding(10.dp), color = mainColor, fontSize = 14.sp
            )
            DialogHost()
        }
    }
}

@Composable
fun PreviewLoginScreen() {
    MainTheme {
    }
}

/**
 * Draws only while depth is a valid index into size. With the defaults, depth 0 against five
 * entries passes. The image is sized at 260dp whatever the entries hold.
 */
@Composable
fun ScanBg(
    modifier: Modifier = Modifier,
    size: Array<Dp> = arrayOf(190.dp, 150.dp, 115.dp, 75.dp, 36.dp),
    depth: Int = 0,
    state: State? = null,
) {
    // Nothing to draw once the depth runs past the available sizes
    if (depth > size.lastIndex) return
    // While in progress, the infinite transition turns the image from 0 to 360 degrees every 1000
    // ms at linear speed, then restarts at 0. In any other state, animateFloatAsState starts at
    // and targets 0, so the image rests unrotated.
    val rotation = if (state is StateProgress) {
        rememberInfiniteTransition().animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                tween(1000, easing = LinearEasing),
                RepeatMode.Restart
            )
        )
    } else {
        animateFloatAsState(0f)
    }
    // rotation.value is read during composition, so every animation frame recomposes ScanBg.
    ResImage(
        modifier
            .size(260.dp)
            .rotate(rotation.value),
        R.drawable.bg_scan_device
    )
}
