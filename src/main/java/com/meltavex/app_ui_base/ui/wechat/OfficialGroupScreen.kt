/*
 * Loads a QR image from a URL with Coil and shows it above a save button. Two remembered values
 * hold three states: loading (no bitmap, not failed), loaded (bitmap set) and failed (no bitmap,
 * failed). Both values are keyed on imageUrl, so a new URL resets them to loading while the effect
 * restarts for that URL.
 */
package com.meltavex.app_ui_base.ui.wechat

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.ui.widget.CommonTopBar
import com.telvevel.base.ui.widget.CommonButton

/**
 * 官方交流群: 显示群二维码, 可保存到相册
 */
@Composable
fun OfficialGroupScreen(imageUrl: String, onSave: suspend (Bitmap) -> Unit) {
    val context = LocalContext.current
    var bitmap by remember(imageUrl) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(imageUrl) { mutableStateOf(false) }
    LaunchedEffect(imageUrl) {
        // Hardware bitmaps are turned off so the decoded pixels stay readable in the Bitmap handed
        // to onSave.
        val request = ImageRequest.Builder(context).data(imageUrl).allowHardware(false).build()
        val result = context.imageLoader.execute(request)
        // Any result other than a success holding a BitmapDrawable, such as an error, yields null
        // and so marks the load as failed.
        bitmap = ((result as? SuccessResult)?.drawable as? BitmapDrawable)?.bitmap
        failed = bitmap == null
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        CommonTopBar(title = "官方群聊")
        Spacer(Modifier.height(40.dp))
        Text(text = "扫码加入官方交流群", color = mainTextColor, fontSize = 16.sp)
        Spacer(Modifier.height(20.dp))
        Box(Modifier.size(220.dp), contentAlignment = Alignment.Center) {
            // Copied to a local value so the null check can smart-cast the delegated state.
            val image = bitmap
            if (image != null) {
                Image(image.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize())
            } else {
                Text(text = if (failed) "二维码加载失败" else "加载中…", color = secondTextColor, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(30.dp))
        CommonButton(
            modifier = Modifier.size(width = 220.dp, height = 40.dp),
            text = "保存二维码",
            backgroundColor = mainColor,
            shape = RoundedCornerShape(3.dp)
        ) {
            // Tapping before the image has loaded does nothing. onSave is a suspend function, so
            // it runs inside the button's suspending click block.
            bitmap?.let { onSave(it) }
        }
    }
}
