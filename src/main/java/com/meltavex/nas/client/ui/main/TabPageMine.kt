/*
 * Renders the "Mine" tab: a profile card for the current member above a column of cards that each
 * navigate to another screen. TabPageMine first resolves a MemberViewModel. It uses the back stack
 * entry saved in BaseViewModel.record if one exists. Otherwise it uses the local
 * ViewModelStoreOwner and then records the current route for later lookups. The view model's
 * selfMember state feeds PersonInfoCard. If no view model resolves, the page still draws, with a
 * null user.
 */
package com.meltavex.nas.client.ui.main

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.google.accompanist.insets.statusBarsPadding
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.ui.widget.Avatar
import com.meltavex.nas.client.viewmodel.MemberViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.protocol.model.StoreUser
import kotlinx.coroutines.CoroutineScope

/**
 * A 56dp white rounded row holding an icon, a bold title and a trailing arrow; the suspend onClick
 * is handed to click, which runs it in a CoroutineScope.
 */
@Composable
private fun OtherCard(
    title: String,
    @DrawableRes
    icon: Int,
    tintColor: Color? = null,
    onClick: suspend CoroutineScope.() -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56f.dp)
            .bgClickable(Color.White, RoundedCornerShape(9f.dp))
            .click(onClick = onClick)
            .padding(horizontal = 16f.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a fixed 20dp height and FillHeight, the icon scales to that height and its width
        // follows the drawable's aspect ratio.
        ResImage(
            Modifier.height(20f.dp),
            icon,
            ContentScale.FillHeight,
            tintColor
        )
        Text(
            text = title,
            modifier = Modifier.padding(start = 11f.dp),
            color = mainTextColor,
            fontSize = 13f.sp,
            fontWeight = FontWeight.Bold
        )
        // The weighted spacer takes all leftover width, which pushes the arrow to the right edge.
        Spacer(Modifier.weight(1f))
        ResImage(
            Modifier
                .padding(start = 14f.dp)
                .size(width = 5f.dp, height = 8f.dp),
            R.drawable.ic_arrow_forward, tint = mainColor
        )
    }
}

/**
 * Like OtherCard but 94dp tall, with an avatar and one or two lines of text; user may be null
 * before the member state is available.
 */
@Composable
private fun PersonInfoCard(user: StoreUser?, onClick: suspend CoroutineScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(94f.dp)
            .bgClickable(Color.White, RoundedCornerShape(9f.dp))
            .click(onClick = onClick)
            .padding(horizontal = 16f.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(Modifier.size(64f.dp), user)
        Column(
            modifier = Modifier.padding(start = 13f.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // The title falls back to the account only when name is null; for example, name null
            // and account "abc" shows "abc", and both null shows an empty string.
            Text(
                text = user?.name ?: user?.account.orEmpty(),
                color = mainTextColor,
                fontSize = 16f.sp,
                fontWeight = FontWeight.Bold
            )
            // The account line appears only when a non-empty name is the title, so the account is
            // not printed twice after the fallback above.
            if (user?.name.isNullOrEmpty().not()) {
                Text(
                    text = user?.account.orEmpty(),
                    modifier = Modifier.padding(top = 5f.dp),
                    color = secondTextColor,
                    fontSize = 13f.sp
                )
            }
        }
        Spacer(Modifier.weight(1f))
        ResImage(
            Modifier
                .padding(start = 14f.dp)
                .size(width = 5f.dp, height = 8f.dp),
            R.drawable.ic_arrow_forward, tint = mainColor
        )
    }
}

@Composable
fun TabPageMine() {
    // The class name is the key under which BaseViewModel.record stores where this view model was
    // created.
    val tag = MemberViewModel::class.java.name
    val navController = getNavController()
    val record = BaseViewModel.record[tag]
    // The lookup runs only when the current destination has a route; otherwise memberVM stays
    // null.
    val memberVM = navController?.currentBackStackEntry?.destination?.route?.let { route ->
        val graphEntry = try {
            // getBackStackEntry throws when no entry for the recorded screen is on the stack, and
            // the catch turns that into null so the fallback branch runs.
            record?.let { navController.getBackStackEntry(it.screen) }
        } catch (e: Exception) {
            null
        }
        if (graphEntry != null) {
            // A recorded but already destroyed entry yields no view model
            if (graphEntry.maxLifecycle == Lifecycle.State.DESTROYED) {
                null
            } else {
                // A failure to create the view model from the entry yields null instead of
                // crashing the composition.
                kotlin.runCatching {
                    hiltViewModel<MemberViewModel>(graphEntry)
                }.getOrNull()
            }
        } else {
            kotlin.runCatching {
                // A missing owner makes checkNotNull throw IllegalStateException; runCatching
                // turns it into null.
                val viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
                    "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
                }
                hiltViewModel<MemberViewModel>(viewModelStoreOwner)
            }.getOrNull()?.also {
                // Saving the route together with the instance's hash code lets a later composition
                // find this back stack entry through the record.
                BaseViewModel.record[tag] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
            }
        }
    }

    Column(
        modifier = Modifier
            .statusBarsPadding()
            .fillMaxSize()
            .padding(horizontal = 13f.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(TOP_BAR_HEIGHT))
        // If memberVM is null, the chain yields null and let still runs, so every card renders;
        // collectAsState recomposes this block whenever selfMember emits.
        memberVM?.selfMember?.collectAsState()?.value.let { user ->
            PersonInfoCard(user, { memberVM?.openMember(navController, user, 1) })
            // 28dp gaps separate the groups of cards and 7dp gaps separate cards within a group.
            Spacer(Modifier.height(28f.dp))
            OtherCard("成员管理", R.drawable.ic_member, onClick = {
                navController?.navigateTo(ApplicationScreen.PAGE_MEMBER_LIST.info)
            })
            Spacer(Modifier.height(7f.dp))
            OtherCard("相片备份", R.drawable.ic_photo_backup, onClick = {
                navController?.navigateTo(ApplicationScreen.PAGE_SETTING_AUTO_BACKUP.info)
            })
            Spacer(Modifier.height(28f.dp))
            OtherCard("使用帮助", R.drawable.ic_help, onClick = {
                navController?.navigateTo(ApplicationScreen.PAGE_FEED_BACK.info)
            })
            Spacer(Modifier.height(7f.dp))
            OtherCard("官方群聊", R.drawable.ic_official_group, onClick = {
                navController?.navigateTo(ApplicationScreen.PAGE_OFFICIAL_GROUP.info)
            })
            Spacer(Modifier.height(7f.dp))
            // Only this card passes a tint; the others leave tintColor at its null default. As on
            // every card, a null navController makes the click do nothing.
            OtherCard("设置", R.drawable.ic_setting, mainColor, {
                navController?.navigateTo(ApplicationScreen.PAGE_SETTING.info)
            })
        }
    }
}
