/*
 * Checks that the app's own component injects MainActivity and supplies view models to both the
 * activity and a navigation back stack entry. The offline broadcast shows the injected use case is
 * live. Then a view model from the activity owner and one from a NavHost entry must both exist and
 * must differ.
 */
package com.meltavex.nas.client

import android.content.Intent
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meltavex.nas.client.viewmodel.SplashViewModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class InjectionTest {

    // The application builds the hand-kept component: it injects the activity, whose Hilt factory
    // and each back stack entry's factory build the view models from it.
    @Test
    fun componentInjectsTheActivityAndHandsViewModelsToEachOwner() {
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.sendBroadcast(Intent("nas_device_offline_action"))
        shadowOf(Looper.getMainLooper()).idle()
        // The broadcast reached the injected use case and set its online state to false.
        assertFalse(activity.loginDeviceUseCase.deviceOnlineState.value)

        val activityModel = ViewModelProvider(activity)[SplashViewModel::class.java]
        var entryModel: SplashViewModel? = null
        // A single-route NavHost whose entry asks hiltViewModel for a model scoped to that entry.
        activity.setContent {
            NavHost(rememberNavController(), "entry") {
                composable("entry") { entryModel = hiltViewModel(it) }
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(entryModel?.initCase)
        // Different owners have to get different instances.
        assertNotSame(activityModel, entryModel)
    }
}
