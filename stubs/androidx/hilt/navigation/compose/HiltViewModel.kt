// Stands in for hiltViewModel and createHiltViewModelFactory of androidx.hilt:hilt-navigation-compose.
// The served 1.2.0 asks Hilt for HiltViewModelFactory.createInternal(Activity, Factory), which the
// app's Hilt 2.42 lacks; this one calls the four-argument createInternal that 2.42 has.
package androidx.hilt.navigation.compose

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory

/**
 * The view model of type VM kept by [viewModelStoreOwner] (by default the nearest owner), created
 * by Hilt's factory on first use.
 */
@Composable
inline fun <reified VM : ViewModel> hiltViewModel(
    viewModelStoreOwner: ViewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    }
): VM = viewModel(viewModelStoreOwner, factory = createHiltViewModelFactory(viewModelStoreOwner))

/**
 * A back stack entry gets Hilt's factory over its own saved state and arguments, built from the
 * activity's component. Other owners (the activity) already hand out Hilt's factory as their
 * default one, so they get null and viewModel() takes that default.
 */
@Composable
fun createHiltViewModelFactory(viewModelStoreOwner: ViewModelStoreOwner): ViewModelProvider.Factory? =
    if (viewModelStoreOwner is NavBackStackEntry) {
        HiltViewModelFactory.createInternal(
            LocalContext.current.activity(),
            viewModelStoreOwner,
            viewModelStoreOwner.arguments,
            viewModelStoreOwner.defaultViewModelProviderFactory
        )
    } else {
        null
    }

private tailrec fun Context.activity(): Activity =
    if (this is Activity) this else (this as ContextWrapper).baseContext.activity()
