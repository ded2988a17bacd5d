/*
 * Builds the feedback page URL from AppServer.webPage and shows it in WebScreen. remember is keyed
 * on name and identity, so the URL is rebuilt only when one of them changes.
 */
package com.meltavex.app_ui_base.ui.feedback

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.meltavex.app_ui_base.ui.web.WebScreen
import com.meltavex.app_ui_base.util.AppServer

/**
 * 意见反馈(网页)
 * @param name 用户名, 未登录时为 null
 * @param identity 反馈者的标识
 */
@Composable
fun FeedBackScreen(name: String?, identity: String) {
    // Uri.Builder encodes the query values. A null name omits that parameter instead of sending it
    // empty.
    val url = remember(name, identity) {
        Uri.parse(AppServer.webPage("feed_back")).buildUpon()
            .appendQueryParameter("identity", identity)
            .apply { if (name != null) appendQueryParameter("name", name) }
            .build()
            .toString()
    }
    WebScreen(title = "意见反馈", url = url)
}
