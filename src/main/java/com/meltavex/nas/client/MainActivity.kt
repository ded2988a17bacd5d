/*
 * Hosts the Compose UI and ties two background jobs to this activity's lifecycle. Once the
 * activity is resumed, an upgrade check may show an upgrade dialog. A broadcast receiver turns
 * Wi-Fi state changes and device-offline broadcasts into calls on the injected use cases.
 * Injection must finish before either job reads its fields. The receiver registered in onCreate is
 * unregistered when the lifecycle reaches ON_DESTROY.
 */
package com.meltavex.nas.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.net.wifi.WifiManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.meltavex.app_ui_base.dialog.UpgradeDialog
import com.meltavex.app_ui_base.domain.use_case.CheckUpGradeUseCase
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.client.base.domain.use_case.CheckDeviceEnableUseCase
import com.telvevel.client.base.domain.use_case.LoginDeviceUseCase
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.launch
import javax.inject.Inject

@AndroidEntryPoint
class MainActivity : ComponentActivity(), GeneratedComponentManager<Any> {

    // Hilt's bytecode step does not run here, so the activity wires its component, its injection
    // and Hilt's view model factory itself, as Hilt's generated base class would.
    private val componentManager by lazy { ActivityComponentManager(this) }

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getActivityFactory(this, super.defaultViewModelProviderFactory)

    @Inject
    lateinit var upgradeUseCase: CheckUpGradeUseCase

    @Inject
    lateinit var checkDeviceEnableUseCase: CheckDeviceEnableUseCase

    @Inject
    lateinit var loginDeviceUseCase: LoginDeviceUseCase

    override fun onCreate(savedInstanceState: Bundle?) {
        (generatedComponent() as MainActivityInjector).inject(this)
        super.onCreate(savedInstanceState)
        // A color of 0 is fully transparent, so nothing behind the Compose content is painted with
        // the theme's window background.
        window.setBackgroundDrawable(ColorDrawable(0))
        setContent {
            App()
        }
        // The block suspends while the activity is not resumed and continues once it is; it runs
        // once per activity instance.
        lifecycleScope.launchWhenResumed {
            // Failures of the upgrade check are ignored
            try {
                // A null result means there is nothing to offer, so the block ends without looking
                // for a dialog.
                val data = upgradeUseCase() ?: return@launchWhenResumed
                // Only the first registered UpgradeDialog is used; if none is registered, the data
                // is dropped.
                val upgradeDialog = getDialogs().allDialogs.firstOrNull {
                    it is UpgradeDialog
                } as? UpgradeDialog ?: return@launchWhenResumed
                upgradeDialog.show(data)
            } catch (e: Exception) {
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.run {
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            // Because registration is not exported, this custom action is received only when it is
            // sent from within the app, while the system's Wi-Fi broadcast still arrives.
            addAction("nas_device_offline_action")
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val intentAction = intent?.action ?: return
                when (intentAction) {
                    WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                        // If the extra is missing, the state is read as WIFI_STATE_DISABLING.
                        val wifiState = intent.getIntExtra(
                            WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_DISABLING
                        )
                        // Runs in lifecycleScope, so a recheck still pending is cancelled when the
                        // activity is destroyed.
                        lifecycleScope.launch {
                            checkDeviceEnableUseCase.recheckDeviceStatus(wifiState)
                        }
                    }
                    "nas_device_offline_action" -> {
                        // Writes straight into the shared online state, so anything observing it
                        // sees the device as offline.
                        loginDeviceUseCase.deviceOnlineState.value = false
                    }
                    else -> {}
                }
            }
        }
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    // The receiver is unregistered once, at destruction, which pairs with its
                    // single registration in onCreate and keeps it from outliving the activity.
                    lifecycle.removeObserver(this)
                    unregisterReceiver(receiver)
                }
            }
        })
    }
}
