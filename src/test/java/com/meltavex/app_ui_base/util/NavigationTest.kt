/*
 * Exercises the navigateTo and backWithResult extensions on a NavHostController over a NavHost
 * built from every ApplicationScreen through common(), recording in a map the arguments each
 * screen last received. setUp composes the host once. onNav runs a navigation call on the idle UI
 * thread and then waits, so each assertion reads arguments only after the new destination has
 * composed. Each visit overwrites the map entry of the screen it reaches, so assertions depend on
 * the order of onNav calls.
 */
package com.meltavex.app_ui_base.util

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.ui.common
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NavigationTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Set during composition, so it stays null until setUp's setContent has run, hence the
     * non-null assertions later.
     */
    private var nav: NavHostController? = null
    private val arguments = mutableMapOf<ApplicationScreen, Bundle?>()

    @Before
    fun setUp() {
        rule.setContent {
            val controller = rememberNavController()
            nav = controller
            // routes as the app registers them through common(); no view model lookups without a
            // provided navigator
            NavHost(controller, ApplicationScreen.PAGE_SPLASH.info.path) {
                // Only PAGE_UPLOAD_PICK_FOLDER declares arguments, with defaults 0 and an empty
                // string, which the null-value case below relies on.
                ApplicationScreen.values().forEach { screen ->
                    val declared = if (screen == ApplicationScreen.PAGE_UPLOAD_PICK_FOLDER) listOf(
                        navArgument("action") { defaultValue = 0 },
                        navArgument("back_stack") { defaultValue = "" }
                    ) else emptyList()
                    // Stores the entry's Bundle, replacing whatever that screen received before.
                    common(screen, declared) { entry -> arguments[screen] = entry.arguments }
                }
            }
        }
        rule.waitForIdle()
    }

    private fun onNav(block: NavHostController.() -> Unit) {
        rule.runOnIdle { nav!!.block() }
        rule.waitForIdle()
    }

    @Test
    fun navigateToFillsPathPlaceholdersAndQueryArguments() {
        // The value holds a space, a slash and an ampersand, so it arrives intact only if
        // navigateTo encodes it for the route.
        onNav { navigateTo(ApplicationScreen.PAGE_MAIN.info, mapOf("deviceId" to "nas 1/a&b")) }
        assertEquals("nas 1/a&b", arguments[ApplicationScreen.PAGE_MAIN]?.getString("deviceId"))

        onNav {
            navigateTo(
                ApplicationScreen.PAGE_UPLOAD_PICK_FOLDER.info,
                mapOf("action" to 1, "back_stack" to "/upload/pick_media/list?source=0")
            )
        }
        var args = arguments[ApplicationScreen.PAGE_UPLOAD_PICK_FOLDER]
        assertEquals(1, args?.getInt("action"))
        assertEquals("/upload/pick_media/list?source=0", args?.getString("back_stack"))

        // a null value is left out, so the page gets its declared default
        onNav { navigateTo(ApplicationScreen.PAGE_UPLOAD_PICK_FOLDER.info, mapOf("action" to 2, "back_stack" to null)) }
        args = arguments[ApplicationScreen.PAGE_UPLOAD_PICK_FOLDER]
        assertEquals(2, args?.getInt("action"))
        assertEquals("", args?.getString("back_stack"))

        // With clearBackStack the new page is the only entry, so there is no previous entry.
        onNav { navigateTo(ApplicationScreen.PAGE_SETTING.info, clearBackStack = true) }
        rule.runOnIdle {
            assertEquals(ApplicationScreen.PAGE_SETTING.info.path, nav!!.currentBackStackEntry?.destination?.route)
            assertNull(nav!!.previousBackStackEntry)
        }
    }

    @Test
    fun backWithResultHandsTheValueToThePreviousPageOnce() {
        onNav { navigateTo(ApplicationScreen.PAGE_SETTING_PICK_FOLDER.info) }
        // Pops back to the splash start page; getResult must then return the value on the first
        // read and null on the second.
        onNav { backWithResult(mapOf("path" to "/photos/2024")) }
        rule.runOnIdle {
            assertEquals(ApplicationScreen.PAGE_SPLASH.info.path, nav!!.currentBackStackEntry?.destination?.route)
            assertEquals("/photos/2024", nav.getResult<String>("path"))
            assertNull(nav.getResult<String>("path"))
        }
    }
}
