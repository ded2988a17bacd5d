/*
 * Shows a top bar for picking photos. It slides in and out by animating its height between zero
 * and TOP_BAR_HEIGHT, following the pick-state flow. Both flows are read as Compose state, so the
 * bar recomposes when pick mode or the picked set changes. The bar has a close button that calls
 * onTogglePickMode, a centred count of picked items, and a right-aligned label that calls
 * onToggleAllPick. A null flow is treated as not being in pick mode, or as having nothing picked.
 */
package com.meltavex.nas.client.ui.widget.photo

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.backgroundColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.widget.CommonCloseButton
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.telvevel.base.ui.widget.click
import com.telvevel.protocol.model.response.RemoteFile
import kotlinx.coroutines.flow.StateFlow

@Composable
fun PickPhotoTopBar(
  pickState: StateFlow<Boolean>?,
  pickFilesState: StateFlow<Set<RemoteFile>>?,
  allSize: Int,
  onTogglePickMode: () -> Unit = {},
  onToggleAllPick: () -> Unit = {},
) {
  val isPickMode = pickState?.collectAsState()?.value ?: false
  // On leaving pick mode the bar shrinks to 0.dp but stays in composition, so its children are
  // still laid out.
  val height by animateDpAsState(if (isPickMode) TOP_BAR_HEIGHT else 0.dp)
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .height(height)
      .background(backgroundColor)
      .clip(RectangleShape)
      .click(ripple = false),
    contentAlignment = Alignment.TopCenter,
  ) {
    // Keeping this box at full height means the buttons and text keep their layout during the
    // animation; TopCenter alignment pins them to the top edge.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(TOP_BAR_HEIGHT)
    ) {
      CommonCloseButton { onTogglePickMode() }
      // Number of picked files, or null when nothing is picked
      val pickedCount = pickFilesState?.collectAsState()?.value?.size?.takeIf { it > 0 }
      Text(
        (pickedCount?.let { "已选中 $it 项" }).orEmpty(),
        modifier = Modifier.align(Alignment.Center),
        color = mainTextColor,
        fontSize = 16.sp,
        fontWeight = FontWeight.W900,
      )

      Box(
        modifier = Modifier
          .align(Alignment.CenterEnd)
          .height(TOP_BAR_HEIGHT)
          .click(ripple = false) { onToggleAllPick() }
          .padding(horizontal = 13.dp),
        contentAlignment = Alignment.Center,
      ) {
        // If allSize is 5, picking 5 shows the deselect-all label and picking 4 shows select-all.
        // With nothing picked, pickedCount is null, which never equals allSize, so select-all
        // shows even when allSize is 0.
        Text(
          if (pickedCount != allSize) {
            "全选"
          } else {
            "取消全选"
          },
          color = mainTextColor,
          fontSize = 16.sp,
        )
      }
    }
  }
}
