/*
 * A compact Compose dialog that tells the user a device is offline and resumes a suspended caller
 * with a Boolean. showForResult writes the enableClose flow before handing its continuation to
 * showWithContinuation. DialogContent collects that flow to decide whether the top-right close
 * icon is drawn. The retry button ends the dialog with true, while the close icon calls dismiss()
 * and passes no value of its own. offlineDialogButtonContent is a separate label lambda that this
 * file does not reference.
 */
package com.meltavex.nas.client.ui.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meltavex.app_ui_base.theme.mainTextColor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.telvevel.base.ui.dialog.BaseDialog
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.snowskunk.nas.client.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.suspendCoroutine

/**
 * It is typed as a RowScope content lambda so it can fill a button's content slot. It draws a
 * fixed bold 12sp label with 10dp vertical padding.
 */
val offlineDialogButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "好的",
        modifier = Modifier.padding(vertical = 10.dp),
        color = mainTextColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

class DeviceOfflineDialog : BaseDialog<Boolean>(){
    /**
     * A StateFlow is used so that a value written by showForResult reaches the composed content
     * and triggers recomposition. It starts as true and is overwritten on every showForResult
     * call.
     */
    private val enableClose = MutableStateFlow(true)

    @Composable
    override fun BoxScope.DialogContent() {
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(240.dp, 260.dp)
                .background(Color.White, RoundedCornerShape(3.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Collecting the flow here means the close icon appears or disappears whenever
            // enableClose changes while the dialog is showing.
            val closeEnabled by enableClose.collectAsState()
            if (closeEnabled) {
                // The click is applied before size and padding, so the touch target is the full
                // 30dp square. The drawn icon is 30 minus 2×10, which is 10dp. The ripple is
                // turned off.
                ResImage(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .click(ripple = false) { dismiss() }
                        .size(30.dp)
                        .padding(10.dp),
                    resId = R.drawable.ic_close,
                    tint = mainColor,
                )
            }
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 54.dp)
                    .padding(horizontal = 13.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ResImage(
                    modifier = Modifier.size(68.dp, 50.dp),
                    resId = R.drawable.ic_device_offline,
                )
                Spacer(modifier = Modifier.size(15.dp))
                Text(
                    text = "设备已离线，请检查：",
                    color = mainTextColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.size(9.dp))
                Text(
                    text = "①设备是否已打开“闲云NAS”App\n②设备是否已联网或与该设备接入相同WiFi",
                    color = secondTextColor,
                    fontSize = 12.sp,
                    textAlign= TextAlign.Center
                )
                Spacer(modifier = Modifier.size(13.dp))
                // This is the only path in this file that supplies a result, and it is always
                // true.
                TextButton(onClick = { dismissByResult(true) }) {
                    Text(text = "重试连接")
                }
            }
        }
    }

    /**
     * The flag is set inside the suspendCoroutine block, before showWithContinuation, so the first
     * composition already sees it. The caller stays suspended until the continuation is resumed.
     */
    suspend fun showForResult(enableClose: Boolean = true): Boolean {
        return suspendCoroutine { continuation ->
            this.enableClose.value = enableClose
            showWithContinuation(continuation)
        }
    }
}
