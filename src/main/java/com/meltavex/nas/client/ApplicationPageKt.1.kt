/*
 * Registers one navigation destination for the given screen on a NavGraphBuilder by calling the
 * common extension. Each call passes the screen, the arguments that destination reads, an optional
 * handler and a composable page body. The when picks the branch from the screen. Inside each body
 * the lambda's parameter supplies the arguments, which are read back with the same defaults they
 * were declared with, and several bodies use one of them as the key of a getViewModel lookup.
 * Branches that pass commonHandler hand it to common as handler, and some also forward it into the
 * page. A screen with no branch of its own gets a placeholder page.
 */
package com.meltavex.nas.client

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.navArgument
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.ui.common

/**
 * Each call adds at most one destination. The same navBuilder also goes into the pages, as
 * rootController or as their first argument, and the lambda's parameter goes in as pageController
 * where a page takes one.
 */
fun compose(navBuilder: NavGraphBuilder, screen: ApplicationScreen, commonHandler: @Composable (page: ApplicationScreen) -> Unit) {
    when (screen) {
        ApplicationScreen.PAGE_SPLASH -> navBuilder.common(screen) {
            SplashPage(navBuilder)
        }
        // back gets the default false when the route doesn't carry it; this body reads nothing
        // itself and hands the whole parameter to WelcomePage.
        ApplicationScreen.PAGE_WELCOME -> navBuilder
                .common(screen,
                        arguments = listOf(navArgument("back"){ defaultValue = false })) {
            WelcomePage(it, navBuilder)
        }
        ApplicationScreen.SMS_CODE_SAFE_VERIFY -> navBuilder
                .common(screen,
                        arguments = listOf(
                                navArgument("view_model"){defaultValue = ""},
                                navArgument("resend"){ defaultValue = false }
                        )
                ) {
                    // remember with no key keeps the first value read, so recompositions of this
                    // entry keep the same view-model key.
                    val modelId by remember {
                        mutableStateOf(it.getString("view_model", ""))
                    }
                    val safetyViewModel = getViewModel<SafeVerifyViewModel>(modelId)
                    // With no identity the body returns before composing anything, so the
                    // destination shows nothing and the resend effect below is not launched on
                    // that pass.
                    if (safetyViewModel.identity.isNullOrEmpty()) {
                        return@common
                    }
                    val resend by remember {
                        mutableStateOf(it.getBoolean("resend", false))
                    }
                    // The effect is keyed by the remembered resend, so it runs when it first
                    // enters composition and not again on recomposition. With resend false it does
                    // nothing, and with true it dispatches one Sender action per stay in
                    // composition.
                    LaunchedEffect(key1 = resend) {
                        if (resend) {
                            // Each launch builds a fresh SmsService from NasSdk.create() and hands
                            // it to the view model inside the Sender action.
                            safetyViewModel.action(SafeVerifyAction.Sender(SmsService(NasSdk.create())))
                        }
                    }
                    SafeVerifyPage(safetyViewModel, navBuilder)
        }
        ApplicationScreen.PAGE_BIND_DEVICE_LIST -> navBuilder.common(screen) {
            BindDeviceListPage(navBuilder)
        }
        // commonHandler is passed twice, to common as handler and to MainPage, which also receives
        // the lambda's parameter as pageController.
        ApplicationScreen.PAGE_MAIN -> navBuilder.common(screen, handler = commonHandler) {
            MainPage(rootController = navBuilder, pageController = it, commonHandler = commonHandler)
        }
        ApplicationScreen.PAGE_MEDIA_DETAIL -> navBuilder.common(
                screen,
                arguments = listOf(navArgument("vm_name"){ defaultValue = "" }),
                handler = commonHandler
        ) {
            // vm_name selects the SideEffectViewModel. The provider wraps MediaDetailPage with
            // that instance and the page also gets it directly as model, so both see the same
            // object.
            val sideEffectViewModel: SideEffectViewModel =
                    getViewModel(key = it.getString("vm_name", ""))
            SideEffectViewModelProvider(sideEffectViewModel) {
                MediaDetailPage(rootController = navBuilder, model = sideEffectViewModel)
            }
        }
        ApplicationScreen.PAGE_ALBUM_MEDIA_LOCATION -> navBuilder
                .common(screen, handler = commonHandler) { AlbumMediaLocationPage(navBuilder) }
        ApplicationScreen.PAGE_ALBUM_MEDIA_MAIN -> navBuilder.common(
                screen,
                handler = commonHandler
        ) { AlbumMediaMainPage(rootController = navBuilder, pageController = it) }
        ApplicationScreen.PAGE_MEMBER_LIST -> navBuilder
                .common(screen, handler = commonHandler) {
            // The key comes from screen.router rather than from an argument, so every composition
            // of this destination asks getViewModel for the same key.
            val memberClusterViewModel =
                    getViewModel<MemberClusterViewModel>(key = screen.router.toString())
            MemberListPage(
                    rootController = navBuilder,
                    clusterViewModel = memberClusterViewModel,
                    commonHandler = commonHandler
            )
        }
        // Passing ApplicationScreen.PAGE_MEMBER_DETAIL equals passing screen, since only that
        // value reaches this branch. page_type is an int defaulting to 0, so a route without it
        // opens with type 0.
        ApplicationScreen.PAGE_MEMBER_DETAIL -> navBuilder.common(
                ApplicationScreen.PAGE_MEMBER_DETAIL,
                arguments = listOf(navArgument("page_type"){ defaultValue = 0 }),
                handler = commonHandler
        ) {
            MemberDetailPage(
                    rootController = navBuilder,
                    commonHandler = commonHandler,
                    type = it.getInt("page_type", 0)
            )
        }
        ApplicationScreen.PAGE_SETTING_AUTO_BACKUP -> navBuilder
                .common(screen, handler = commonHandler) { AutoBackupPage(navBuilder) }
        ApplicationScreen.PAGE_SETTING_AUTO_BACKUP_TARGET -> navBuilder
                .common(screen, handler = commonHandler) { AutoBackupTargetPage(navBuilder, it) }
        ApplicationScreen.PAGE_SETTING_SHARE_SPACE -> navBuilder
                .common(screen, handler = commonHandler) { SettingShareSpacePage(navBuilder) }
        ApplicationScreen.PAGE_SETTING_PICK_FOLDER -> navBuilder.common(
                screen,
                arguments = listOf(
                        navArgument("title"){ defaultValue = "选择目的地" },
                        navArgument("space"){ defaultValue = "" },
                ),
                handler = commonHandler
        ) {
            // space and title are remembered on first composition. space is also the key of the
            // SettingPickFolderViewModel, so two entries opened with the same space request the
            // same key.
            val space = remember { it.getString("space", "") }
            val title = remember { it.getString("title", "选择目的地") }
            val viewModel: SettingPickFolderViewModel = getViewModel(key = space)
            PathPickPage(
                    rootController = navBuilder,
                    pageController = it,
                    title = title,
                    viewModel = viewModel
            )
        }
        ApplicationScreen.PAGE_SETTING -> navBuilder
                .common(screen, handler = commonHandler) { SettingPage(navBuilder) }
        ApplicationScreen.PAGE_ACCOUNT_SETTING -> navBuilder
                .common(screen, handler = commonHandler) { accountSettingPage(navBuilder) }
        ApplicationScreen.PAGE_ACCOUNT_SETTING_PHONE -> navBuilder
                .common(screen, handler = commonHandler) { phoneSettingPage(navBuilder) }
        ApplicationScreen.PAGE_UPLOAD_PICK_FOLDER -> navBuilder.common(
                screen,
                arguments = listOf(
                        navArgument("action"){ defaultValue = 0 },
                        navArgument("back_stack"){ defaultValue = "" },
                ),
                handler = commonHandler
        ) {
            // back_stack is the view-model key, and the lookup names PAGE_PICK_MEDIA_LIST as
            // backStackEntry instead of this screen. The declared action argument is not read in
            // this body.
            val backStackId = remember { it.getString("back_stack", "") }
            val pathPickViewModel =
                    navBuilder.getViewModel<PathPickViewModel>(
                            key = backStackId,
                            backStackEntry = ApplicationScreen.PAGE_PICK_MEDIA_LIST
                    )
            UploadPickFolderPage(
                    rootController = navBuilder,
                    model = pathPickViewModel,
                    pageController = it,
                    commonHandler = commonHandler
            )
        }
        ApplicationScreen.PAGE_UPLOAD_CUSTOM_FOLDER -> navBuilder
                .common(screen, handler = commonHandler) {
            CustomFolderPage(rootController = navBuilder, pageController = it)
        }
        // navBuilder is passed both as rootController and as pickController. album_id defaults to
        // -1L, a long, while action and source are ints defaulting to 0.
        ApplicationScreen.PAGE_PICK_MEDIA_LIST -> navBuilder.common(
                screen,
                arguments = listOf(
                        navArgument("action"){ defaultValue = 0 },
                        navArgument("source"){ defaultValue = 0 },
                        navArgument("album_id"){ defaultValue = -1L },
                ),
                handler = commonHandler
        ) {
            MediaPickPage(rootController = navBuilder, pageController = it, pickController = navBuilder)
        }
        // Here source defaults to -1, unlike 0 on the media list; the body reads no arguments.
        ApplicationScreen.PAGE_PICK_MEDIA_DETAIL -> navBuilder.common(
                screen,
                arguments = listOf(
                        navArgument("source"){ defaultValue = -1 }
                ),
                handler = commonHandler
        ) {
            NasNativeGalleryGesture()
        }
        // This web page gets no handler, and neither do splash, welcome, verify, device list,
        // feedback, official group, extra setting or permission setting.
        ApplicationScreen.COMMON_PAGE_WEB -> navBuilder.common(
                screen,
                arguments = listOf(
                        navArgument("title"){ defaultValue = "" },
                        navArgument("web_url"){ defaultValue = "" }
                )
        ) {
            AgreementPage(it)
        }
        ApplicationScreen.PAGE_FEED_BACK -> navBuilder.common(
                screen,
                arguments = listOf(
                        navArgument("login"){ defaultValue = true }
                )
        ) {
            QuesAnsWeb(it)
        }
        ApplicationScreen.PAGE_UPLOAD_TASK -> navBuilder.common(screen, handler = commonHandler) { UploadTaskListPage() }

        ApplicationScreen.PAGE_ABOUT -> navBuilder.common(screen, handler = commonHandler) { AboutPage(navBuilder, it)}

        ApplicationScreen.PAGE_OFFICIAL_GROUP -> navBuilder.common(screen, arguments = listOf(
                navArgument("login"){ defaultValue = true }
        )) {OfficeGroupPage(it)}
        ApplicationScreen.EXTRA_SETTING -> navBuilder.common(screen) { ExtraSettingPage(it)}
        ApplicationScreen.SYSTEM_PERMISSION_SETTING -> navBuilder.common(screen) { SystemPermissionSettingPage(it)}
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
