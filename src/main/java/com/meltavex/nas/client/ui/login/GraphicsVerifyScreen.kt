/*
 * Shows a slide-puzzle check: it gets a SendSmsViewModel picked by class name, shows the
 * background and movable piece images from it, and lets the user drag a slider knob. The knob's
 * position is a fraction from 0 to 1, kept in moveBlockPercentX, and it moves both the knob and
 * the puzzle piece. When a drag ends, the fraction goes to verifyPic, which runs a VerifyFlagCheck
 * through the activity's LoadingDialog and then either pops this screen or shows a toast. The drag
 * handlers and the drawing code share picSize, barSize, the fraction and isHandlerVerify, which
 * freezes the slider while a check runs. Lookup of the view model goes through
 * BaseViewModel.record, so it can be scoped to a recorded earlier back stack entry rather than to
 * this screen.
 */
package com.meltavex.nas.client.ui.login

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.theme.MainColor
import com.meltavex.app_ui_base.theme.MainTextColor
import com.meltavex.app_ui_base.theme.MainTheme
import com.meltavex.app_ui_base.ui.widget.CommonCloseButton
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.viewmodel.LoginViewModel
import com.meltavex.nas.client.viewmodel.MemberViewModel
import com.meltavex.nas.client.viewmodel.SendSmsViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateProgress
import com.telvevel.base.model.StateSuccess
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.Loading
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.util.common.toast
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch

/**
 * 图形验证码
 */
@Composable
fun GraphicsVerifyScreen(
    vmClassName: String = "",
    resend: Boolean = false, // 是否为重新发送验证码
) {
    // May be null, so every use below goes through a safe call.
    val navController = getNavController()

    // 按类名取已记录页面上的 ViewModel，没有记录时创建并记录
    val viewModel: SendSmsViewModel? = when (vmClassName) {
        // Needs both a controller and a current route, or the result is null. With a record, the
        // view model is scoped to the recorded screen's back stack entry. If that lookup throws, a
        // view model scoped to the current entry is made and recorded with the current route and
        // its hashCode instead. A DESTROYED entry gives null. With no record, the current entry is
        // used and recorded. Any failure inside hiltViewModel becomes null through runCatching.
        LoginViewModel::class.java.name -> run {
            val controller = getNavController() ?: return@run null
            val vmName = LoginViewModel::class.java.name
            val recordInfo = BaseViewModel.record[vmName]
            val route = controller.currentBackStackEntry?.destination?.route ?: return@run null
            if (recordInfo != null) {
                val backStackEntry = try {
                    controller.getBackStackEntry(recordInfo.screen)
                } catch (e: Exception) {
                    return@run runCatching { hiltViewModel<LoginViewModel>() }.getOrNull()
                        ?.also { BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode()) }
                }
                if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) return@run null
                runCatching { hiltViewModel<LoginViewModel>(backStackEntry) }.getOrNull()
            } else {
                runCatching { hiltViewModel<LoginViewModel>() }.getOrNull()
                    ?.also { BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode()) }
            }
        }
        // Same lookup, record handling and fallbacks as the LoginViewModel branch, applied to
        // MemberViewModel.
        MemberViewModel::class.java.name -> run {
            val controller = getNavController() ?: return@run null
            val vmName = MemberViewModel::class.java.name
            val recordInfo = BaseViewModel.record[vmName]
            val route = controller.currentBackStackEntry?.destination?.route ?: return@run null
            if (recordInfo != null) {
                val backStackEntry = try {
                    controller.getBackStackEntry(recordInfo.screen)
                } catch (e: Exception) {
                    return@run runCatching { hiltViewModel<MemberViewModel>() }.getOrNull()
                        ?.also { BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode()) }
                }
                if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) return@run null
                runCatching { hiltViewModel<MemberViewModel>(backStackEntry) }.getOrNull()
            } else {
                runCatching { hiltViewModel<MemberViewModel>() }.getOrNull()
                    ?.also { BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode()) }
            }
        }
        else -> {
            // Any other class name, including the default empty string, leaves no view model, so
            // no picture loads and the picture box stays blank.
            null
        }
    }
    // Keyed on the resolved instance, so a picture is requested on first composition and again
    // only if a different view model instance is resolved.
    LaunchedEffect(viewModel) {
        viewModel?.refreshSmsPic()
    }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Takes the first LoadingDialog among the activity's dialogs; it is null if the context is not
    // an Activity or none is registered.
    val loadingDialog = (ctx as? Activity)?.let { activity ->
        activity.getDialogs()
            ?.allDialogs
            ?.firstOrNull { it is LoadingDialog } as? LoadingDialog
    }
    // 是否处理滑动验证
    var isHandlerVerify by remember { mutableStateOf(false) }

    // Only a true result counts as passing. If the activity has no LoadingDialog, startRequest
    // never runs. If there is no view model, the check sends nothing. In both cases the result is
    // null and the failure toast is shown.
    suspend fun verifyPic(areas: Float) {
        // The check runs as the block passed to startRequest, and whatever comes back is compared
        // with true below.
        val verifyFlag = loadingDialog?.startRequest {
            VerifyFlagCheck(viewModel, areas, resend).check()
        }
        if (verifyFlag == true) {
            // A pass returns to the screen that opened this one.
            navController?.popBackStack()
        } else {
            ctx.toast("验证不通过，请重新再试")
        }
    }

    // The header has a fixed height of 50 dp, and the body below takes the rest of the height.
    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // header
        Box(
            modifier = Modifier
                .composed { statusBarsPadding() }
                .fillMaxWidth()
                .height(50.dp)
        ) {
            // Closing leaves without any check.
            CommonCloseButton {
                navController?.popBackStack()
            }
            Text(
                modifier = Modifier.align(Alignment.Center),
                text = "青岚安全认证",
                color = MainTextColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 16.dp)
        ) {


            Row(
                modifier = Modifier
                    .padding(top = 37.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "拖动下方滑块完成拼图",
                    color = Color.Black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(12.dp))
                // Tapping the icon asks the view model for a new picture pair.
                ResImage(
                    modifier = Modifier
                        .size(24.dp)
                        .click { viewModel?.refreshSmsPic() },
                    resId = R.drawable.ic_refresh,
                    tint = MainColor
                )
            }
            Spacer(modifier = Modifier.height(15.dp))
            // Widths in px of the picture box and of the slider bar. Both stay 0 until first
            // layout.
            var picSize by remember { mutableStateOf(0) }
            var barSize by remember { mutableStateOf(0) }
            // x轴偏移百分比
            var moveBlockPercentX by remember { mutableStateOf(0f) }
            // Matches the 60 dp width given to MoveBlock below. The drag math needs the same width
            // as the knob that is drawn.
            val blockWidthPx = LocalDensity.current.run { 60.dp.toPx() }

            // This is how far the knob can travel. For example, a 1000 px bar with a 180 px knob
            // gives 820 px, so a fraction of 1 puts the knob's right edge at the bar's end.
            val scrollableBarSize = barSize - LocalDensity.current.run { 60.dp.toPx() }

            // Index 0 is the background and index 1 is the movable piece. A missing entry or a
            // missing view model draws a flat gray placeholder instead.
            val smsPicState = viewModel?.smsPic?.collectAsState()?.value
            val smsBg = smsPicState?.getOrNull(0)

            val smsBgP = smsBg?.let{BitmapPainter(smsBg.asImageBitmap())} ?: ColorPainter(Color(0xFFD8D8D8))
            val smsMovePic = smsPicState?.getOrNull(1)
            val smsMoveP = smsMovePic?.let { BitmapPainter(smsMovePic.asImageBitmap()) } ?: ColorPainter(Color(0xFFD8D8D8))


            // Height is width / 1.68. The width is stored only when it changes, so the piece
            // offset follows layout without extra state writes.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.68f)
                    .clip(RectangleShape)
                    .onSizeChanged { size ->
                        if (size.width != picSize) {
                            picSize = size.width
                        }
                    })
            {
                val state = viewModel?.smsPicState?.collectAsState()
                // Success draws the background with the piece on top, failure shows a message,
                // progress shows a spinner, and a null or other state draws nothing.
                when (state?.value) {
                    is StateSuccess -> {
                        Image(
                            modifier = Modifier.fillMaxSize(),
                            painter = smsBgP,
                            contentDescription = null,
                        )
                        Image(
                            modifier = Modifier
                                .fillMaxSize()
                                .offset {
                                    // The piece slides up to 75% of the picture width. With
                                    // picSize 1000 px and a fraction of 0.5, it moves 375 px, and
                                    // at 1 it moves 750 px. Only the fraction, not this pixel
                                    // value, is sent for checking.
                                    IntOffset(
                                        (moveBlockPercentX * picSize * 0.75f).toInt(),
                                        0
                                    )
                                },
                            painter = smsMoveP,
                            contentDescription = null,
                        )
                    }
                    is StateFailed -> {
                        Text(
                            modifier = Modifier.align(Alignment.Center),
                            text = "获取图片失败", fontSize = 17.sp, color = Color.Black
                        )
                    }
                    is StateProgress -> {
                        Loading(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(100.dp),
                            color = Color.Transparent,
                            secondColor = Color.Black.copy(alpha = 0.2f)
                        )
                    }
                    else -> {}
                }
            }

            // Records the bar width each time it changes. The drag math divides by this width.
            Box(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .height(35.dp)
                    .onSizeChanged { size -> barSize = size.width }
            ) {
                // A thin gray track, centered vertically behind the knob.
                Spacer(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth()
                        .height(15.dp)
                        .background(Color(0xFFD8D8D8))
                )
                // The knob's x offset is scrollableBarSize times the fraction, so it stays inside
                // the bar from 0 to 1.
                MoveBlock(
                    modifier = Modifier
                        .size(60.dp, 35.dp)
                        .offset { IntOffset((scrollableBarSize * moveBlockPercentX).toInt(), 0) }
                        .pointerInput(Unit) {
                            // The drag handlers below divide by barSize, so no detector is
                            // installed while it is 0. Keyed on Unit, the gesture block is not
                            // restarted when barSize changes, but the handlers read the state's
                            // current value on each event.
                            if (barSize > 0) {
                                // In onDragStart, (barSize - blockWidthPx + blockWidthPx) equals
                                // barSize, so the start step only caps the fraction at 1.
                                detectHorizontalDragGestures(
                                    onDragStart = {
                                        if (isHandlerVerify) {
                                            // Each handler returns early while a check is running,
                                            // so the knob stays where the user released it.
                                            return@detectHorizontalDragGestures
                                        }
                                        moveBlockPercentX =
                                            min((moveBlockPercentX * barSize) / (barSize - blockWidthPx + blockWidthPx), 1f)
                                    },
                                    onDragEnd = {
                                        if (isHandlerVerify) {
                                            // The flag is set before launching so a second drag
                                            // end cannot start a parallel check. It is cleared
                                            // after verifyPic returns, whether the check passed or
                                            // failed.
                                            return@detectHorizontalDragGestures
                                        }
                                        isHandlerVerify = true
                                        scope.launch {
                                            // The value sent is the fraction at release, where 0
                                            // is the far left and 1 is fully right.
                                            verifyPic(moveBlockPercentX)
                                            isHandlerVerify = false
                                        }
                                    },
                                    onHorizontalDrag = { change, dragAmount ->
                                        if (isHandlerVerify) {
                                            return@detectHorizontalDragGestures
                                        }
                                        change.consume()
                                        val mX = moveBlockPercentX + dragAmount / barSize
                                        if (mX > ((barSize - blockWidthPx + blockWidthPx) * 0.97) / barSize) {
                                            // 拖动到右侧，设置为百分之百进度，完成验证
                                            moveBlockPercentX = 1f
                                        } else if (mX + blockWidthPx / barSize + 0.01 > 1) {
                                            // Between the two thresholds the percent is kept at
                                            // least where the block's right edge sits about 1%
                                            // short of the bar end, and still follows the drag
                                            // past it. For example, with barSize 1000 px and
                                            // blockWidthPx 180 px, mX 0.815 gives 0.815 + 0.18 +
                                            // 0.01 > 1, so the percent becomes 0.82, while mX
                                            // 0.85 stays 0.85. An mX above 0.97 jumps to 1 instead.
                                            moveBlockPercentX = max(mX, 1f - blockWidthPx / barSize)
                                        } else {
                                            // Below the thresholds, the fraction follows the drag
                                            // but never drops below 0. Because dragAmount is
                                            // divided by barSize and not by scrollableBarSize, the
                                            // knob moves slower than the finger. With a 1000 px
                                            // bar and a 180 px knob, a 100 px drag adds 0.1, which
                                            // moves the knob 82 px and the piece 0.075 of the
                                            // picture width.
                                            moveBlockPercentX = max(mX, 0f)
                                        }
                                    }
                                )
                            }
                        }
                )
            }
        }
    }
}

/**
 * 滑块拉动时用到的滑动控件
 */
@Composable
fun MoveBlock(modifier: Modifier) {
    // The pill's size comes entirely from the caller's modifier, which is 60 × 35 dp here and must
    // match blockWidthPx.
    Row(
        modifier = modifier
            .background(MainColor, RoundedCornerShape(100)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Three white grip bars, each 3 dp wide with 3 dp padding on both sides, centered in the
        // pill.
        repeat(3) {
            Spacer(
                modifier = Modifier
                    .padding(horizontal = 3.dp)
                    .size(3.dp, 14.dp)
                    .background(Color.White, RoundedCornerShape(100))
            )
        }
    }
}


/**
 * Uses the default empty class name, so no view model is resolved. Only the header, an empty
 * picture box and a draggable slider appear, and releasing the slider leads to the failure toast.
 */
@Preview(showBackground = true)
@Composable
fun PreviewGraphicsVerify() {
    MainTheme {
        GraphicsVerifyScreen()
    }
}
