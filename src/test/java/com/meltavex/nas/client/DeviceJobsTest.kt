/*
 * Tests of the device-list and session jobs: login with a saved session, adding and logging in by
 * ID, registering a first admin, repairing and removing a bound device, offline handling, the
 * upgrade check, the privacy guide, and the feedback and intro pages. Each test drives the UI
 * through the harness. It then checks the NAS side through h.nas (tokens, admin, requests) and the
 * app side through what it has persisted. savedAccounts and the devices helper each open the app's
 * own storage, so they can read its state from outside the UI.
 */
package com.meltavex.nas.client

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.meltavex.app_ui_base.util.upgrade.UpgradeInfo
import com.meltavex.nas.client.AppHarness.Companion.DEVICE_LIST
import com.meltavex.nas.client.AppHarness.Companion.MAIN_PAGE
import com.telvevel.base.di.AppComponentModule
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.data.repository.NasDeviceRepositoryImpl
import com.telvevel.client.base.di.AppModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * A fixed 360×800 dp screen keeps node positions and the swipe distances predictable.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class DeviceJobsTest {
    @get:Rule
    val h = AppHarness()

    /**
     * Builds a separate DeviceAPHolder over the app's shared preferences and loads it, so the
     * result lists the accounts the app has persisted, not what the screen shows.
     */
    private fun savedAccounts() =
        DeviceAPHolder(h.app, AppComponentModule().provideSp(h.app), com.google.gson.Gson()).apply { init() }
            .bindDevices.value.map { it.account }

    @Test
    fun savedLoginOpensTheMainPageAndLogoutEndsTheSession() {
        h.loggedIn()
        // The count before logout; logging out must remove exactly one session token.
        val sessions = h.nas.state.tokens.size
        assertEquals(listOf("alice"), h.nas.state.tokens.values.distinct())
        h.click(MAIN_PAGE)
        h.click("设置")
        h.click("退出登录")
        h.waitForText(DEVICE_LIST)
        assertEquals(sessions - 1, h.nas.state.tokens.size)
    }

    @Test
    fun addByIdThenLoginChecksAgreementAndPassword() {
        h.registerAdmin("alice", "secret123")
        h.launch()
        h.waitForText("添加闲云")
        h.click("添加闲云")
        h.type("输入闲云的私有云ID", h.nas.state.nasId)
        h.click("添加")
        h.type("输入账号", "alice")
        // The wrong password is tried before the agreement is ticked, so the first toast shows
        // that the agreement check comes before the password check.
        h.type("输入密码", "wrong")
        h.click("登录")
        h.waitForToast("请先阅读并同意用户协议和隐私政策")
        // The agreement tick is the clickable whose sibling carries the agreement text.
        h.clickIcon(hasClickAction() and hasAnySibling(hasText("已阅读并同意", substring = true)))
        h.click("登录")
        h.waitForToast("账号或密码错误")
        h.type("输入密码", "secret123")
        h.click("登录")
        h.waitForMainPage()
        assertEquals(listOf("alice"), h.nas.state.tokens.values.distinct())
        // The successful login is saved as a bound account.
        assertEquals(listOf("alice"), savedAccounts())
    }

    @Test
    fun newDeviceRegistersItsFirstAdminBySmsCode() {
        h.launch()
        h.click("添加闲云")
        h.type("输入闲云的私有云ID", h.nas.state.nasId)
        h.click("添加")
        h.click("去注册")
        h.type("输入手机号", "13800000000")
        h.clickIcon(hasClickAction() and hasAnySibling(hasText("已阅读并同意", substring = true)))
        // The code request goes through a confirmation dialog and then the slider puzzle;
        // slidePuzzle returns once the NAS holds a code for this number.
        h.tap("获取验证码")
        h.tap("好")
        h.slidePuzzle("13800000000")
        h.waitForText("完成注册")
        h.type("输入账号", "alice")
        h.type("输入密码", "secret123")
        h.click("完成注册")
        // Finishing without a code is refused first.
        h.waitForToast("无验证码")
        // The code is read straight from the NAS's record for the phone number.
        h.type("输入验证码", h.nas.smsCode("13800000000")!!)
        h.click("完成注册")
        h.waitForMainPage()
        assertEquals("alice", h.nas.state.admin)
    }

    @Test
    fun boundDeviceIsRepairedThenRemoved() {
        h.seedLogin()
        // the device has moved: its saved name no longer resolves, and no device is current
        System.setProperty("http.nonProxyHosts", "*.invalid")
        // With the last-connected key gone, no device is current at launch.
        AppComponentModule().provideSp(h.app).edit().remove("KEY_LAST_CONNECT_SERVER").commit()
        // Each call opens the app's database, runs one repository call to completion and closes
        // the database again.
        fun <T> devices(block: suspend NasDeviceRepositoryImpl.() -> T): T {
            val db = AppModule().provideAppDataBase(h.app)
            return runBlocking { NasDeviceRepositoryImpl(db).block() }.also { db.close() }
        }
        val saved = devices { getNasInfo(h.nas.state.identify)!! }
        // Overwrites the saved address with a name under the reserved .invalid domain, which never
        // resolves.
        devices { updateNasNetInfo(saved.netInfo.copy(address = "moved.invalid")) }
        h.launch()
        h.waitForText(h.nas.state.name)
        // reached by its cloud address, the device's LAN address is saved again
        h.waitFor { devices { getNasInfo(h.nas.state.identify)!!.netInfo.address } == "127.0.0.1" }
        System.clearProperty("http.nonProxyHosts")

        // the row takes a drag only once it has measured itself: swipe until its remove icon is on
        val remove = hasClickAction() and isEnabled() and hasAnySibling(hasAnyDescendant(hasText(h.nas.state.name)))
        // The swipe is repeated inside the wait, dragging 250 px leftward from right of centre,
        // until the remove icon appears.
        h.waitFor {
            h.compose.onAllNodesWithText(h.nas.state.name, useUnmergedTree = true)[0]
                .performTouchInput { swipeLeft(startX = centerX + 100f, endX = centerX - 150f) }
            h.compose.waitForIdle()
            h.compose.onAllNodes(remove, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        h.clickIcon(remove)
        h.click("移除")
        h.waitForText("创建闲云")
        // Removal has to clear both the row and the persisted binding.
        assertEquals(0, h.compose.onAllNodesWithText(h.nas.state.name).fetchSemanticsNodes().size)
        assertEquals(emptyList<String>(), savedAccounts())
    }

    @Test
    fun createNasDialogOpensTheDownloadPage() {
        h.launch()
        h.waitForText("创建闲云")
        h.click("创建闲云")
        h.waitForText("点击或扫码下载")
        // largest picks the biggest of the matching clickables.
        h.clickIcon(hasClickAction() and hasAnySibling(hasText("点击或扫码下载")), largest = true)
        var intent: Intent? = null
        // Catches the next activity the app starts.
        h.waitFor { shadowOf(h.app).nextStartedActivity?.also { intent = it } != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("http://www.cloudbox.example/download/nas-app", intent!!.dataString)
    }

    @Test
    fun offlineDeviceLogsOutToTheDeviceList() {
        h.loggedIn()
        // The app reacts to this broadcast action with its offline dialog.
        h.app.sendBroadcast(Intent("nas_device_offline_action"))
        h.waitForText("设备已离线")
        h.click("重试连接")
        h.waitForText(DEVICE_LIST)
    }

    @Test
    fun wifiChangeRechecksTheHostAndFindsTheDeviceGone() {
        h.loggedIn()
        // Marks the request log, so only requests made after going offline are checked.
        val before = h.nas.requests.size
        h.nas.online = false
        // off Wi-Fi the app probes the device by its relay, which finds it gone
        h.leaveWifi()
        h.waitForText("设备已离线")
        assertTrue(h.nas.requests.drop(before).any { it.startsWith("GET /?key=") })
    }

    @Test
    fun newerVersionShowsTheUpgradeDialog() {
        // The NAS offers version code 105, above the app's own.
        h.nas.latestApp = UpgradeInfo(105, "9.9.9")
        h.launch()
        h.waitForText("发现新版本 9.9.9")
        // the check sends the manifest's version
        assertTrue(h.nas.requests.any { it.startsWith("GET /app/upgrade?") && "versionCode=104&versionName=1.0.4" in it })
    }

    @Test
    fun privacyGuideAgreementStartsAnalytics() {
        // With agreement not yet given, the launch shows the privacy guide.
        h.agreed = false
        h.launch()
        h.waitForText("个人信息保护指引")
        // Nothing is logged under the analytics tag before the user agrees.
        assertTrue(ShadowLog.getLogsForTag("TCAgent").isEmpty())
        h.click("同意")
        // the SDK starts once a process, so only page tracking tells this agreement apart
        h.waitFor { ShadowLog.getLogsForTag("TCAgent").any { it.msg.startsWith("page start") } }
    }

    @Test
    fun feedbackPageOpensFromTheDeviceList() {
        h.launch()
        h.waitForText("吐个槽")
        h.click("吐个槽")
        h.waitForText("意见反馈")
        // A depth-first search for the first WebView under a view.
        fun web(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { web(it) }
        var url: String? = null
        h.scenario!!.onActivity { url = shadowOf(web(it.window.decorView)!!).lastLoadedUrl }
        // The loaded URL is also the failure message.
        assertTrue(url, url!!.startsWith("http://mapi.example/web/feed_back.html"))
    }

    @Test
    fun introPageOpensFromTheDeviceListAndGoesBack() {
        h.launch()
        h.click("闲置手机如何变成NAS设备? 点此了解")
        // The add entry disappears once the intro page has replaced the list; its button leads
        // back.
        h.waitFor { h.compose.onAllNodesWithText("添加闲云").fetchSemanticsNodes().isEmpty() }
        h.click("搜索设备")
        h.waitForText("添加闲云")
    }
}
