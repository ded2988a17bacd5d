/*
 * Shows a fixed 240×300dp white card with a close icon, a title, instruction text and a QR code
 * image that can also be tapped to open a download page in an external app. The dialog keeps no
 * state of its own. Closing goes through the inherited dismiss. A tap on the image builds a view
 * intent and shows a toast if starting it throws.
 */
package com.meltavex.nas.client.ui.dialog

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.dialog.BaseDialog
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.util.common.toast
import kotlinx.coroutines.CoroutineScope

/**
 * Only the content is drawn here; showing and dismissing come from BaseDialog.
 */
class CreateNasDialog : BaseDialog<Unit>() {
    @Composable
    override fun BoxScope.DialogContent() {
        // Read during composition because the image's click lambda runs outside composition, where
        // LocalContext cannot be read.
        val context = LocalContext.current

        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .background(Color.White, RoundedCornerShape(3.dp))
                .size(240.dp, 300.dp)
        ) {
            //Close
            val cancel: suspend CoroutineScope.() -> Unit = remember(this@CreateNasDialog) { { dismiss() } }
            // Click is applied before size and padding, so the tap area is the whole 30dp square.
            // The drawn icon is only 30 − 2×10 = 10dp.
            ResImage(
                resId = R.drawable.ic_close,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .click(ripple = false, onClick = cancel)
                    .size(30.dp)
                    .padding(10.dp),
                tint = secondColor
            )
            // The 30dp top padding places the text below the 30dp close icon in the top-right
            // corner.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 30.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "创建晴空",
                    color = mainTextColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = "找一台闲置手机安装“晴空NAS”App" +
                            "\n连上WiFi，即可作为你的私有云I",
                    color = secondTextColor,
                    fontSize = 12.sp
                )
                Spacer(modifier = Modifier.height(18.dp))
                // FillBounds stretches the image to exactly 136×136dp whatever its own aspect
                // ratio.
                ResImage(
                    resId = R.drawable.qr_code_nas,
                    modifier = Modifier
                        .size(136.dp)
                        .click(ripple = false, onClick = {
                            try {
                                val uri = Uri.parse("http://www.cloudbox.example/download/nas-app")
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                // LocalContext may not be an Activity, and starting an activity
                                // from a non-Activity context needs this flag.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // Throws ActivityNotFoundException when no installed app can view
                                // the URI.
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                // The failure is shown as a toast rather than crashing the click
                                // handler.
                                context.toast("打开失败")
                            }
                        }),
                    contentScale = ContentScale.FillBounds
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "点击或扫码下载",
                    color = mainTextColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
