/*
 * Renders a store's member list as Compose UI backed by a MemberViewModel, with a preview fallback
 * list when no view model can be obtained. MemberList resolves the view model and collects its
 * fetch state and member list, and it picks between a tappable failure message and a LazyColumn.
 * MemberItem draws one member card and passes taps back to the view model's openMember through a
 * suspend callback. The view model is tied to a navigation screen through BaseViewModel.record, so
 * the same instance is shared while that screen stays on the back stack.
 */
package com.meltavex.nas.client.ui.member

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.theme.MainTheme
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.ui.widget.Avatar
import com.meltavex.nas.client.viewmodel.MemberViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.model.StateFailed
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.protocol.model.StoreUser
import kotlinx.coroutines.CoroutineScope

@Composable
fun MemberItem(
    item: StoreUser,
    index: Int,
    onClick: suspend CoroutineScope.(StoreUser) -> Unit,
) {
    // The first row gets a 10dp top gap and the others get 3.5dp, so neighbouring cards sit 7dp
    // apart (3.5 bottom plus 3.5 top). Because click comes before the inner padding, the whole
    // rounded card responds to taps.
    Row(
        modifier = Modifier
            .padding(horizontal = 13.dp)
            .padding(
                start = 0.dp,
                top = if (index == 0) 10.dp else 3.5.dp,
                end = 0.dp,
                bottom = 3.5.dp
            )
            .fillMaxWidth()
            .height(56.dp)
            .background(
                color = Color.White,
                shape = RoundedCornerShape(9.dp),
            )
            .click {
                onClick(item)
            }.padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(modifier = Modifier.size(36.dp), item, 18f)
        // weight(1f) lets the name column take the free width, which pushes the admin label and
        // the arrow to the row's end.
        Column(
            modifier = Modifier
                .padding(horizontal = 12.dp)
                .weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.name ?: "",
                color = mainTextColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = item.account,
                color = secondTextColor,
                fontSize = 12.sp
            )
        }
        // The grey label has text only when item.isAdmin is true; otherwise it is an empty Text.
        Text(
            text = if (item.isAdmin) {
                "管理员"
            } else {
                ""
            }, color = Color(0xFF959595), fontSize = 14.sp
        )
        ResImage(
            modifier = Modifier
                .padding(start = 14.dp)
                .size(
                    width = 5.dp, height = 8.dp
                ), R.drawable.ic_arrow_forward, tint = mainColor
        )
    }
}

@Composable
fun MemberList(modifier: Modifier = Modifier, previewList: List<StoreUser>? = null) {
    // Kept so that each item's tap can hand it to openMember.
    val navController = getNavController()
    // Reuses the view model recorded for the screen it was first created on, if that screen is still alive
    val memberVM: MemberViewModel? = run {
        // With no nav controller or no current route the result is null, and the list then falls
        // back to previewList.
        val controller = getNavController() ?: return@run null
        val vmName = MemberViewModel::class.java.name
        // Records are keyed by the view model's class name and store the screen route plus the
        // instance's hashCode.
        val record = BaseViewModel.record[vmName]
        val route = controller.currentBackStackEntry?.destination?.route ?: return@run null
        if (record != null) {
            // getBackStackEntry throws when the recorded screen is no longer on the back stack.
            // The catch then creates a view model for the current screen and overwrites the record
            // with the current route.
            val backStackEntry = try {
                controller.getBackStackEntry(record.screen)
            } catch (e: Exception) {
                return@run runCatching { hiltViewModel<MemberViewModel>() }.getOrNull()?.also {
                    BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
                }
            }
            // A destroyed recorded screen yields no view model at all, rather than a new one.
            if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) return@run null
            // The recorded screen's entry is the owner, so this screen shares its instance, and
            // the record is left unchanged.
            runCatching { hiltViewModel<MemberViewModel>(backStackEntry) }.getOrNull()
        } else {
            // First use: the view model is scoped to the current entry and recorded under this
            // route.
            runCatching { hiltViewModel<MemberViewModel>() }.getOrNull()?.also {
                BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
            }
        }
    }
    // Without a view model both state and list are null, so the failed branch is never taken.
    val state = memberVM?.fetchMemberState?.collectAsState()?.value
    val list = memberVM?.memberList?.collectAsState()?.value ?: previewList

    // On failure the whole area shows the error message, and tapping it calls fetchMemberList
    // again.
    if (state is StateFailed) {
        Box(
            modifier = modifier.click {
                memberVM?.fetchMemberList()
            },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = state.message,
                color = Color(0xFFA7A7A7), fontSize = 18.sp
            )
        }
    } else {
        LazyColumn(modifier = modifier) {
            // A null list counts as 0, so only the count row is shown.
            val listSize = list?.size ?: 0
            // One extra row at the end shows the member count
            items(listSize + 1) { index ->
                val user = list?.getOrNull(index)
                if (index == listSize) {
                    Text(
                        text = "共${listSize}名成员",
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .padding(top = 20.dp)
                            .fillMaxWidth(),
                        color = Color(0xFFA7A7A7),
                        fontSize = 14.sp,
                    )
                } else {
                    if (user == null) {
                        Spacer(modifier = Modifier)
                    } else {
                        // The index is passed so that only the first card gets the larger top gap.
                        MemberItem(user, index) {
                            memberVM?.openMember(navController, it)
                        }
                    }
                }
            }
        }
    }
}

@Preview
@Composable
fun PreviewMemberList() {
    MainTheme {
        // No previewList is given here, so without a view model the list is empty and only the
        // count row appears.
        MemberList()
    }
}
