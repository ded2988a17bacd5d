/*
 * Draws the auto-backup banner: a caption, a phone picture, a row of fifteen bars, and a NAS
 * picture with a label and two indicator dots. SyncBanner first resolves MainViewModel through
 * BaseViewModel.record and the nav back stack, then collects its setting flow. Every animation
 * depends on the single autoBackup flag derived from that setting. When there is no nav
 * controller, view model or setting value, the flag is false, so the banner stays static with no
 * bar lit and transparent dots.
 */
package com.meltavex.nas.client.ui.setting.auto_back_up

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateValue
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.app_ui_base.widget.CommonPreView
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.image.ResImage
import kotlin.math.abs

@Preview
@Composable
fun PreviewSyncBanner() {
    CommonPreView {
        SyncBanner()
    }
}

@Composable
fun SyncBanner() {
    val navController = getNavController()
    // Reuse the MainViewModel bound to the recorded screen if that entry is still alive,
    // otherwise create it in the current owner and record the current route for it
    val mainViewModel: MainViewModel? = run {
        // Without a nav controller there is no back stack to scope to, so the banner falls back to
        // the disabled state.
        if (navController == null) return@run null
        val vmName = MainViewModel::class.java.name
        val info = BaseViewModel.record[vmName]
        // A record is only written with the route of the current entry, so if there is no current
        // entry nothing is created or recorded.
        val route = navController.currentBackStackEntry?.destination?.route ?: return@run null
        if (info == null) {
            // runCatching turns a failed creation into null, which leaves the banner in its static
            // state.
            val model = runCatching { hiltViewModel<MainViewModel>() }.getOrNull() ?: return@run null
            // The record keeps the route and the model's hashCode, so a later call can find the
            // back stack entry that owns this instance.
            BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, model.hashCode())
            return@run model
        }
        // getBackStackEntry throws when the recorded route is no longer on the stack. That case is
        // handled like a missing record: the current route takes over ownership.
        val backStackEntry = try {
            navController.getBackStackEntry(info.screen)
        } catch (e: Exception) {
            val model = runCatching { hiltViewModel<MainViewModel>() }.getOrNull() ?: return@run null
            BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, model.hashCode())
            return@run model
        }
        // An entry whose lifecycle is already destroyed yields null instead of a view model, so
        // the bars stay idle.
        if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) return@run null
        // Passing the recorded entry as owner makes hiltViewModel return the instance held in that
        // entry's store rather than one in the current owner.
        runCatching { hiltViewModel<MainViewModel>(backStackEntry) }.getOrNull()
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            modifier = Modifier
                .padding(top = 17.dp, bottom = 0.dp),
            text = "自动将手机的照片备份到\n安装有闲云NAS App的设备里",
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            color = secondTextColor
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 23.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // Equal weights on the phone box and the NAS box split the leftover width evenly,
            // keeping the bar row centred between them.
            Box(
                modifier = Modifier.weight(1f)
            ) {
                // Aligned to CenterEnd so the phone picture sits next to the bars.
                ResImage(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .size(68.dp, 74.dp),
                    R.drawable.pic_phone,
                    ContentScale.Inside
                )
            }
            // start is the unlit bar colour and end the lit one.
            val start = Color(color = 0x2641464B)
            val end = Color(color = 0xFF00FF5A)
            val androidSettingFlow = mainViewModel?.setting
            val androidSettingState = androidSettingFlow?.collectAsState()
            val androidSetting = androidSettingState?.value
            // Any null along the chain (no view model, no flow, no value) counts as disabled.
            val androidSyncEnable = androidSetting?.autoBackup ?: false
            Row(
                modifier = Modifier
                    .padding(start = 10.dp, end = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Index of the leading lit bar; a window of bars ending at it is highlighted
                val pointAlphaIndex = if (androidSyncEnable) {
                    val infiniteTransition = rememberInfiniteTransition()
                    // Counts linearly from -1 to 19 once per second, then restarts. At -1 the
                    // window -6..-1 covers no bar, and at 19 only bar 14 is still lit, so the
                    // light sweeps in from the left and out past the right.
                    infiniteTransition.animateValue(
                        initialValue = -1,
                        targetValue = 19,
                        typeConverter = Int.Companion.VectorConverter,
                        animationSpec = infiniteRepeatable(
                            animation = tween(1000, easing = LinearEasing),
                            repeatMode = RepeatMode.Restart
                        ),
                    ).value
                } else {
                    -1
                }
                // The window spans six indices, start1..end1 inclusive. For example,
                // pointAlphaIndex 7 lights bars 2 through 7, and pointAlphaIndex 2 lights bars 0
                // through 2.
                val start1 = pointAlphaIndex - 5
                val end1 = pointAlphaIndex
                // Fifteen bars form three groups of five, and pos is the place within a group.
                for (index in 0..14) {
                    val pos = index % 5
                    val point = if (start1 <= index && index <= end1) {
                        end
                    } else {
                        start
                    }
                    // Height peaks in the middle of each group: pos 2 gives 20dp, pos 1 and 3 give
                    // 14dp, and pos 0 and 4 give 8dp.
                    val delta = abs(pos - 2)
                    val height = 20.dp - 6.dp * delta
                    // The 4dp outer padding at pos 0 and 4 leaves an 8dp gap between groups,
                    // against 4dp between bars inside a group.
                    Spacer(
                        modifier = Modifier
                            .padding(
                                start = if (pos == 0) 4.dp else 2.dp,
                                end = if (pos == 4) 4.dp else 2.dp
                            )
                            .size(2.dp, height)
                            .background(point, shape = RoundedCornerShape(100))
                    )
                }
            }
            // The 74dp height leaves room for the 51dp picture at the top and the 22dp label
            // aligned to the bottom.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(74.dp)
            ) {
                ResImage(
                    Modifier
                        .size(width = 68.dp, height = 51.dp),
                    R.drawable.pic_nas
                )
                // With a fixed 10dp height and SpaceBetween, the two 3dp dots sit at the top and
                // bottom of the column, offset over the picture by the padding.
                Column(
                    modifier = Modifier
                        .padding(start = 10.dp, top = 10.dp)
                        .height(10.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    val alphaPoint = if (androidSyncEnable) {
                        // Alpha rises from 0 to 1 over 500ms and then falls back, so the dots
                        // complete one blink per second.
                        rememberInfiniteTransition().animateFloat(
                            initialValue = 0f,
                            targetValue = 1f,
                            animationSpec = infiniteRepeatable(
                                animation = tween(500, easing = LinearEasing),
                                repeatMode = RepeatMode.Reverse
                            ),
                        ).value
                    } else {
                        0f
                    }
                    // When the flag is false the overlay is transparent, leaving only the grey
                    // square.
                    val colorPoint = if (androidSyncEnable) {
                        Color(color = 0xFF00FF5A).copy(alpha = alphaPoint)
                    } else {
                        Color.Transparent
                    }
                    for (index in 0..1) {
                        // Each dot is a grey 3dp square with the same circle colour drawn over it,
                        // so both dots blink in step.
                        Box(
                            modifier = Modifier
                                .size(3.dp)
                                .background(color = Color(color = 0xFF595959))
                        ) {
                            Spacer(
                                modifier = Modifier
                                    .size(3.dp)
                                    .background(colorPoint, shape = CircleShape)
                            )
                        }
                    }
                }
                // The label box is pinned to the bottom-left corner and matches the picture's 68dp
                // width, with a rounded gradient border.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .size(68.dp, 22.dp)
                        .background(
                            color = mainColor,
                            shape = RoundedCornerShape(5.dp)
                        )
                        .border(
                            width = 1.dp,
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color(color = 0xFF7A7A7A),
                                    Color(color = 0xFF9F9F9F)
                                )
                            ),
                            shape = RoundedCornerShape(5.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "闲云NAS",
                        fontSize = 12.sp,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

    }
}
