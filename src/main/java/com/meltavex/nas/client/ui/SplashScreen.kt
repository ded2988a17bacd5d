/*
 * Shows a splash screen with the app logo and a loading indicator while a SplashViewModel's
 * initCase picks the first destination. The view model is looked up through BaseViewModel.record.
 * If a screen was recorded for SplashViewModel and its back stack entry is still live, the model
 * is scoped to that entry. Otherwise a new one is made for the current entry and recorded with the
 * current route. Once composed, the effect navigates to the chosen screen, falling back to the
 * bound device list.
 */
package com.meltavex.nas.client.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.snowskunk.nas.client.R
import com.meltavex.nas.client.viewmodel.SplashViewModel
import com.telvevel.base.ui.widget.Loading
import com.telvevel.base.ui.widget.image.ResImage
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun SplashScreen() {
    // Reuse the view model of the screen it was first recorded for, if that screen is still alive
    val recordNavController = getNavController()
    val viewModel: SplashViewModel? = if (recordNavController != null) {
        val vmName = SplashViewModel::class.java.name
        val info = BaseViewModel.record[vmName]
        val route = recordNavController.currentBackStackEntry?.destination?.route
        if (route != null) {
            val backStackEntry = if (info != null) {
                try {
                    // getBackStackEntry throws when the recorded route is not on the back stack;
                    // the null here sends control to the branch that makes a new model and
                    // overwrites the record.
                    recordNavController.getBackStackEntry(info.screen)
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
            if (info != null && backStackEntry != null) {
                // A destroyed entry yields no view model, so initCase is skipped and the bound
                // device list is used.
                if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) {
                    null
                } else {
                    runCatching { hiltViewModel<SplashViewModel>(backStackEntry) }.getOrNull()
                }
            } else {
                // Runs when nothing was recorded or the recorded screen is gone; the record is
                // replaced with the current route and the new model's hash code.
                runCatching { hiltViewModel<SplashViewModel>() }.getOrNull()?.also { model ->
                    BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, model.hashCode())
                }
            }
        } else {
            null
        }
    } else {
        null
    }
    val navController = getNavController()
    // Keyed on Unit, so it runs once per entry into composition and uses the viewModel captured
    // then, not on each recomposition.
    LaunchedEffect(Unit) {
        val result = try {
            viewModel?.initCase?.invoke()
        } catch (e: Exception) {
            // Rethrowing cancellation stops the effect when the screen leaves composition instead
            // of navigating to the fallback.
            if (e is CancellationException) throw e
            // If initCase throws, navigation falls back to the bound device list.
            null
        }
        try {
            // A null result covers a missing view model, a null initCase or initCase returning
            // null.
            val (screen, params) = result ?: (ApplicationScreen.PAGE_BIND_DEVICE_LIST to emptyMap())
            navController.navigateTo(screen.info, params, true)
        } catch (e: Exception) {
            // navigation failures are ignored
        }
    }
    Column(
        Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(210.dp))
        ResImage(
            modifier = Modifier
                .size(width = 157.dp, height = 194.dp),
            resId = R.drawable.ic_app_logo,
        )
        Loading(
            modifier = Modifier
                .padding(top = 100.dp)
                .size(100.dp),
            color = Color.Transparent,
            secondColor = Color.Black.copy(alpha = 0.2f),
        )
        // Weighted spacer takes the leftover height, so the logo stays 210dp from the top.
        Spacer(modifier = Modifier.weight(2f))
    }
}
