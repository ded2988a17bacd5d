/*
 * Shows a bottom sheet of five album actions and lets a coroutine wait for the user's choice. The
 * enum gives each row its icon and label, and DialogContent lays out a fixed-height sheet with a
 * drag handle and two labelled groups, drawing each entry through the private Item row. Tapping a
 * row passes its enum entry to dismissByResult, while showWithResult opens the dialog with a
 * continuation so the caller can suspend until it is resumed.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.dialog.BaseBottomDialog
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage

import kotlin.coroutines.suspendCoroutine

class AlbumActionDialog : BaseBottomDialog<AlbumActionDialog.Item>() {

    /**
     * Each entry pairs a drawable resource id with its label, and a tapped row hands back the
     * entry itself rather than a position. A new entry shows up only once DialogContent lists it
     * in one of its arrays.
     */
    enum class Item(val icon: Int, val title: String) {
        PERSONAL(R.drawable.ic_pick_from_personal, "从“个人空间”选择"),
        COMMON(R.drawable.ic_pick_from_common_share, "从“共享空间”选择"),
        LOCAL(R.drawable.ic_pick_from_local, "从本地设备上传"),
        RENAME(R.drawable.ic_edit_1, "重命名"),
        DELETE(R.drawable.ic_delete, "删除相册")
    }

    /**
     * Draws one 56dp card row. The click modifier comes after the top padding but before the
     * horizontal padding, so the whole white card responds to taps, while the 7dp gap above it
     * does not.
     */
    @Composable
    private fun Item(item: Item) {
        Row(
            modifier = Modifier
                .padding(top = 7.dp)
                .fillMaxWidth()
                .height(56.dp)
                .background(Color.White, RoundedCornerShape(9.dp))
                .click { dismissByResult(item) }
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            //图标
            ResImage(
                Modifier.height(15.dp),
                item.icon,
                ContentScale.FillHeight
            )
            //标题
            Text(
                item.title,
                modifier = Modifier.padding(start = 15.dp),
                color = mainTextColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }

    @Composable
    override fun BoxScope.DialogContent() {
        // The height is fixed at 540dp whatever the content holds. The first group lists the three
        // photo sources and the second holds rename and delete, so each enum entry is drawn
        // exactly once.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(540.dp)
                .bgClickable(
                    Color(0xFFF9F9F9),
                    RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp)
                )
                .padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            //滑动条
            Spacer(
                Modifier
                    .padding(top = 5.dp)
                    .size(width = 40.dp, height = 5.dp)
                    .background(Color(0xFFD8D8D8), RoundedCornerShape(100))
            )
            //添加照片到相册
            Text(
                "添加照片到相册",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 13.dp, bottom = 9.dp),
                color = secondTextColor,
                fontSize = 13.sp,
                textAlign = TextAlign.Start
            )
            //从个人、共享空间选择及本地上传
            arrayOf(Item.PERSONAL, Item.COMMON, Item.LOCAL).forEach { Item(it) }
            //更多操作
            Text(
                "更多操作",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 22.dp, bottom = 16.dp),
                color = secondTextColor,
                fontSize = 13.sp,
                textAlign = TextAlign.Start
            )
            //重命名、删除
            arrayOf(Item.RENAME, Item.DELETE).forEach { Item(it) }
        }
    }

    /**
     * suspendCoroutine hands the continuation to showWithContinuation and suspends the caller
     * until something resumes it. A second resume of the same continuation throws
     * IllegalStateException.
     */
    suspend fun showWithResult() = suspendCoroutine { showWithContinuation(it) }
}
