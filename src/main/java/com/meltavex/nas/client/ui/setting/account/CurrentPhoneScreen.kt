/*
 * Shows the account's current phone number with a button that opens phone rebinding, reusing a
 * MemberViewModel instance shared through BaseViewModel.record when its owning back-stack entry
 * still exists. The view model is resolved first. A back-press callback keyed to that instance is
 * then registered. The column layout and BindPhonePage are drawn last. The button and the
 * back-press callback both work through the view model's bindPhoneFlag, toggling it via
 * toggleBindPhoneFlag.
 */
package com.meltavex.nas.client.ui.setting.account

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.ui.widget.CommonTopBar
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.ui.setting.bind_phone.BindPhonePage
import com.meltavex.nas.client.viewmodel.MemberViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.CommonButton
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.util.common.addBackPressCallback
import com.telvevel.base.util.common.removeBackPressCallback

@Composable
fun CurrentPhoneScreen() {
    // Null when the context is not an Activity; then no back-press callback is added or removed.
    val activity = LocalContext.current as? Activity
    val controller = getNavController()
    val route = controller?.currentBackStackEntry?.destination?.route
    // Shares the view model with the screen that first created it while that screen is still on the back stack
    val viewModel: MemberViewModel? = if (controller == null || route == null) {
        null
    } else {
        val vmName = MemberViewModel::class.java.name
        val info = BaseViewModel.record[vmName]
        val ownerEntry = info?.let {
            // getBackStackEntry throws when the recorded route is no longer on the back stack, so
            // the catch turns that into null and a fresh view model is created below.
            try {
                controller.getBackStackEntry(it.screen)
            } catch (e: Exception) {
                null
            }
        }
        when {
            // With no live owner, the model is scoped to the current entry, and this route plus
            // the instance hash are recorded for screens opened later.
            ownerEntry == null -> runCatching { hiltViewModel<MemberViewModel>() }.getOrNull()?.also {
                BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
            }
            // An owner entry that is already destroyed yields no view model, so the phone shows as
            // empty and the button and close do nothing.
            ownerEntry.maxLifecycle == Lifecycle.State.DESTROYED -> null
            else -> runCatching { hiltViewModel<MemberViewModel>(ownerEntry) }.getOrNull()
        }
    }
    // Keyed on viewModel so a new instance re-registers the callback; the key string must match
    // the one removed in onDispose.
    DisposableEffect(viewModel) {
        activity?.addBackPressCallback(
            20,
            "bind_phone_pop_in_phone_screen",
            {
                // Returns the flag after clearing it, so the callback reports true only when the
                // bind flag was set.
                val flag = viewModel?.bindPhoneFlag?.value ?: false
                if (flag) viewModel?.toggleBindPhoneFlag(false)
                flag
            }
        )
        onDispose {
            activity?.removeBackPressCallback("bind_phone_pop_in_phone_screen")
        }
    }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.CenterHorizontally) {
        CommonTopBar(title = "手机号")
        Spacer(modifier = Modifier.padding(top = 82.dp))
        ResImage(resId = R.drawable.bg_phone)
        Spacer(modifier = Modifier.padding(top = 22.dp))
        // Empty text follows the label when the view model or its phone is null.
        Text(text = "你的手机号：${viewModel?.selfMember?.collectAsState()?.value?.phone ?: ""}")
        Spacer(modifier = Modifier.padding(top = 82.dp))
        CommonButton(
            onClick = {
                viewModel?.toggleBindPhoneFlag()
            },
            text = "更换手机号",
            fontSize = 17.sp,
            modifier = Modifier
                .padding(horizontal = 48.dp)
                .height(42.dp)
                .fillMaxWidth(),
            backgroundColor = mainColor,
        )
    }
    BindPhonePage(
        false,
        true,
        close = {
            viewModel?.finish()
        }
    )
}
