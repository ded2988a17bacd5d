/*
 * Two Compose top bars for media-picking screens. SelectFolderTopBar shows a back button, a fixed
 * centered title and a right-hand button that runs a suspend callback. TopBar reads the model's
 * album, selectedData and spacePopFlag state, so it recomposes when they change. It shows the
 * album name with a rotating arrow that toggles a popup, and a selection-count line. Both bars pop
 * the navigation back stack on back or close, and do nothing there when no controller is found.
 */
package com.meltavex.nas.client.ui.pick_media

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.Blue500
import com.meltavex.app_ui_base.theme.MainTextColor
import com.meltavex.app_ui_base.ui.widget.CommonBackButton
import com.meltavex.app_ui_base.ui.widget.CommonCloseButton
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.nas.client.viewmodel.BasePickViewModel
import com.meltavex.nas.client.viewmodel.IMedia
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.CommonButton
import com.telvevel.base.ui.widget.TextButton
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import kotlinx.coroutines.CoroutineScope

@Composable
fun SelectFolderTopBar(rightButtonText: String, onUploadClick: suspend CoroutineScope.() -> Unit) {
    val navController = getNavController()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(TOP_BAR_HEIGHT)
    ) {
        // The safe call means a null controller makes the back press a no-op instead of a crash.
        CommonBackButton {
            navController?.popBackStack()
        }
        Text(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(start = 5.dp),
            text = "选择存放位置",
            color = MainTextColor,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp
        )

        // Sits at the end edge with a transparent background and takes the bar's full height.
        // onUploadClick is passed straight through as the suspend click handler.
        CommonButton(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(start = 20.dp)
                .height(TOP_BAR_HEIGHT),
            backgroundColor = Color.Transparent,
            textModifier = Modifier.padding(horizontal = 16.dp),
            text = rightButtonText,
            textColor = Blue500,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            onClick = onUploadClick
        )
    }
}

/**
 * The model is nullable. With a null model, no album row and no count line are drawn, but the
 * close and right-hand buttons still work.
 */
@Composable
fun <T :IMedia> TopBar(
    model: BasePickViewModel<T>?,
    rightButtonText: String,
    onClick: suspend CoroutineScope.() -> Unit,
) {
    val navController = getNavController()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(TOP_BAR_HEIGHT)
            .click(ripple = false)
    ) {
        CommonCloseButton {
            navController?.popBackStack()
        }
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // collectAsState subscribes during composition, so each new album or selection value
            // recomposes this column.
            val selectedAlbumData = model?.album?.collectAsState()?.value
            val selectedData = model?.selectedData?.collectAsState()?.value
            // A null model or null list counts as 0, so the count line and the click lock both
            // treat it as no selection.
            val selectedCount = selectedData?.size ?: 0
            val hasSelectedData = selectedCount > 0
            // The album row is drawn only when an album value exists. Inside it, the model is
            // known to be non-null through the safe-call chain.
            if (selectedAlbumData != null) {
                // The click is enabled only while nothing is selected. For example, with 3 items
                // selected, tapping the album name does not toggle the popup.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.click(enabled = !hasSelectedData) { model.togglePopFlag() }
                ) {
                    Text(
                        modifier = Modifier.padding(start = 5.dp),
                        text = selectedAlbumData.name,
                        color = MainTextColor,
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                    // The angle animates toward 180 while spacePopFlag is true and back to 0 when
                    // it is false. This flips the arrow when the popup opens or closes.
                    val arrowBottom = animateFloatAsState(
                        targetValue = if (model.spacePopFlag.collectAsState().value) 180f else 0f
                    ).value
                    ResImage(
                        modifier = Modifier
                            .padding(start = 3.dp)
                            .rotate(arrowBottom)
                            .size(14.dp),
                        resId = R.drawable.ic_small_arrow_down
                    )
                }

            }

            // The count line is shown only for a count of at least 1. For example, 2 selected
            // items puts 2 into the string.
            if (hasSelectedData) {
                Text(
                    text = "已选中 $selectedCount 项",
                    color = MainTextColor,
                    fontSize = 9.sp
                )
            }
        }

        // Always shown at the end edge, whatever the selection state. onClick is forwarded
        // unchanged as the suspend handler.
        TextButton(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .height(TOP_BAR_HEIGHT)
                .padding(horizontal = 15.dp),
            text = rightButtonText,
            onClick = onClick,
            textColor = MainTextColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal
        )
    }
}
