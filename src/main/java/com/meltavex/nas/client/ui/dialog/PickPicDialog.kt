/*
 * Shows a bottom sheet that lets the user pick one of four image sources and returns the pick to a
 * suspending caller. show stores the heading in a state flow, then suspends and hands its
 * continuation to showWithContinuation. DialogContent collects that flow for the heading text and
 * draws one clickable row per Item. Clicking a row passes that Item to dismissByResult.
 */
package com.meltavex.nas.client.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

import kotlin.coroutines.suspendCoroutine

/**
 * 选择图片
 */
class PickPicDialog : BaseBottomDialog<PickPicDialog.Item>(false, true, true) {

    /**
     * Holds the heading shown above the rows. show writes it before the dialog appears, and
     * DialogContent reads it as Compose state, so a new value recomposes the heading.
     */
    private val title = MutableStateFlow("")

    /**
     * Each entry pairs a drawable resource id with its row label. Declaration order is the order
     * the rows appear, since DialogContent walks values().
     */
    enum class Item(val icon: Int, val title: String) {
        LOCAL(R.drawable.ic_pick_from_local, "从本地设备上传"),
        PHOTO(R.drawable.ic_pick_from_take_photo, "拍照上传"),
        PERSONAL(R.drawable.ic_pick_from_personal, "从“个人空间”选择"),
        COMMON(R.drawable.ic_pick_from_common_share, "从“共享空间”选择")
    }

    /**
     * Draws one 56dp white rounded row. The top padding comes before the background, so it leaves
     * a 7dp gap between rows. The horizontal padding comes after click, so it insets the content
     * inside the clickable area.
     */
    @Composable
    private fun Item(item: Item, click: suspend CoroutineScope.() -> Unit) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .padding(top = 7.dp)
                .fillMaxWidth()
                .height(56.dp)
                .background(Color.White, RoundedCornerShape(9.dp))
                .click(onClick = click)
                .padding(horizontal = 20.dp)
        ) {
            // The width is fixed at 15dp and FillWidth scales the height to the image's aspect
            // ratio, so the labels start at the same x for every icon.
            ResImage(
                resId = item.icon, modifier = Modifier.width(15.dp), contentScale = ContentScale.FillWidth
            )
            Text(
                text = item.title,
                modifier = Modifier.padding(start = 15.dp),
                color = mainTextColor,
                fontSize = 13.sp
            )
        }
    }

    @Composable
    override fun BoxScope.DialogContent() {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier
                .fillMaxWidth()
                .height(540.dp)
                .bgClickable(Color(0XFFF9F9F9), RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp))
                .padding(horizontal = 12.dp)
        ) {
            // Reading the flow here subscribes this composition to it. The local name shadows the
            // field for the rest of the block.
            val title = title.collectAsState().value
            Spacer(
                modifier = Modifier
                    .padding(top = 5.dp)
                    .size(40.dp, 5.dp)
                    .background(Color(0XFFD8D8D8), RoundedCornerShape(100))
            )
            Text(
                text = title, modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 13.dp, bottom = 9.dp),
                color = secondTextColor,
                fontSize = 13.sp,
                textAlign = TextAlign.Start
            )
            // Builds one row per enum constant. The call below resolves to the private Item
            // composable, not the enum.
            for (item in Item.values()) {
                Item(item) {
                    dismissByResult(item)
                }
            }
        }
    }

    /**
     * Suspends until the continuation given to showWithContinuation is resumed, then returns the
     * Item it is resumed with.
     */
    suspend fun show(title: String): Item = suspendCoroutine {
        this.title.value = title
        showWithContinuation(it)
    }

}
