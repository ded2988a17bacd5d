/*
 * Shows a bottom sheet with details of one remote file: a photo or video title, where the file is
 * stored, its capture or upload time, and its dimensions and size. Calling show(file, viewModel)
 * stores the file and a local-copy flag in two Compose states, starts a record lookup, and opens
 * the sheet right away. DialogContent reads both states, so the sheet redraws when the lookup
 * finishes and sets the flag.
 */
package com.meltavex.nas.client.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope

import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.dialog.BaseBottomDialog
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.util.format.formatDataSize
import com.telvevel.base.util.time.formatTime
import com.telvevel.protocol.model.response.RemoteFile

import kotlinx.coroutines.launch

class PicInfoDialog : BaseBottomDialog<Unit>() {

    /**
     * Stays null until show is called. While it is null, the content shows the generic title and
     * "-" placeholders.
     */
    private val remoteFile = mutableStateOf<RemoteFile?>(null)
    /**
     * Has three states: null while the lookup is pending or when no view model was passed, true
     * when a record was found, and false when none was found.
     */
    private val localExist = mutableStateOf<Boolean?>(null)

    @Composable
    override fun BoxScope.DialogContent() {
        // An empty Modifier that each child uses as the start of its own modifier chain.
        val modify = Modifier
        val file = remoteFile.value
        Column(
            modifier = modify
                .fillMaxWidth()
                .height(400.dp)
                .bgClickable(
                    Color(0xFFF9F9F9),
                    RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp)
                )
                .padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An image gets the photo title and any other file the video title. A null file gets
            // the generic title.
            val title = file?.let { if (it.isImage) "照片信息" else "视频信息" } ?: "信息"
            // Drag handle. RoundedCornerShape(100) is a percentage, so the 40x5dp bar is drawn
            // with fully rounded ends.
            Spacer(
                modifier = modify.padding(top = 5.dp)
                    .size(40.dp, 5.dp)
                    .background(Color(0xFFD8D8D8), shape = RoundedCornerShape(100))
                    .padding(bottom = 13.dp))
            Column(
                modifier = modify
                    .padding(top = 13.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 33.dp)
            ) {
                // 标题
                Text(
                    title,
                    modifier = modify
                        .fillMaxWidth()
                        .padding(bottom = 9.dp),
                    color = secondTextColor,
                    fontSize = TextUnit(13f, TextUnitType.Sp),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Start
                )
                Spacer(modifier = Modifier.height(20.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "存储状态：",
                        color = secondTextColor,
                        fontSize = TextUnit(13f, TextUnitType.Sp),
                        modifier = Modifier.width(80.dp)
                    )
                    // 本地
                    Text(
                        "本地",
                        color = mainTextColor,
                        fontSize = TextUnit(13f, TextUnitType.Sp)
                    )
                    // Only a true flag shows the checked icon. Both null (pending) and false show
                    // the not-found icon.
                    ResImage(
                        modifier = Modifier
                            .padding(start = 5.dp, end = 20.dp)
                            .size(23.dp),
                        resId = if (localExist.value  == true) R.drawable.ic_checked else R.drawable.ic_no_exist,
                        tint = mainColor
                    )
                    // 闲云Nas
                    Text(
                        "闲云NAS",
                        color = mainTextColor,
                        fontSize = TextUnit(13f, TextUnitType.Sp),
                        )
                    // The NAS icon does not depend on any state and always shows as checked.
                    ResImage(
                        modifier = Modifier
                            .padding(start = 5.dp, end = 20.dp)
                            .size(23.dp),
                        resId = R.drawable.ic_checked,
                        tint = mainColor
                    )

                }
                Spacer(modifier = Modifier.height(15.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The label follows the same choice as the value below. Capture time is used
                    // when extra.time is present, otherwise upload time.
                    Text(
                        if (file?.extra?.time != null) "拍摄时间：" else "上传时间：",
                        modifier = Modifier.width(80.dp),
                        color = secondTextColor,
                        fontSize = TextUnit(13f, TextUnitType.Sp),
                        )
                    // Capture time comes before upload time. If both are null, or the file is
                    // null, the value is "-".
                    Text((file?.extra?.time ?: file?.uploadTime)?.formatTime(format = "yyyy年MM月dd日 HH:mm") ?: "-", color = mainTextColor, fontSize = TextUnit(13f, TextUnitType.Sp))
                }
                Spacer(modifier = Modifier.height(15.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("尺寸大小", modifier = Modifier.width(80.dp), color = secondTextColor, fontSize = TextUnit(13f, TextUnitType.Sp))
                    Text(buildString {
                        append (
                            file?.extra?.let {
                                // Image dimensions come before video dimensions, and each pair is
                                // used only when both of its values are non-null. For example,
                                // imageWidth 4000 and imageHeight 3000 give "4000 x 3000".
                                // Otherwise the text falls back to "-".
                                if (it.imageWidth != null && it.imageHeight != null) {
                                    "${it.imageWidth} x ${it.imageHeight}"
                                } else if (it.videoWidth != null && it.videoHeight != null) {
                                    "${it.videoWidth} x ${it.videoHeight}"
                                } else null
                            } ?: "-"
                        )
                        // Two spaces separate the dimensions from the formatted byte size that
                        // follows.
                        append("  ")
                        append(file?.size?.formatDataSize())
                    }, color = mainTextColor, fontSize = TextUnit(13f, TextUnitType.Sp))
                }
            }

        }
    }

    /**
     * Call this instead of the bare show(). It fills in the state the content reads before the
     * sheet becomes visible.
     */
    fun show(file: RemoteFile, viewModel: MainViewModel?) {
        this@PicInfoDialog.remoteFile.value = file
        // Resets the flag so a result from a previously shown file does not appear while the new
        // lookup runs.
        this@PicInfoDialog.localExist.value = null
        // With a null view model no lookup starts, and the flag stays null, which shows the
        // not-found icon.
        viewModel?.viewModelScope?.launch {
            // Any non-null record means a local copy exists. return@launch skips the false
            // assignment below.
            viewModel.getFileRecordUseCase(file)?.let {
                localExist.value = true
                return@launch
            }
            localExist.value = false
        }
        // Runs without waiting for the coroutine. The sheet opens with the pending state and
        // updates when the lookup finishes.
        show()
    }

}
