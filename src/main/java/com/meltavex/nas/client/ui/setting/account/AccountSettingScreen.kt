/*
 * Renders the account and security settings screen: a top bar, the account name, a password entry
 * and a phone entry, followed by BindPhonePage. The screen shares one MemberViewModel across
 * screens. It does so through BaseViewModel.record, keyed by the view model's class name, which
 * stores the route of the back stack entry that owns the instance. The phone entry either
 * navigates to the phone page or flips the view model's bind-phone flag. While that flag is set, a
 * back-press callback registered with the activity clears it.
 */
package com.meltavex.nas.client.ui.setting.account

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.ui.widget.CommonTopBar
import com.meltavex.app_ui_base.ui.widget.item.CommonItem
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.ui.setting.bind_phone.BindPhonePage
import com.meltavex.nas.client.viewmodel.MemberViewModel
import com.telvevel.base.util.common.addBackPressCallback
import com.telvevel.base.util.common.removeBackPressCallback

@Composable
fun AccountSettingScreen(){
    val context = LocalContext.current
    val activity = context as? Activity
    val navController = getNavController()
    // Reuse the view model of the recorded back stack entry, otherwise create one in the current owner and record it
    val memberVM = navController?.run {
        val key = MemberViewModel::class.java.name
        val recordInfo = BaseViewModel.record[key]
        val currentRoute = currentBackStackEntry?.destination?.route
        // Without a current route the view model stays null, and every click handler and text
        // below degrades to a no-op or an empty value.
        if (currentRoute == null) {
            null
        } else {
            val retainedBackStackEntry = recordInfo?.run {
                try {
                    // getBackStackEntry throws when the recorded route is no longer on the stack,
                    // and the catch turns that into null, so a fresh view model is created and
                    // recorded below.
                    getBackStackEntry(screen)
                } catch (e: Exception) {
                    null
                }
            }
            // A recorded entry that is already destroyed yields no view model at all, and the
            // record is left unchanged rather than replaced.
            if (retainedBackStackEntry?.maxLifecycle == Lifecycle.State.DESTROYED) {
                null
            } else if (retainedBackStackEntry != null) {
                retainedBackStackEntry.run {
                    runCatching {
                        // Using the retained entry as owner returns the instance scoped to that
                        // entry instead of one scoped to this screen.
                        hiltViewModel<MemberViewModel>(this)
                    }.getOrNull()
                }
            } else {
                runCatching {
                    hiltViewModel<MemberViewModel>(
                        checkNotNull(LocalViewModelStoreOwner.current) {
                            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
                        }
                    )
                }.getOrNull()?.also {
                    // Recording the current route lets later calls, from this or another screen,
                    // locate this entry through getBackStackEntry.
                    BaseViewModel.record[key] = BaseViewModel.Companion.RecordInfo(
                        currentRoute, it.hashCode()
                    )
                }
            }
        }
    }

    // Keyed on memberVM, so a new instance disposes the old callback by its tag and registers a
    // fresh one bound to the new view model.
    DisposableEffect(memberVM) {
        activity?.let {
            // The lambda returns the flag's value and clears it when set. With the flag true it
            // toggles to false and returns true; with the flag false or no view model it returns
            // false.
            addBackPressCallback(
                it, 20, "bind_phone_pop"
            ) {
                (memberVM?.bindPhoneFlag?.value ?: false).also { result ->
                    if (result) memberVM?.toggleBindPhoneFlag(false)
                }
            }
        }
        onDispose {
            activity?.let { removeBackPressCallback(it, "bind_phone_pop") }
        }
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        CommonTopBar(title = "账号与安全")
        Spacer(modifier = Modifier.height(10.dp))
        CommonItem(title = "账号", isShowArrow = false, value = {
            val account = memberVM?.selfMember?.collectAsState(initial = null)?.value?.account
            Text(text = account.orEmpty(), color = Color(0XFF959595), fontSize = 14.sp)
        })
        CommonItem(title = "修改密码", isShowArrow = true, onClick = { memberVM?.modifyPwd(activity) })
        // Collected once here so the click handler and the displayed value read the same member
        // snapshot.
        val user = memberVM?.selfMember?.collectAsState(initial = null)?.value
        // Null or empty phone shows the placeholder text, and clicks are ignored until selfMember
        // emits a non-null member.
        CommonItem(
            title = "手机号", isShowArrow = true,
            onClick = {
                if (user != null) {
                    val phone = user.phone
                    // A missing number opens the binding flow via the flag; an existing number
                    // navigates to the phone settings page instead.
                    if (phone.isNullOrEmpty()) {
                        memberVM?.toggleBindPhoneFlag()
                    } else navController.navigateTo(ApplicationScreen.PAGE_ACCOUNT_SETTING_PHONE.info)
                }
            }, value = {
                Text(
                    text = user?.phone.takeUnless { it.isNullOrEmpty() } ?: "未设置",
                    color = Color(0XFF959595), fontSize = 14.sp
                )
            }
        )
        Spacer(modifier = Modifier.height(7.dp))
    }
    // A null member counts as having no phone, so isBindNewPhone is true until currentMember emits.
    with(memberVM?.currentMember?.collectAsState(initial = null)?.value) {
        // Closing the bind page calls finish on the shared view model.
        BindPhonePage(
            isBindNewPhone = this?.phone.isNullOrEmpty(),
            close = {
                memberVM?.finish()
            }
        )
    }
}
