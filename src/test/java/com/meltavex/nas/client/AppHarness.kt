package com.meltavex.nas.client

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.children
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult
import com.google.gson.Gson
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.telvevel.base.di.AppComponentModule
import com.telvevel.base.util.encrypt.md5
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.data.repository.NasDeviceRepositoryImpl
import com.telvevel.client.base.di.AppModule
import com.telvevel.client.base.domain.use_case.GetRemoteDeviceInfoUseCase
import com.telvevel.client.base.domain.use_case.LoginDeviceUseCase
import com.telvevel.protocol.model.response.LoginParam
import com.telvevel.protocol.model.response.SmsParam
import java.net.InetAddress
import java.time.Duration
import java.nio.file.Files
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWifiInfo
import stub.nas.NasStandIn

/**
 * The app from its start against the NAS stand-in: the stand-in runs in a temp folder on a free
 * loopback port (announcing itself when [announce]), the cloud names reach it through the JVM's
 * proxy setting, and so does the app's own server setting (app.server), and the host is a
 * phone on Wi-Fi at 127.0.0.5. [launch] starts MainActivity; [loggedIn] reaches the main page.
 */
@OptIn(ExperimentalTestApi::class)
class AppHarness(private val announce: Boolean = false) : TestRule {
    // Effects resume on the main thread (as on a device) after the app's IO work, not on the IO thread.
    val compose: ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher())
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var nas: NasStandIn
    var scenario: ActivityScenario<MainActivity>? = null

    /** The data of the images Coil loaded for the app's painters (paintUrlImage), in order. */
    val images: MutableList<Any?> = java.util.concurrent.CopyOnWriteArrayList()

    /** Whether the privacy guide counts as agreed to at launch (as after a first agreement). */
    var agreed = true

    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            val folder = Files.createTempDirectory("nas").toFile()
            nas = NasStandIn(folder).start(announce)
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", "${nas.port}")
            // the app's server setting names the stand-in's cloud origin, which the proxy reaches
            System.setProperty("app.server", "http://${NasStandIn.CLOUD_HOST}")
            joinWifi("127.0.0.5")
            // a phone up for an hour, not one just booted (the SMS countdown is kept on this clock)
            ShadowSystemClock.advanceBy(Duration.ofHours(1))
            BaseViewModel.clear()
            Coil.setImageLoader(MainThreadFreeLoader(ImageLoader(app), images))
            try {
                base.evaluate()
            } finally {
                scenario?.close()
                nas.stop()
                listOf("http.proxyHost", "http.proxyPort", "app.server").forEach(System::clearProperty)
                folder.deleteRecursively()
            }
        }
    }, description)

    /**
     * Given a dispatcher, Compose's test recomposer runs effects with two interceptors (the test
     * dispatcher and its own wrapper), so a withContext(Dispatchers.IO) nested in an effect keeps the
     * main thread, and Coil's fetch there (paintUrlImage loads in produceState) fails with
     * NetworkOnMainThreadException. Loads start from the effect's job without them, as on a device.
     */
    private class MainThreadFreeLoader(private val coil: ImageLoader, private val loaded: MutableList<Any?>) :
        ImageLoader by coil {
        override suspend fun execute(request: ImageRequest): ImageResult {
            val context = coroutineContext.fold<CoroutineContext>(EmptyCoroutineContext) { acc, e ->
                if (e is ContinuationInterceptor) acc else acc + e
            }
            return CoroutineScope(context + Dispatchers.Main.immediate).async { coil.execute(request) }.await()
                .also { if (it is SuccessResult) loaded.add(request.data) }
        }
    }

    fun joinWifi(ip: String) {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED
            )
        )
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName(ip))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    /** Turns the phone's Wi-Fi off, no network left, and the system says so. */
    fun leaveWifi() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        app.sendBroadcast(
            Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)
        )
    }

    fun launch(): ActivityScenario<MainActivity> {
        if (agreed) {
            val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
            AppComponentModule().provideSp(app).edit().putString("SP_KEY_AGREEMENT", "$version").commit()
        }
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    /** Pumps the main looper until condition holds (the app talks to the stand-in on IO threads). */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        retryFailedList()
        condition()
    }

    /**
     * Taps the photo list's error page, as a user would, to load it again: a list fetch cancelled by
     * a newer one can take that one down too (Ktor 1.x's logging lock, "This mutex is not locked").
     */
    fun retryFailedList() {
        compose.onAllNodesWithText(LIST_FAILED).fetchSemanticsNodes().firstOrNull()
            ?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke()
    }

    /**
     * Pumps the main looper until text shows (the app talks to the stand-in on IO threads), as part
     * of a longer text unless not [substring].
     */
    fun waitForText(text: String, timeoutMs: Long = 10_000, substring: Boolean = true) = try {
        compose.waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idle()
            retryFailedList()
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: ComposeTimeoutException) {
        // what was on screen instead
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices
            .forEach { println(compose.onAllNodes(isRoot())[it].printToString(Int.MAX_VALUE)) }
        throw e
    }

    /**
     * Clicks the clickable node holding text (by its action: the small screen may hide it under
     * another), else the text itself.
     */
    fun click(text: String) {
        waitForText(text)
        // the innermost one: a sheet that swallows taps holds the texts of its own header too
        val clickable = compose.onAllNodes(hasText(text) and hasClickAction())
        val n = clickable.fetchSemanticsNodes().size
        if (n == 0) compose.onAllNodesWithText(text)[0].performClick()
        else clickable[n - 1].performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    // the app runs a click, and a page collects typed text, in coroutines: let them run and the page recompose before what follows
    private fun settle() {
        compose.mainClock.advanceTimeByFrame()
        compose.waitForIdle()
    }

    /** Clicks the smallest (or largest) node matching: an icon beside a text, as laid out. */
    fun clickIcon(matcher: SemanticsMatcher, largest: Boolean = false) {
        val nodes = compose.onAllNodes(matcher, useUnmergedTree = true)
        val sizes = nodes.fetchSemanticsNodes().map { it.size.width * it.size.height }
        val i = sizes.indexOf(if (largest) sizes.max() else sizes.filter { it > 0 }.min())
        nodes[i].performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** The app's input field (an EditText the screens hold in an AndroidView) with this hint. */
    fun input(hint: String): EditText? {
        var found: EditText? = null
        fun find(v: View): EditText? = (v as? EditText)?.takeIf { it.hint?.toString() == hint }
            ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        scenario!!.onActivity { found = find(it.window.decorView) }
        return found
    }

    /** Waits for the input with this hint and types text into it. */
    fun type(hint: String, text: String) {
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); input(hint) != null }
        scenario!!.onActivity { input(hint)!!.setText(text) }
        settle()
    }

    /**
     * Saves the stand-in as a bound device with account/pwd as the current account, by the app's
     * own login (which registers the device's first admin with a slid picture and an SMS code when
     * it has none), so the next launch logs in by itself.
     */
    fun seedLogin(account: String = "alice", pwd: String = "secret123") = runBlocking {
        val gson = Gson()
        val sp = AppComponentModule().provideSp(app)
        val holder = DeviceAPHolder(app, sp, gson).apply { init() }
        val db = AppModule().provideAppDataBase(app)
        val http = AppModule().provideHttpClient(gson, holder)
        val login = LoginDeviceUseCase(
            NasDeviceRepositoryImpl(db), GetRemoteDeviceInfoUseCase(http, holder, app), http, holder, app
        )
        val phone = "13800000000"
        val code = if (nas.state.admin.isEmpty()) smsCode(phone) else null
        try {
            login(nas.state.identify, nas.state.nasId, nas.origin, null, account, pwd, phone.takeIf { code != null }, code)
        } finally {
            login.disconnectWebSocket()
            http.close()
            db.close()
        }
    }

    /** Registers account as the stand-in's first admin, as another phone would have done. */
    fun registerAdmin(account: String = "alice", pwd: String = "secret123") {
        val code = smsCode("13800000000")
        val login = LoginParam(account, pwd.md5(), "13800000000", code)
        val body = Gson().toJson(login).toRequestBody("application/json".toMediaType())
        OkHttpClient().newCall(Request.Builder().url("${nas.origin}/login").post(body).build()).execute().close()
    }

    /** Slides the stand-in's verify picture right and returns the SMS code it sends to phone. */
    fun smsCode(phone: String): String {
        val http = OkHttpClient()
        http.newCall(Request.Builder().url("${nas.origin}/verify_pic?key=harness").build()).execute().close()
        val tr = (nas.verifyGap("harness")!! / 0.75 * 0.8).toInt()
        val body = Gson().toJson(SmsParam(phone, "harness", tr)).toRequestBody("application/json".toMediaType())
        http.newCall(Request.Builder().url("${nas.origin}/send_sms_code").post(body).build()).execute().close()
        return nas.smsCode(phone)!!
    }

    /** Starts the app with a saved login and waits for the main page. */
    fun loggedIn(account: String = "alice", pwd: String = "secret123"): ActivityScenario<MainActivity> {
        seedLogin(account, pwd)
        return launch().also { waitForMainPage() }
    }

    /** Waits for the main page's own tab (the device list's "我的私有云" holds its text too). */
    fun waitForMainPage() = waitForText(MAIN_PAGE, substring = false)

    companion object {
        /** A tab of the main page. */
        const val MAIN_PAGE = "我的"

        /** The device list's title for found devices. */
        const val DEVICE_LIST = "附近的私有云"

        /** The photo list's error page. */
        const val LIST_FAILED = "请求失败，点击重试"
    }
}
