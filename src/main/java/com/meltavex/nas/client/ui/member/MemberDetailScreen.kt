/*
 * Shows one member's details with editable rows. It first obtains a MemberViewModel that is shared
 * through the route recorded in BaseViewModel.record. It then finds the loading, input and bottom
 * input dialogs already registered on the activity. The displayed user comes from the view model's
 * currentMember flow, or from previewUser when there is none. Edits are handed to view model
 * methods together with the dialogs that were found.
 */
package com.meltavex.nas.client.ui.member

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.dialog.InputDialog
import com.meltavex.app_ui_base.theme.SecondTextColor
import com.meltavex.app_ui_base.ui.widget.CommonTopBar
import com.meltavex.app_ui_base.ui.widget.item.CommonItem
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.app_ui_base.widget.CommonPreView
import com.meltavex.nas.client.ui.dialog.InputBottomDialog
import com.meltavex.nas.client.ui.widget.Avatar
import com.meltavex.nas.client.viewmodel.MemberViewModel
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.protocol.model.StoreUser

/**
 * 用户详情页
 * @param previewUser 用户信息
 * @param pageType 0：其他用户详情页  1：个人中心页
 */
@Composable
fun MemberDetailScreen(previewUser: StoreUser? = null, pageType: Int? = null) {
    val navController = getNavController()
    //按当前路由记录并复用 ViewModel
    val viewModel: MemberViewModel? = getNavController()?.let { nav ->
        val vmName = MemberViewModel::class.java.name
        // The record is keyed by the view model's class name, and its screen route identifies the
        // back-stack entry that owns the shared instance.
        val info = BaseViewModel.record[vmName]
        // Without a current route there is nothing to scope the view model to, so it stays null.
        val route = nav.currentBackStackEntry?.destination?.route ?: return@let null
        val backStackEntry = info?.let {
            try {
                // getBackStackEntry throws when the recorded route is no longer on the stack; the
                // catch turns that into null so a new instance is created.
                nav.getBackStackEntry(it.screen)
            } catch (e: Exception) {
                null
            }
        }
        when {
            // Creates a model scoped to the current entry and records this route so later lookups
            // reuse it; runCatching yields null instead of failing.
            backStackEntry == null -> runCatching { hiltViewModel<MemberViewModel>() }.getOrNull()?.also {
                BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
            }
            // A destroyed owner yields no view model, so every row below acts as read-only and
            // non-self.
            backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED -> null
            else -> runCatching { hiltViewModel<MemberViewModel>(backStackEntry) }.getOrNull()
        }
    }
    val context = LocalContext.current
    val act = context as? Activity

    //加载框
    val loadingDialog = act?.getDialogs()?.allDialogs?.firstOrNull {
        it is LoadingDialog
    } as? LoadingDialog
    //输入框
    val inputDialog = act?.getDialogs()?.allDialogs?.firstOrNull {
        it is InputDialog
    } as? InputDialog

    //编辑弹窗
    val inputBottomDialog = act?.getDialogs()?.allDialogs?.firstOrNull {
        it is InputBottomDialog
    } as? InputBottomDialog

    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Collecting as state recomposes the page whenever currentMember emits.
        val currentMember = viewModel?.currentMember?.collectAsState()
        //需要显示的用户信息
        val showUser = currentMember?.value ?: previewUser
        // Page type 1 gets a fixed title; otherwise the name is used, then the account, then an
        // empty string, so a user with no name and account "abc" shows "abc".
        val titleText = when (pageType) {
            1 -> "我的信息"
            else -> showUser?.name ?: showUser?.account ?: ""
        }
        CommonTopBar(titleText)
        Spacer(modifier = Modifier.height(6.5.dp))

        //头像
        CommonItem(title = "头像", isShowArrow = viewModel?.isSelf() ?: false, onClick = {
            //选择头像图片
            viewModel?.pickImageType(context, navController)
        }) {
            Avatar(
                modifier = if (viewModel?.isSelf() == true) Modifier.size(36.dp) else Modifier.size(
                    36.dp
                ),
                user = if (viewModel?.isSelf() == true) {
                    // isSelf() being true proves viewModel is non-null here, and the user's own
                    // avatar follows the selfMember flow instead of showUser.
                    viewModel.selfMember.collectAsState().value
                } else {
                    showUser
                },
                fontSize = 18f
            )
        }
        //姓名，自己可编辑
        CommonItem(
            title = "姓名",
            isShowArrow = viewModel?.isSelf() ?: false,
            onClick = {
                viewModel?.updateName(act, inputDialog, loadingDialog)
            }) {
            Text(
                text = showUser?.name ?: "",
                color = SecondTextColor,
                fontSize = 12.sp
            )
        }

        // Account and reset rows appear only for type 0, so a null pageType hides them.
        if (pageType == 0) {
            //账号，不可编辑
            CommonItem(
                title = "账号",
                isShowArrow = false
            ) {
                Text(
                    text = showUser?.account ?: "",
                    color = SecondTextColor,
                    fontSize = 12.sp
                )
            }

            //重置密码，管理员账号可操作
            if ((viewModel?.isAdmin() == true) && (viewModel.isSelf() == false)) {
                // Shown only when an admin views someone else; the condition also smart-casts
                // viewModel to non-null.
                CommonItem(
                    title = "重置密码",
                    onClick = {
                        //重置密码
                        viewModel.resetPwd(act, inputBottomDialog, loadingDialog)
                    },
                )
            }
        }
    }

}

@Preview
@Composable
fun PreviewMemberDetailScreen() {
    CommonPreView(true) {
        // With both parameters left null, the title and rows depend only on whatever the view
        // model supplies.
        MemberDetailScreen()
    }
}
