/*
 * Draws the member screen's top bar: a back button that pops the navigation stack, a centered
 * title and, for admins, an add button. Dialog instances are looked up from the hosting activity
 * and passed with the context to the view model's addMember. Because selfMember is collected as
 * state, the add button appears or disappears when the admin flag changes.
 */
package com.meltavex.nas.client.ui.member

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.widget.CommonBackButton
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.snowskunk.nas.client.R
import com.meltavex.nas.client.ui.dialog.InputBottomDialog
import com.meltavex.nas.client.viewmodel.MemberViewModel
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage

@Composable
fun TopBar() {
    // When no nav controller is found this is null, and the back button then does nothing.
    val nav = getNavController()
    val context = LocalContext.current
    // Null when there is no nav controller or the screen the view model was recorded for is destroyed
    val viewModel = getViewModel<MemberViewModel>()
    // If the context is not an Activity, both dialog lookups below yield null.
    val activity = context as? Activity
    // Takes the first registered LoadingDialog, or null when none is registered.
    val loadingDialog = activity?.getDialogs()?.allDialogs?.filterIsInstance<LoadingDialog>()?.firstOrNull()
    val inputDialog = activity?.getDialogs()?.allDialogs?.filterIsInstance<InputBottomDialog>()?.firstOrNull()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(TOP_BAR_HEIGHT)
    ) {
        CommonBackButton(
            modifier = Modifier.align(Alignment.CenterStart)
        ) {
            nav?.popBackStack()
        }
        Text(
            "成员",
            modifier = Modifier.align(Alignment.Center),
            color = mainTextColor, fontSize = 16.sp, fontWeight = FontWeight.W900
        )
        // Comparing with true treats a missing view model, missing flow or null member as not
        // admin, which hides the button.
        if (viewModel?.selfMember?.collectAsState()?.value?.isAdmin == true) {
            ResImage(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .aspectRatio(1f, true)
                    .click {
                        // Passes the dialogs found at composition time, and either may be null.
                        viewModel?.addMember(context, inputDialog, loadingDialog)
                    }
                    .padding(15.dp),
                resId = R.drawable.ic_add,
                tint = mainColor
            )
        }
    }
}
