/*
 * Builds the app's root composable and watches the device's online state on some screens. lambda_3
 * wraps lambda_2 in MainTheme. lambda_2 opens AppPage at the splash page and hands lambda_1 to
 * compose. When a screen's info sets checkDeviceOffline, lambda_1 resolves one MainViewModel,
 * shared through BaseViewModel.record under the class name. It finds the activity's
 * DeviceOfflineDialog and LoadingDialog, then feeds each deviceOnlineState value to the handler
 * that deviceOnlineAction builds from the dialogs, view model and nav controller.
 */
package com.meltavex.nas.client

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.theme.MainTheme
import com.meltavex.app_ui_base.ui.AppPage
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.app_ui_base.viewmodel.BaseViewModel.Companion.RecordInfo
import com.meltavex.nas.client.ui.dialog.DeviceOfflineDialog
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.ui.dialog.getDialogs
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

/** The activity's content: the theme around the app's nav host. */
@Composable
fun App() = ComposableSingletonsMainActivity.lambda_3()

/**
 * The composables are held as JvmField values, so each lambda object is created once with the
 * object.
 */
internal object ComposableSingletonsMainActivity {
    @JvmField
    val lambda_1: @Composable ((ApplicationScreen) -> Unit) = { screen ->
        if (screen.info.checkDeviceOffline) {
            val navController = getNavController()
            val viewModelClazz: Class<MainViewModel> = MainViewModel::class.java
            // A recorded entry names the route whose back stack entry owns the shared view model.
            val lastEntry: RecordInfo? =
                BaseViewModel.record[viewModelClazz.name]
            val route = navController?.currentBackStackEntry?.destination?.route

            // Reuse the view model of the recorded back stack entry while it is alive,
            // otherwise create one for the current owner and record it for this route
            val viewModel: MainViewModel? = when {
                // Without a nav controller or current route no view model is resolved, and the
                // effect below collects nothing.
                navController == null
                        || route == null -> null
                else -> {
                    val entry = lastEntry?.let {
                        val screen = it.screen
                        // getBackStackEntry throws once the recorded route has left the back
                        // stack, so runCatching turns that into null and a fresh view model is
                        // created.
                        runCatching { navController.getBackStackEntry(screen) }.getOrNull()
                    }
                    when {
                        entry == null -> runCatching { hiltViewModel<MainViewModel>() }.getOrNull()
                        // The recorded entry is still present but destroyed, so no view model is
                        // used.
                        entry.maxLifecycle == Lifecycle.State.DESTROYED -> null
                        else -> runCatching { hiltViewModel<MainViewModel>(entry) }.getOrNull()
                    }?.also { vm ->
                        if (entry == null) {
                            // Only a newly created view model is recorded, so later screens reuse
                            // this route's instance.
                            BaseViewModel.record[viewModelClazz.name] = RecordInfo(route, vm.hashCode())
                        }
                    }
                }
            }
            val context = LocalContext.current
            // Each dialog is found by type and is null if the context is not an Activity or has no
            // such dialog.
            val deviceDialog = (context as? Activity)?.getDialogs()?.allDialogs?.firstOrNull { it is DeviceOfflineDialog } as? DeviceOfflineDialog
            val loadingDialog = (context as? Activity)?.getDialogs()?.allDialogs?.firstOrNull { it is LoadingDialog } as? LoadingDialog
            // Keyed on the view model, the effect restarts and drops the old collection when a
            // different instance is resolved.
            LaunchedEffect(viewModel){
                viewModel?.deviceOnlineState
                    ?.onEach(::deviceOnlineAction.invoke(
                        deviceDialog, loadingDialog, viewModel, navController
                    ))
                    ?.collect()
            }
        }
    }
    @JvmField
    val lambda_2: @Composable (() -> Unit) = {
        AppPage(ApplicationScreen.PAGE_SPLASH) {
            compose(it, lambda_1)
        }
    }
    @JvmField
    val lambda_3: @Composable (() -> Unit) = {
        MainTheme {
            lambda_2()
        }
    }
}
