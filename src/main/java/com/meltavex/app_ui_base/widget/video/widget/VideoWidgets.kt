/*
 * Compose parts of a video player screen. Each one finds its player controller by key in the pool
 * from LocalPlayerPools, and draws nothing when there is no pool or no holder for that key. The
 * surface hands a TextureView to the controller's player and follows the videoSize flow to keep
 * the video's shape. The play button follows the isPlaying flow. The bottom bar reads position and
 * duration straight from the player on a timer, and sends a seek back through the controller when
 * a drag ends.
 */
package com.meltavex.app_ui_base.widget.video.widget

import android.view.TextureView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.meltavex.app_ui_base.widget.video.LocalPlayerPools
import com.telvevel.base.ui.widget.click
import kotlinx.coroutines.delay

/**
 * 播放画面, 按视频宽高比居中
 */
@Composable
fun PlayerSurface(key: Int) {
    // The early return leaves the composable empty when no pool is in composition or no holder
    // exists for key.
    val controller = LocalPlayerPools.current?.findHolder(key)?.controller ?: return
    val videoSize by controller.videoSize.collectAsState()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Width is scaled by the pixel aspect ratio, so 1920x1080 with square pixels gives about
        // 1.78. Until a size with both sides positive arrives, 16:9 is used.
        val ratio = if (videoSize.width > 0 && videoSize.height > 0)
            videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height else 16f / 9f
        // The TextureView is handed to the player once, when it is created, and detached from the
        // player when the view is released.
        AndroidView(
            modifier = Modifier.aspectRatio(ratio),
            factory = { TextureView(it).also { view -> controller.player.setVideoTextureView(view) } },
            onRelease = { controller.player.clearVideoTextureView(it) }
        )
    }
}

/**
 * 暂停时显示的播放按钮, 点击切换播放/暂停
 */
@Composable
fun PlayPauseButton(modifier: Modifier = Modifier, key: Int) {
    val controller = LocalPlayerPools.current?.findHolder(key)?.controller ?: return
    val isPlaying by controller.isPlaying.collectAsState()
    // The button exists only while paused, so a tap on it always finds the player paused.
    if (isPlaying) return
    // Modifier order matters here. The 64dp translucent circle and its click cover the whole
    // button, and the padding applied last leaves 64 − 2×20 = 24dp for the triangle.
    Canvas(
        modifier
            .size(64.dp)
            .background(Color(0x66000000), CircleShape)
            .click { controller.playPause() }
            .padding(20.dp)
    ) {
        // The triangle points right: its left edge sits at 15% of the width and its tip at the
        // middle of the right edge.
        val path = Path().apply {
            moveTo(size.width * 0.15f, 0f)
            lineTo(size.width, size.height / 2)
            lineTo(size.width * 0.15f, size.height)
            close()
        }
        drawPath(path, Color.White)
    }
}

/**
 * 进度条: 当前时间 / 拖动进度 / 总时长
 */
@Composable
fun BottomBar(modifier: Modifier = Modifier, key: Int) {
    val controller = LocalPlayerPools.current?.findHolder(key)?.controller ?: return
    // position and duration are milliseconds copied from the player by the loop below. dragging
    // holds the slider fraction while the user drags and is null otherwise.
    var position by remember { mutableStateOf(0L) }
    var duration by remember { mutableStateOf(0L) }
    var dragging by remember { mutableStateOf<Float?>(null) }
    // The loop samples the player every 500 ms. It is keyed to controller, so it restarts for a
    // new controller and is cancelled when BottomBar leaves composition.
    LaunchedEffect(controller) {
        while (true) {
            position = controller.player.currentPosition
            // A negative duration is clamped to 0, so the slider falls back to 0 and the label
            // shows 00:00.
            duration = controller.player.duration.coerceAtLeast(0L)
            delay(500)
        }
    }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(formatDuration(position), color = Color.White, fontSize = 12.sp)
        // The slider works in fractions from 0 to 1. While dragging it shows the drag value,
        // otherwise position/duration: 30 000 of 120 000 ms gives 0.25. On release the fraction
        // becomes ms again (0.25 × 120 000 = 30 000), and dragging is cleared so polling drives
        // the slider again.
        Slider(
            value = dragging ?: if (duration > 0) position.toFloat() / duration else 0f,
            onValueChange = { dragging = it },
            onValueChangeFinished = {
                dragging?.let { controller.seekTo((it * duration).toLong()) }
                dragging = null
            },
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White)
        )
        Text(formatDuration(duration), color = Color.White, fontSize = 12.sp)
    }
}

/**
 * Minutes are not folded into hours. 3 725 000 ms is 3725 s and prints 62:05, while 754 000 ms
 * prints 12:34.
 */
private fun formatDuration(ms: Long): String {
    val seconds = ms / 1000
    return "%02d:%02d".format(seconds / 60, seconds % 60)
}
