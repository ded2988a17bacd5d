/*
 * Shows the about screen with an update-check use case taken from a shared GlobalViewModel.
 * BaseViewModel.record maps the view model's class name to the route of the screen that holds it.
 * If that route is still on the back stack, the view model is taken from its entry. Otherwise a
 * new one is created and the current route is recorded for it. Any failure leaves the view model
 * null.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import com.meltavex.app_ui_base.ui.about.AboutScreen
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.app_ui_base.viewmodel.GlobalViewModel
import com.snowskunk.nas.client.R

/**
 * Shows the about screen. The [GlobalViewModel] is taken from the back stack entry of the screen
 * recorded for it; if that entry is gone, a new one is created here and recorded for the current route.
 */
@Composable
fun AboutDestination(entry: NavBackStackEntry) {
    val appContext = LocalContext.current
    val navController = getNavController()

    val globalViewModel = navController?.let {
        val key = GlobalViewModel::class.java.name
        val value = BaseViewModel.record[key]
        val currentRoute = it.currentBackStackEntry?.destination?.route

        if (currentRoute != null) {
            val stackEntry: NavBackStackEntry? = value?.let {
                // getBackStackEntry throws when the route is not on the back stack, so runCatching
                // turns a stale record into null, which leads to a new view model.
                kotlin.runCatching { navController.getBackStackEntry(it.screen) }.getOrNull()
            }

            if (stackEntry != null) {
                // A destroyed entry gives null, and unlike a missing entry, it does not create a
                // view model or update the record.
                if (stackEntry.maxLifecycle == Lifecycle.State.DESTROYED) null
                else {
                    kotlin.runCatching {
                        hiltViewModel<GlobalViewModel>(viewModelStoreOwner = stackEntry)
                    }.getOrNull()
                }
            } else {
                kotlin.runCatching {
                    // With no explicit owner, the view model is scoped to the current view model
                    // store owner.
                    hiltViewModel<GlobalViewModel>()
                }.getOrNull()?.apply {
                    // Overwriting the record points later lookups at the current route's entry.
                    BaseViewModel.record[key] = BaseViewModel.Companion.RecordInfo(
                        screen = currentRoute,
                        instanceHash = hashCode(),
                    )
                }
            }
        } else null
    }

    AboutScreen(
        versionName = "V1.0.4",
        title = appContext.getString(R.string.app_name),
        logoId = R.drawable.ic_app_logo1,
        checkUseCase = globalViewModel?.checkUpGradeUseCase,
    )
}
