/*
 * Tests of the settings page links. Each web item must load its page from the app server in a
 * WebView, and that URL must answer 200 when fetched directly. The camera permission row must open
 * the app's system details screen, and the about page must show the app name and version.
 * loadedUrl finds the WebView on screen and reads what its shadow last loaded.
 */
package com.meltavex.nas.client

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.snowskunk.nas.client.R
import java.net.HttpURLConnection
import java.net.URL
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stub.nas.NasStandIn

/** The links of the settings page, reached from the Mine tab. */
@RunWith(AndroidJUnit4::class)
class SettingLinksTest {
    @get:Rule
    val h = AppHarness()

    /**
     * Searches the activity's views depth-first for the first WebView and returns its last loaded
     * URL, or null when there is none.
     */
    private fun loadedUrl(): String? {
        fun find(v: View): WebView? = when (v) {
            is WebView -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var url: String? = null
        h.scenario!!.onActivity { a -> url = find(a.window.decorView)?.let { shadowOf(it).lastLoadedUrl } }
        return url
    }

    @Test
    fun eachWebLinkOpensItsPageFromTheAppServer() {
        h.onMineTab()
        h.tap("设置")
        // Each pair holds the settings label and the page name expected in the URL.
        listOf("用户协议" to "agreement", "隐私条款" to "privacy", "个人信息管理" to "person_info", "申请使用权限" to "permission")
            .forEach { (item, page) ->
                h.tap(item)
                val url = "http://${NasStandIn.CLOUD_HOST}/web/$page.html"
                h.compose.waitUntil(5_000) { h.idle(); loadedUrl() == url }
                // Fetches the same URL outside the app to check that the server answers it.
                val served = URL(url).openConnection() as HttpURLConnection
                assertEquals(200, served.responseCode)
                served.disconnect()
                // Goes back and waits for a settings row, so the next item is tapped on the
                // settings page.
                h.back()
                h.waitForText("系统权限设置")
            }
    }

    @Test
    fun systemPermissionsOpenTheAppsSystemSettingsAndAboutShowsNameAndVersion() {
        h.onMineTab()
        h.tap("设置")
        h.tap("系统权限设置")
        h.waitForText("去设置")
        h.tap("相机")
        // the main page's own permission request may be started too
        val started = mutableListOf<Intent>()
        h.compose.waitUntil(5_000) {
            h.idle()
            // Moves every started intent into the list, since other activity starts may come
            // first.
            h.scenario!!.onActivity { a -> generateSequence { shadowOf(a).nextStartedActivity }.toCollection(started) }
            started.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        }
        // The last settings intent has to target this app's package URI.
        assertEquals(Uri.fromParts("package", h.app.packageName, null), started.last { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }.data)

        h.back()
        h.tap("关于闲云")
        // The name comes from the app's resources; the version text is checked as it appears.
        h.waitForText(h.app.getString(R.string.app_name))
        h.waitForText("V1.0.4")
    }
}
