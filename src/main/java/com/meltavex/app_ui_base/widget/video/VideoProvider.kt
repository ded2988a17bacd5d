/*
 * Shares a pool of ExoPlayer instances, at most maxSize (two) alive at once, among composables.
 * VideoProvider creates one pool per composition and exposes it through LocalPlayerPools. Callers
 * fetch a holder by an integer key, drive playback through its PlayerController, whose StateFlows
 * mirror the player's events, and call recycle to return the player to the pool. Leaving the
 * composition releases every player.
 */
package com.meltavex.app_ui_base.widget.video

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.video.VideoSize
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

val LocalPlayerPools = compositionLocalOf<PlayerPools?> { null }

/**
 * 为内容提供播放器池, 离开组合时释放所有播放器
 */
@Composable
fun VideoProvider(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // ExoPlayer.Builder receives the application context rather than the activity's context.
    val pools = remember { PlayerPools(context.applicationContext) }
    DisposableEffect(pools) {
        onDispose { pools.release() }
    }
    CompositionLocalProvider(LocalPlayerPools provides pools, content = content)
}

/**
 * 播放器池: 最多 [maxSize] 个 ExoPlayer, 按 key 分给页面; 满了时释放最早分出的一个
 */
class PlayerPools(private val context: Context) {

    private val maxSize = 2

    /**
     * Insertion ordered, so the first key always belongs to the holder handed out earliest.
     */
    private val holders = LinkedHashMap<Int, PlayerHolder>()
    private val idle = ArrayDeque<PlayerController>()

    /**
     * 取 key 对应的播放器; 尚未分配时只在滚动停止后分配, 否则返回 null
     */
    fun getHolder(key: Int, uri: String, isScrollEnd: Boolean): PlayerHolder? {
        // An existing holder is returned as is, even if uri differs from the one it was created
        // with.
        holders[key]?.let { return it }
        if (!isScrollEnd) return null
        // Reuses an idle controller first; a new player is built only when none is idle. Example:
        // keys 1 and 2 hold players and none is idle; getHolder(3, uri, true) releases key 1's
        // player, builds a new one, and leaves keys 2 and 3.
        val controller = idle.removeFirstOrNull() ?: run {
            if (holders.size >= maxSize) {
                // 释放最早分出的播放器, 原页面之后的 recycle 不再生效
                holders.remove(holders.keys.first())?.controller?.player?.release()
            }
            PlayerController(this, ExoPlayer.Builder(context).build())
        }
        return PlayerHolder(key, uri, controller).also { holders[key] = it }
    }

    fun findHolder(key: Int): PlayerHolder? = holders[key]

    internal fun recycle(controller: PlayerController) {
        // Matched by identity, so a controller whose holder was evicted is not found and nothing
        // happens.
        val entry = holders.entries.firstOrNull { it.value.controller === controller } ?: return
        holders.remove(entry.key)
        controller.reset()
        idle.addLast(controller)
    }

    fun release() {
        (holders.values.map { it.controller } + idle).forEach { it.player.release() }
        holders.clear()
        idle.clear()
    }
}

class PlayerHolder(val key: Int, val uri: String, val controller: PlayerController)

class PlayerController internal constructor(private val pools: PlayerPools, val player: ExoPlayer) {

    private val _playbackState = MutableStateFlow(Player.STATE_IDLE)
    val playbackState: StateFlow<Int> = _playbackState

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying

    private val _videoSize = MutableStateFlow(VideoSize.UNKNOWN)
    val videoSize: StateFlow<VideoSize> = _videoSize

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                _playbackState.value = playbackState
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _isPlaying.value = isPlaying
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                _videoSize.value = videoSize
            }
        })
    }

    /**
     * 加载并播放; 出错后播放器回到 STATE_IDLE, 可再次调用重试
     */
    fun prepare(uri: String) {
        // playWhenReady starts playback as soon as preparation finishes.
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        player.playWhenReady = true
    }

    fun pause() {
        player.pause()
    }

    fun playPause() {
        if (player.isPlaying) {
            player.pause()
        } else {
            // Seeks to 0 when playback has ended, so pressing play starts over.
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
            player.play()
        }
    }

    fun seekTo(position: Long) {
        player.seekTo(position)
    }

    /**
     * 归还到播放器池
     */
    fun recycle() {
        pools.recycle(this)
    }

    internal fun reset() {
        player.stop()
        player.clearMediaItems()
        // Forces the published state back to idle, in addition to stopping the player and clearing
        // its media.
        _playbackState.value = Player.STATE_IDLE
    }
}
