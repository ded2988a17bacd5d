/*
 * Resolves a video to a playable path and exposes it as a VideoState. Local media wrappers are
 * usable at once. Remote file wrappers start in progress while a coroutine, tied to a
 * DisposableEffect keyed on the data, reuses an MD5-matching cached copy under the external movies
 * directory or downloads one with the Hilt-provided Ktor client. A MainViewModel found through the
 * back stack supplies the host for the URL, and results land in remembered state so the caller
 * recomposes.
 */
package com.meltavex.nas.client.util

import com.telvevel.base.model.State
import com.telvevel.base.model.StateSuccess
import android.os.Environment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.MediaDataWrapper
import com.meltavex.nas.client.viewmodel.RemoteFileWrapper
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateProgress
import com.telvevel.base.util.file.getFileMD5s
import com.telvevel.client.base.di.HttpClientEntryPoint
import dagger.hilt.EntryPoints
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.copyAndClose
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.LoggerFactory

/**
 * filePath is set only on success: a local uri or an absolute cached file path. Pending and failed
 * states leave it null.
 */
class VideoState(val state:State = StateSuccess(),val filePath:Any? = null)

@Composable
fun rememberVideoLocalPath(data: Any?): VideoState {
    val context = LocalContext.current
    /**
     * remember has no key, so the initial value is computed once per call site and is not
     * recomputed if a different data arrives later.
     */
    val videoState = remember {
        mutableStateOf(
            if (data is MediaDataWrapper) {
                VideoState(filePath = data.media.uri)
            } else {
                VideoState(StateProgress())
            }
        )
    }
    val downloadScope = rememberCoroutineScope()

    /**
     * The client is taken from the Hilt entry point once and reused across recompositions.
     */
    val httpClient: HttpClient = remember {
        EntryPoints.get(context.applicationContext, HttpClientEntryPoint::class.java).httpClient()
    }

    if (data is RemoteFileWrapper) {
        // The MainViewModel is shared with the screen recorded for it, as long as that back stack entry is alive
        val navController = getNavController()
        var mainVM: MainViewModel? = null
        if (navController != null) {
            val vmName = MainViewModel::class.java.name
            val recordInfo = BaseViewModel.record[vmName]
            val route = navController.currentBackStackEntry?.destination?.route
            if (route != null) {
                val backStackEntry = if (recordInfo != null) {
                    try {
                        // getBackStackEntry throws when the recorded route is not on the back
                        // stack, and that case is treated as having no entry.
                        navController.getBackStackEntry(recordInfo.screen)
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    null
                }
                // With no recorded live entry, a ViewModel scoped to the current entry is created
                // and recorded under the current route with its hash. A destroyed entry yields no
                // ViewModel, so the URL is built with a null host.
                mainVM = when {
                    backStackEntry == null ->
                        runCatching { hiltViewModel<MainViewModel>() }.getOrNull()?.also {
                            BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
                        }
                    backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED -> null
                    else -> runCatching { hiltViewModel<MainViewModel>(backStackEntry) }.getOrNull()
                }
            }
        }

        DisposableEffect(data) {
            // The host is read once when the effect starts and is not collected, so only a new
            // data key restarts the download.
            val currentHost = mainVM?.deviceAPHolder?.currentHost?.value
            val uri = data.remoteFile.getFullPath(currentHost)
            LoggerFactory.tag("VIDEO_STATE").e("非本地文件，执行请求过程: $uri")
            val tempDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            val downloadJob = downloadScope.launch(Dispatchers.IO) {
                try {
                    val localFile = File(tempDir, data.remoteFile.path)
                    // Rejects remote paths that resolve outside the movies directory, such as ones
                    // with .. segments. The check is skipped when getExternalFilesDir returns
                    // null.
                    if (tempDir != null && !localFile.canonicalFile.startsWith(tempDir.canonicalFile)) {
                        throw IOException("Path outside of cache directory: ${data.remoteFile.path}")
                    }
                    if (localFile.exists()) {
                        LoggerFactory.tag("VIDEO_STATE").e("获取到本地缓存: $uri -> ${localFile.absolutePath}")
                        // A cached file is reused only when its MD5 equals fileMd5. On a mismatch,
                        // execution falls through and downloads into the same file.
                        if (getFileMD5s(localFile) == data.remoteFile.fileMd5) {
                            // md5 正确
                            videoState.value = VideoState(filePath = localFile.absolutePath)
                            return@launch
                        }
                    } else {
                        localFile.parentFile?.mkdirs()
                    }

                    LoggerFactory.tag("VIDEO_STATE").e("执行请求: $uri")
                    val byteReadChannel: ByteReadChannel = httpClient.get(uri)
                    LoggerFactory.tag("VIDEO_STATE").e("开始下载: $uri")
                    // The whole body is streamed into the file before the state is set, so this
                    // coroutine never publishes a partial path.
                    byteReadChannel.copyAndClose(localFile.writeChannel())
                    LoggerFactory.tag("VIDEO_STATE").e("下载完成: $uri -> ${localFile.absolutePath}")
                    videoState.value = VideoState(filePath = localFile.absolutePath)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    LoggerFactory.tag("VIDEO_STATE").e("下载失败: $uri")
                    // Path-check, request and copy errors all end in StateFailed with no file
                    // path.
                    videoState.value = VideoState(StateFailed())
                }
            }
            // Leaving composition or changing data cancels the download. Any partly written file
            // is rechecked by MD5 on the next attempt.
            onDispose {
                LoggerFactory.tag("VIDEO_STATE").e("取消下载: $uri")
                downloadJob.cancel()
            }
        }
    }

    /**
     * Reading the value here subscribes the caller to later updates from the download coroutine.
     */
    return videoState.value
}
