/*
 * Checks getViewModel's sharing rule with a hand-made Hilt component. HiltTestActivity answers
 * generatedComponent() with reflection proxies that supply CounterViewModel. A NavHost of three
 * routes records what getViewModel returns on each. Route a creates the instance, and b should get
 * that same instance while a is on the back stack. After a is popped, c, which asks with
 * allowCreateNoExist false, should get null. BaseViewModel.clear() in setUp empties the shared
 * record between tests.
 */
package com.meltavex.app_ui_base.viewmodel

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.telvevel.base.ui.widget.navgator.localNavigator
import dagger.hilt.android.components.ViewModelComponent
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy
import javax.inject.Provider

class CounterViewModel : BaseViewModel()

/**
 * An activity with the smallest Hilt component that hands out [CounterViewModel], so hiltViewModel
 * works on its back stack entries as in the app.
 */
class HiltTestActivity : ComponentActivity(), GeneratedComponentManager<Any> {
    /**
     * Each proxy implements the interfaces loaded by these names. savedStateHandle returns the
     * proxy itself, so chained builder calls get the same proxy back; every other method returns
     * answer(method name).
     */
    private fun proxy(vararg names: String, answer: (String) -> Any?): Any =
        Proxy.newProxyInstance(javaClass.classLoader, names.map { Class.forName(it) }.toTypedArray()) { self, method, _ ->
            if (method.name == "savedStateHandle") self else answer(method.name)
        }

    private val factory = "dagger.hilt.android.internal.lifecycle.HiltViewModelFactory$"
    /**
     * Whatever method is called, the answer is a map from the view model's class name to a
     * provider that creates CounterViewModel.
     */
    private val viewModelComponent = proxy(
        ViewModelComponent::class.java.name, GeneratedComponent::class.java.name, factory + "ViewModelFactoriesEntryPoint"
    ) { mapOf(CounterViewModel::class.java.name to Provider { CounterViewModel() }) }
    private val builder = proxy("dagger.hilt.android.internal.builders.ViewModelComponentBuilder") { viewModelComponent }
    /**
     * getViewModelKeys reports CounterViewModel as the only view model key; every other method
     * returns the builder proxy.
     */
    private val component = proxy(GeneratedComponent::class.java.name, factory + "ActivityCreatorEntryPoint") {
        if (it == "getViewModelKeys") setOf(CounterViewModel::class.java.name) else builder
    }

    override fun generatedComponent(): Any = component
}

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GetViewModelTest {
    private lateinit var nav: NavHostController
    private val found = mutableMapOf<String, CounterViewModel?>()

    @Before
    fun setUp() {
        BaseViewModel.clear()
        val activity = Robolectric.buildActivity(HiltTestActivity::class.java).setup().get()
        activity.setContent {
            nav = rememberNavController()
            CompositionLocalProvider(localNavigator provides nav) {
                NavHost(nav, "a") {
                    composable("a") { found["a"] = getViewModel() }
                    composable("b") { found["b"] = getViewModel() }
                    // This route refuses to create an instance, so it shows whether a recorded
                    // instance is still handed out.
                    composable("c") { found["c"] = getViewModel(allowCreateNoExist = false) }
                }
            }
        }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theRecordHandsOutTheInstanceOfTheScreenThatCreatedIt() {
        val first = found["a"]
        assertNotNull(first)
        nav.navigate("b")
        idle()
        assertSame(first, found["b"])

        // once the recording screen has left the stack, the next screen creates and records its own
        nav.navigate("c") { popUpTo("a") { inclusive = true } }
        idle()
        // Once a is popped, the record no longer yields its instance, so c receives null.
        assertNull(found["c"])
        nav.navigate("b")
        idle()
        assertNotSame(first, found["b"])
    }
}
