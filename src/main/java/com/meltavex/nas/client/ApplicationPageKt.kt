/*
 * Adds one navigation destination per call to a NavGraphBuilder through the common extension. The
 * screen decides which arguments to declare, whether commonHandler is passed as handler and which
 * page body is registered. Page bodies are the top-level ApplicationPageLambda values at the end;
 * each takes the NavBackStackEntry and forwards it to a route function or to an object's invoke.
 * The extension form lets a graph builder call compose(screen, handler) on itself and forwards to
 * the three-parameter function. @JvmName keeps the two apart on the JVM, where both take the same
 * three parameters. Screens with no branch get an inline placeholder page.
 */
package com.meltavex.nas.client

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.navArgument
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.ui.common

/** The two-argument form called from the nav host builder, with navBuilder as receiver. */
@JvmName("composeWithBuilder")
fun NavGraphBuilder.compose(screen: ApplicationScreen, commonHandler: @Composable (page: ApplicationScreen) -> Unit) =
    compose(this, screen, commonHandler)

/**
 * The content values are top-level vals holding lambdas that capture nothing. So they are created
 * once and reused on every call, and commonHandler reaches a destination only through common's
 * handler parameter, never through its content.
 */
fun compose(navBuilder: NavGraphBuilder, screen: ApplicationScreen, commonHandler: @Composable (page: ApplicationScreen) -> Unit) {
    when (screen) {
        // Splash declares no arguments and no handler.
        ApplicationScreen.PAGE_SPLASH -> navBuilder.common(screen, content = ApplicationPageLambda1)
        ApplicationScreen.PAGE_WELCOME -> navBuilder
                .common(screen,
                        arguments = listOf(navArgument("back"){ defaultValue = false }),
                        content = ApplicationPageLambda12)
        // view_model is a string argument and resend a boolean defaulting to false. Each
        // argument's type follows from its default value.
        ApplicationScreen.SMS_CODE_SAFE_VERIFY -> navBuilder
                .common(screen,
                        arguments = listOf(
                                navArgument("view_model"){defaultValue = ""},
                                navArgument("resend"){ defaultValue = false }
                        ),
                        content = ApplicationPageLambda22
                )
        ApplicationScreen.PAGE_BIND_DEVICE_LIST -> navBuilder.common(screen, content = ApplicationPageLambda23)
        // Main and the later branches that pass handler share commonHandler with common. Splash,
        // welcome, verify, device list, web, feedback, official group and the extra and permission
        // settings pass none.
        ApplicationScreen.PAGE_MAIN -> navBuilder.common(screen, handler = commonHandler, content = ApplicationPageLambda24)
        // The media detail destination declares vm_name as a string argument, so a route may omit
        // it.
        ApplicationScreen.PAGE_MEDIA_DETAIL -> navBuilder.common(
                screen,
                arguments = listOf(navArgument("vm_name"){ defaultValue = "" }),
                handler = commonHandler,
                content = ApplicationPageLambda25
        )
        ApplicationScreen.PAGE_ALBUM_MEDIA_LOCATION -> navBuilder
                .common(screen, handler = commonHandler, content = ApplicationPageLambda26)
        ApplicationScreen.PAGE_ALBUM_MEDIA_MAIN -> navBuilder.common(
                screen,
                handler = commonHandler,
                content = ApplicationPageLambda27
        )
        ApplicationScreen.PAGE_MEMBER_LIST -> navBuilder
                .common(screen, handler = commonHandler, content = ApplicationPageLambda28)
        // The literal screen equals screen here, as only that value matches this branch; page_type
        // is an int with default 0.
        ApplicationScreen.PAGE_MEMBER_DETAIL -> navBuilder.common(
                ApplicationScreen.PAGE_MEMBER_DETAIL,
                arguments = listOf(navArgument("page_type"){ defaultValue = 0 }),
                handler = commonHandler,
                content = ApplicationPageLambda2
        )
        ApplicationScreen.PAGE_SETTING_AUTO_BACKUP -> navBuilder
                .common(screen, handler = commonHandler, content = ApplicationPageLambda3)
        ApplicationScreen.PAGE_SETTING_AUTO_BACKUP_TARGET -> navBuilder
                .common(screen, handler = commonHandler, content = ApplicationPageLambda4)
        ApplicationScreen.PAGE_SETTING_SHARE_SPACE -> navBuilder
                .common(screen, handler = commonHandler, content = ApplicationPageLambda5)
        // The title default is the text used whenever a caller omits title; space is a string
        // argument.
        ApplicationScreen.PAGE_SETTING_PICK_FOLDER -> navBuilder.common(
                screen,
                arguments = listOf(
                        navArgument("title"){ defaultValue = "选择目的地" },
                        navArgument("space"){ defaultValue = "" },
                ),
                handler = commonHandler,
                content = ApplicationPageLambda6
        )
        ApplicationScreen.PAGE_SETTING -> navBuilder
                .common(screen, handler = commonHandler, content = ApplicationPageLambda7)
        ApplicationScreen.PAGE_ACCOUNT_SETTING -> navBuilder
                .common(screen, handler = commonHandler, content = ApplicationPageLambda8)
        ApplicationScreen.PAGE_ACCOUNT_SETTING_PHONE -> navBuilder
                .common(screen, handler = commonHandler, content = ApplicationPageLambda9)
        // action is an int defaulting to 0 and back_stack is a string; both have defaults, so a
        // route can leave them out.
        ApplicationScreen.PAGE_UPLOAD_PICK_FOLDER -> navBuilder.common(
                screen,
                arguments = listOf(
                        navArgument("action"){ defaultValue = 0 },
                        navArgument("back_stack"){ defaultValue = "" },
                ),
                handler = commonHandler,
                content = ApplicationPageLambda10
        )
        ApplicationScreen.PAGE_UPLOAD_CUSTOM_FOLDER -> navBuilder
                .common(screen, handler = commonHandler, content = ApplicationPageLambda11)
        // Writing -1L makes album_id a long argument. A plain -1 would declare an int instead,
        // changing what callers must pass.
        ApplicationScreen.PAGE_PICK_MEDIA_LIST -> navBuilder.common(
                screen,
                arguments = listOf(
                        navArgument("action"){ defaultValue = 0 },
                        navArgument("source"){ defaultValue = 0 },
                        navArgument("album_id"){ defaultValue = -1L },
                ),
                handler = commonHandler,
                content = ApplicationPageLambda13
        )
        // source defaults to -1 here but to 0 on the media list destination.
        ApplicationScreen.PAGE_PICK_MEDIA_DETAIL -> navBuilder.common(
                screen,
                arguments = listOf(
                        navArgument("source"){ defaultValue = -1 }
                ),
                handler = commonHandler,
                content = ApplicationPageLambda14
        )
        // title and web_url are both string arguments; no handler is passed.
        ApplicationScreen.COMMON_PAGE_WEB -> navBuilder.common(
                screen,
                arguments = listOf(
                        navArgument("title"){ defaultValue = "" },
                        navArgument("web_url"){ defaultValue = "" }
                ),
                content = ApplicationPageLambda15
        )
        // login defaults to true, so an omitted login reads as true.
        ApplicationScreen.PAGE_FEED_BACK -> navBuilder.common(
                screen,
                arguments = listOf(
                        navArgument("login"){ defaultValue = true }
                ),
                content = ApplicationPageLambda16
        )
        ApplicationScreen.PAGE_UPLOAD_TASK -> navBuilder.common(screen, handler = commonHandler, content = ApplicationPageLambda17)

        ApplicationScreen.PAGE_ABOUT -> navBuilder.common(screen, handler = commonHandler, content = ApplicationPageLambda18)

        // Declares the same login argument and default as the feedback destination.
        ApplicationScreen.PAGE_OFFICIAL_GROUP -> navBuilder.common(screen, arguments = listOf(
                navArgument("login"){ defaultValue = true }
        ), content = ApplicationPageLambda19)
        ApplicationScreen.EXTRA_SETTING -> navBuilder.common(screen, content = ApplicationPageLambda20)
        ApplicationScreen.SYSTEM_PERMISSION_SETTING -> navBuilder.common(screen, content = ApplicationPageLambda21)
        else -> navBuilder.common(screen) {
            // For any screen without a branch this fills the screen with a box holding one centred
            // line of secondary-coloured text at 16sp.
            Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
            ) {
                Text(
                        "页面不存在${""}",
                        color = secondTextColor,
                        fontSize = 16.sp
                )
            }
        }
    }
}

// The page bodies of compose(), one per route branch in its order; `ComposableSingletons$ApplicationPageKt`
// wraps each as lambda_N (ApplicationPageLambdaN is lambda_N's place when the names sort as text).
internal val ApplicationPageLambda1: @Composable (NavBackStackEntry) -> Unit = { SplashRoute(it) }
internal val ApplicationPageLambda12: @Composable (NavBackStackEntry) -> Unit = { BindDeviceListRoute(it) }
/**
 * Content for the verification screen; it forwards the entry unchanged.
 */
internal val ApplicationPageLambda22: @Composable (NavBackStackEntry) -> Unit = { ComposableSingletonsApplicationPage22.invoke(it) }
internal val ApplicationPageLambda23: @Composable (NavBackStackEntry) -> Unit = { ComposableSingletonsApplicationPage23.invoke(it) }
internal val ApplicationPageLambda24: @Composable (NavBackStackEntry) -> Unit = { ComposableSingletonsApplicationPage24.invoke(it) }
/**
 * Content for the media detail destination.
 */
internal val ApplicationPageLambda25: @Composable (NavBackStackEntry) -> Unit = { ViewRemoteMediaDetailRoute.invoke(it) }
internal val ApplicationPageLambda26: @Composable (NavBackStackEntry) -> Unit = { AlbumByLocationRoute.invoke(it) }
internal val ApplicationPageLambda27: @Composable (NavBackStackEntry) -> Unit = { AlbumRoute.invoke(it) }
internal val ApplicationPageLambda28: @Composable (NavBackStackEntry) -> Unit = { MemberListRoute.invoke(it) }
/**
 * Content for member detail; it sits after lambda 28 to follow the branch order.
 */
internal val ApplicationPageLambda2: @Composable (NavBackStackEntry) -> Unit = { ComposableSingletonsApplicationPage2.invoke(it) }
/**
 * Lambdas 3 to 9 serve the settings destinations in branch order, from auto backup through the
 * phone setting.
 */
internal val ApplicationPageLambda3: @Composable (NavBackStackEntry) -> Unit = { AutoBackUpRoute(it) }
internal val ApplicationPageLambda4: @Composable (NavBackStackEntry) -> Unit = { AutoBackUpTargetRoute(it) }
internal val ApplicationPageLambda5: @Composable (NavBackStackEntry) -> Unit = { ShareSpaceRoute(it) }
internal val ApplicationPageLambda6: @Composable (NavBackStackEntry) -> Unit = { PickFolderRoute(it) }
internal val ApplicationPageLambda7: @Composable (NavBackStackEntry) -> Unit = { SettingRoute(it) }
internal val ApplicationPageLambda8: @Composable (NavBackStackEntry) -> Unit = { AccountSettingRoute(it) }
internal val ApplicationPageLambda9: @Composable (NavBackStackEntry) -> Unit = { CurrentPhoneRoute(it) }
/**
 * Content for the upload folder picker.
 */
internal val ApplicationPageLambda10: @Composable (NavBackStackEntry) -> Unit = { PickFolderToUploadRoute(it) }
internal val ApplicationPageLambda11: @Composable (NavBackStackEntry) -> Unit = { PickFolderRoute(it) }
/**
 * Lambdas 13 and 14 serve the media list and the media detail picker.
 */
internal val ApplicationPageLambda13: @Composable (NavBackStackEntry) -> Unit = { PickMediaRoute(it) }
internal val ApplicationPageLambda14: @Composable (NavBackStackEntry) -> Unit = { PickMediaDetailRoute(it) }
internal val ApplicationPageLambda15: @Composable (NavBackStackEntry) -> Unit = { WebRoute(it) }
/**
 * In Kotlin, X(it) and X.invoke(it) make the same call through the invoke operator.
 */
internal val ApplicationPageLambda16: @Composable (NavBackStackEntry) -> Unit = { ComposableSingletonsApplicationPage16(it) }
internal val ApplicationPageLambda17: @Composable (NavBackStackEntry) -> Unit = { ComposableSingletonsApplicationPage17(it) }
/**
 * Content for the about page.
 */
internal val ApplicationPageLambda18: @Composable (NavBackStackEntry) -> Unit = { AboutDestination(it) }
internal val ApplicationPageLambda19: @Composable (NavBackStackEntry) -> Unit = { ComposableSingletonsApplicationPage19.invoke(it) }
internal val ApplicationPageLambda20: @Composable (NavBackStackEntry) -> Unit = { ComposableSingletonsApplicationPage20.invoke(it) }
/**
 * Content for the system permission setting, the last routed branch.
 */
internal val ApplicationPageLambda21: @Composable (NavBackStackEntry) -> Unit = { ComposableSingletonsApplicationPage21.invoke(it) }
