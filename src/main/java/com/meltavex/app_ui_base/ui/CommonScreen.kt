/*
 * Hosts the app's animated navigation graph and wraps each destination with shared page behaviour.
 * AppPage creates the nav controller and exposes it through localNavigator. It registers every
 * ApplicationScreen through the supplied builder, and it overlays a touch layer while
 * AppPageController.animState is true, resetting that flag on each back stack change.
 * NavGraphBuilder.common turns a screen and its arguments into a route. It resolves a
 * GlobalViewModel shared through BaseViewModel.record, sets the system bar icons, reports page
 * start and end to TCAgent once agreement is true, and asks the personal-information dialog what
 * to do when a screen requiring agreement sees it declined.
 */
package com.meltavex.app_ui_base.ui

import android.app.Activity
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.composable
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import com.meltavex.app_ui_base.dialog.PersonalInformationGuideDialog
import com.meltavex.app_ui_base.theme.backgroundColor
import com.meltavex.app_ui_base.util.AppPageController
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateToAgreement
import com.meltavex.app_ui_base.util.navigateToPrivacy
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.app_ui_base.viewmodel.GlobalViewModel
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.localSystemBarController
import com.telvevel.base.ui.widget.navgator.localNavigator
import com.telvevel.base.util.common.addBackPressCallback
import com.tendcloud.tenddata.TCAgent
import logging.Logger

@OptIn(ExperimentalAnimationApi::class)
@Composable
fun AppPage(
    initApplicationScreen: ApplicationScreen,
    compose: NavGraphBuilder.(ApplicationScreen) -> Unit
) {
    val navController = rememberAnimatedNavController()
    val ctx = LocalContext.current
    (ctx as? Activity)?.addBackPressCallback(10) {
        navController.popBackStack()
    }
    val systemController = localSystemBarController.current
    // This runs on every recomposition, so the status bar is set transparent with dark icons
    // before any page applies its own setting.
    systemController?.setStatusBarColor(Color.Transparent, darkIcons = true)
    val lifecycleScope = LocalLifecycleOwner.current.lifecycleScope
    // launchWhenResumed suspends until the owner is resumed. Returning to the Activity therefore
    // re-applies the icon style of whichever page is on top.
    LaunchedEffect(lifecycleScope) {
        lifecycleScope.launchWhenResumed {
            // restore the bar icons of the page on top of the stack
            val route = navController.currentBackStackEntry?.destination?.route
            // Matching is by prefix, so a route such as "detail?id={id}" still matches a screen
            // whose path is "detail". The first match in values() order wins, and no match falls
            // back to dark icons.
            val topScreen = ApplicationScreen.values().firstOrNull { route?.startsWith(it.info.path) == true }
            systemController?.setSystemBarsColor(Color.Transparent, topScreen?.info?.darkIcons ?: true)
        }
    }
    CompositionLocalProvider(
        localNavigator provides navController
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Forward navigation slides the new page in from the right and the old one out to the
            // left; pops reverse both directions.
            AnimatedNavHost(
                navController,
                initApplicationScreen.info.path,
                Modifier
                    .fillMaxSize()
                    .background(backgroundColor),
                enterTransition = { slideInHorizontally(initialOffsetX = { it }) },
                exitTransition = { slideOutHorizontally(targetOffsetX = { -it }) },
                popEnterTransition = { slideInHorizontally(initialOffsetX = { -it }) },
                popExitTransition = { slideOutHorizontally(targetOffsetX = { it }) },
                builder = {
                    ApplicationScreen.values().forEach { compose(it) }
                }
            )

            Box(modifier = Modifier.fillMaxSize()) {
                // blocks touches while a page animation runs
                if (AppPageController.animState.value) {
                    // Drawn after the NavHost, this layer sits above every page while the flag is
                    // true.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .click(blocking = false)
                    )
                }
            }
        }
        // Keyed on Unit, the collector starts once. Every emitted entry, including the initial
        // one, clears animState, which removes the overlay above.
        LaunchedEffect(Unit) {
            navController.currentBackStackEntryFlow.collect {
                AppPageController.animState.value = false
            }
        }
    }
}

/**
 * Produces a query placeholder per argument, e.g. "id={id}".
 */
private val commonParamPart: (NamedNavArgument) -> String = {
    "${(it.name)}={${(it.name)}}"
}

@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.common(
    screen: ApplicationScreen,
    arguments: List<NamedNavArgument> = emptyList(),
    handler: (@Composable (ApplicationScreen) -> Unit)? = null,
    content: @Composable (NavBackStackEntry) -> Unit
) {
    // With a path of "detail" and arguments id and type, the route becomes
    // "detail?id={id}&type={type}". With no arguments it is just "detail", since the "?" is added
    // only for a non-empty list.
    val extraArgs = arguments.joinToString("&", transform = commonParamPart)
    val routeExt = "${if (extraArgs.isEmpty()) "" else "?"}$extraArgs"
    val route = "${screen.info.path}$routeExt"

    composable(
        route = route,
        arguments = arguments
    ) { entry ->
        val ctx = LocalContext.current
        val systemUiController = localSystemBarController.current
        // reuse the instance kept on the recorded destination, else create one on the current owner
        val globalViewModel: GlobalViewModel? = getNavController()?.let { controller ->
            val vmName = GlobalViewModel::class.java.name
            // The record is keyed by class name and holds the route the instance was created on,
            // plus its hash code.
            val recordInfo = BaseViewModel.record[vmName]
            val currentRoute = controller.currentBackStackEntry?.destination?.route
                ?: return@let null
            val recordedEntry = recordInfo?.let {
                try {
                    // getBackStackEntry throws when the recorded route is no longer on the stack;
                    // that case is treated like having no record.
                    controller.getBackStackEntry(it.screen)
                } catch (e: Exception) {
                    null
                }
            }
            when {
                // Without a usable record, the view model is created on the current owner and
                // recorded under the current route, so later pages reuse it. A creation failure
                // yields null and records nothing.
                recordedEntry == null -> runCatching { hiltViewModel<GlobalViewModel>() }.getOrNull()?.also {
                    BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(currentRoute, it.hashCode())
                }
                // A destroyed recorded entry gives null rather than a new instance, which disables
                // both tracking and the agreement check below.
                recordedEntry.maxLifecycle == Lifecycle.State.DESTROYED -> null
                else -> runCatching { hiltViewModel<GlobalViewModel>(recordedEntry) }.getOrNull()
            }
        }
        LaunchedEffect(Unit) {
            systemUiController?.setSystemBarsColor(Color.Transparent, screen.info.darkIcons)
        }
        // Null when no view model was resolved. In that case neither the page tracking nor the
        // dialog branch acts.
        val agreement = globalViewModel?.agreement?.collectAsState()?.value
        if (agreement == true) {
            // Page start is reported when this effect enters composition with agreement true, and
            // page end is reported on dispose.
            DisposableEffect(screen) {
                Logger.tag("APPLICATION_PAGE").e("page start(${screen.name}): $route")
                TCAgent.onPageStart(ctx, screen.name)
                onDispose {
                    Logger.tag("APPLICATION_PAGE").e("page end(${screen.name}): $route")
                    TCAgent.onPageEnd(ctx, screen.name)
                }
            }
        }
        if (screen.info.checkAgreement) {
            val navHostController = getNavController()
            // An already registered dialog instance is looked up on the Activity. If none exists,
            // showWarning is never called and the result takes the empty else branch.
            val dialog = (LocalContext.current as? Activity)?.getDialogs()?.allDialogs
                ?.firstOrNull { it is PersonalInformationGuideDialog } as? PersonalInformationGuideDialog
            // The effect reruns whenever agreement changes, but it acts only on false. The value
            // returned by showWarning picks the action, and any other result does nothing.
            LaunchedEffect(agreement) {
                Logger.tag("APPLICATION_PAGE").e("是否同意个人信息保护指引: ${globalViewModel?.agreement?.value}")
                if (agreement == false) {
                    when (dialog?.showWarning()) {
                        0 -> {
                            navigateToAgreement(navHostController)
                        }
                        1 -> {
                            navigateToPrivacy(navHostController)
                        }
                        2 -> {
                            globalViewModel?.agree()
                        }
                        else -> {
                        }
                    }
                }
            }
        }
        // The handler composes before the page content, inside the same destination.
        handler?.invoke(screen)
        // Each page gets its own full-size backgroundColor fill behind its content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor)
        ) {
            content.invoke(entry)
        }
    }
}
