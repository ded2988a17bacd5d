/*
 * Checks that every ApplicationScreen outside the unrouted set reaches its own page through
 * compose(). A NavHost registers all screens and starts on PAGE_MEMBER, which is unrouted, so
 * exactly one "页面不存在" text is expected there. Each routed screen is then opened with a cleared
 * back stack. A screen fails if the current route does not match its path or the fallback text
 * shows. Failing screens are collected so that a single assertion lists them all.
 */
package com.meltavex.nas.client

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.navigateTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApplicationPageTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    // routes that compose() leaves to its "page does not exist" branch
    private val unrouted = setOf(
        ApplicationScreen.NAS_INIT_SPACE, ApplicationScreen.NAS_MAIN, ApplicationScreen.NAS_PAGE_WELCOME,
        ApplicationScreen.PAGE_MEDIA_MAIN, ApplicationScreen.PAGE_MEMBER,
        ApplicationScreen.PAGE_MEMBER_PICK_REMOTE_FILE
    )

    @Test
    fun everyRoutedScreenReachesItsPage() {
        var nav: NavHostController? = null
        rule.setContent {
            val controller = rememberNavController()
            nav = controller
            // as the app's nav host registers them; without a provided navigator the pages look up
            // no view models
            NavHost(controller, ApplicationScreen.PAGE_MEMBER.info.path) {
                ApplicationScreen.values().forEach { compose(it) {} }
            }
        }
        rule.waitForIdle()
        assertEquals(1, rule.onAllNodesWithText("页面不存在").fetchSemanticsNodes().size)

        val missing = ApplicationScreen.values().filter { it !in unrouted }.filter { screen ->
            val params = when (screen) {
                // PAGE_MAIN and PAGE_WELCOME get the parameters their paths need; every other
                // screen navigates with none.
                ApplicationScreen.PAGE_MAIN -> mapOf("deviceId" to "nas1")
                ApplicationScreen.PAGE_WELCOME -> mapOf("back" to true)
                else -> emptyMap()
            }
            rule.runOnIdle { nav!!.navigateTo(screen.info, params, clearBackStack = true) }
            rule.waitForIdle()
            val route = rule.runOnIdle { nav!!.currentBackStackEntry?.destination?.route }
            // Only the part of the path before '?' is compared, so a query template in the path
            // does not affect the match.
            route?.startsWith(screen.info.path.substringBefore('?')) != true ||
                rule.onAllNodesWithText("页面不存在").fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(emptyList<ApplicationScreen>(), missing)
    }
}
