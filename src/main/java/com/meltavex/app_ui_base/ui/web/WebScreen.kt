/*
 * Shows a page in an embedded WebView under a top bar, with JavaScript and DOM storage turned on.
 * The page's history controls the back key. After each history change the client updates
 * canGoBack. While canGoBack is true, BackHandler takes the back press and steps back inside the
 * page; otherwise the press passes on to other handlers.
 */
package com.meltavex.app_ui_base.ui.web

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.meltavex.app_ui_base.ui.widget.CommonTopBar

/**
 * 加载网页的通用页面; 网页可后退时返回键先在网页内后退
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebScreen(title: String?, url: String?) {
    // Holds the instance built in the factory, because the back handler is created outside the
    // factory and still has to reach it.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var canGoBack by remember { mutableStateOf(false) }
    BackHandler(enabled = canGoBack) {
        webView?.goBack()
    }
    Column(Modifier.fillMaxSize()) {
        CommonTopBar(title = title.orEmpty())
        AndroidView(
            modifier = Modifier.fillMaxWidth().weight(1f),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                            canGoBack = view.canGoBack()
                        }
                    }
                    webView = this
                    // A null or empty url leaves the view blank.
                    if (!url.isNullOrEmpty()) loadUrl(url)
                }
            },
            onRelease = { it.destroy() }
        )
    }
}
