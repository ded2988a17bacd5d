/*
 * A Compose dialog that asks for an administrator account to be registered on first use, and
 * resumes a suspended caller with an Int. Tapping the close icon in the top-right corner ends it
 * with -1, and the register button ends it with 1. showWithResult hands its continuation to
 * BaseDialog.showWithContinuation. registerDialogButtonContent provides the button's label.
 */
package com.meltavex.nas.client.ui.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.TextButton
import androidx.compose.ui.Alignment
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.dialog.BaseDialog
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import kotlin.coroutines.suspendCoroutine

/**
 * It is a RowScope content lambda, so it can be dropped straight into TextButton's content slot.
 * It uses its own fixed colour rather than a theme colour.
 */
val registerDialogButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "去注册",
        modifier = Modifier.padding(vertical = 10.dp),
        color = Color(0xFF2E77ED),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The two results produced here are 1 for register and -1 for close.
 */
class RegisterDeviceDialog : BaseDialog<Int>() {

    @Composable
    override fun BoxScope.DialogContent() {

        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(240.dp, 260.dp)
                .background(Color.White, RoundedCornerShape(3.dp))
        ) {
            // Unlike DeviceOfflineDialog, this close icon is always drawn. Its click area is the
            // 30dp square, and the drawn icon is 10dp after the padding.
            ResImage(
                resId = R.drawable.ic_close,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .click(onClick = {
                        dismissByResult(-1)
                    })
                    .size(30.dp)
                    .padding(10.dp),
                tint = mainColor
            )

            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 54.dp)
                    .padding(horizontal = 13.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ResImage(
                    resId = R.drawable.ic_device1,
                    modifier = Modifier.size(68.dp, 50.dp)
                )
                Spacer(modifier = Modifier.size(15.dp))
                Text(
                    text = "私有云首次使用\n请为私有云注册管理员账户",
                    color = mainTextColor,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                )
                // The weighted spacer makes the column take the height left in the 260dp box below
                // the 54dp top padding. This pushes the button down to sit 16dp above the bottom
                // edge.
                Spacer(modifier = Modifier.weight(1f))
                TextButton(onClick = {
                    dismissByResult(1)
                }, modifier = Modifier.padding(bottom = 16.dp)) {
                    // The shared label lambda is called here inside TextButton's RowScope content.
                    registerDialogButtonContent()
                }
            }
        }
    }

    /**
     * suspendCoroutine suspends the caller until the continuation passed to showWithContinuation
     * is resumed. The handlers in this file resume it with 1 or -1.
     */
    suspend fun showWithResult(): Int = suspendCoroutine { showWithContinuation(it) }
}
