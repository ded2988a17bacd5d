/*
 * Draws the header row for one group of media items, with height and indent chosen by whether the
 * group is a year, month or day. When float handling is on and this row's index equals the list's
 * first visible index, only an empty box of the same height is drawn. For groups that are neither
 * year nor month, while pick mode is on, a checkbox is shown, and tapping the row or the checkbox
 * toggles every file in the group.
 */
package com.meltavex.nas.client.ui.widget.photo.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.meltavex.nas.client.ui.widget.CheckBox
import com.telvevel.base.ui.widget.click
import com.telvevel.protocol.model.response.GroupType
import com.telvevel.protocol.model.response.RemoteFile
import com.telvevel.protocol.model.response.RenderForMediaData
import kotlinx.coroutines.flow.StateFlow

@Composable
fun InternalMediaGroupTitle(
    backgroundColor: Color = Color.Transparent,
    type: GroupType?,
    item: RenderForMediaData,
    rowIndex: Int = -1,
    handleFloatTitle: Boolean = false,
    lazyListState: LazyListState? = null,
    pickState: StateFlow<Boolean>?,
    pickFilesState: StateFlow<Set<RemoteFile>>?,
    onTogglePickFile: (List<RemoteFile>, Boolean) -> Unit = { _, _ -> },
) {
    val isYear = type == GroupType.YEAR
    val isMonth = type == GroupType.MONTH
    val isDay = type == GroupType.DAY

    val titleHeight = if (isMonth) 50.dp else 30.dp
    val titlePaddingStart = if (isDay) 15.dp else 35.dp

    // Alpha 0 hides the title. With float handling, only the row whose index equals the first
    // visible index gets 0 (first visible 4, rowIndex 4 → 0f) and the others get 1. Without float
    // handling it is 0.98.
    val alpha = if (handleFloatTitle && lazyListState != null) {
        val floatTitleIndex = remember { mutableStateOf(0) }
        // Restarts on each change of the first visible index and copies it into remembered state,
        // which recomputes the alpha.
        LaunchedEffect(lazyListState.firstVisibleItemIndex) {
            floatTitleIndex.value = lazyListState.firstVisibleItemIndex
        }
        if (rowIndex == floatTitleIndex.value) 0f else 1f
    } else {
        0.98f
    }

    // The empty box keeps the same height, so the item's size does not change while hidden.
    if (alpha == 0f) {
        Box(
            modifier = Modifier.height(titleHeight)
        )
        return
    }

    val pickMode = !isYear && !isMonth && (pickState?.collectAsState()?.value == true)
    // The group counts as checked when the picked files with the same day, month and year number
    // item.data.count, e.g. count 5 with all 5 picked. A null state gives false.
    val checked =
        pickMode && (pickFilesState?.collectAsState()?.value?.filter { it.day == item.data.day && it.month == item.data.month && it.year == item.data.year }?.size == item.data.count)

    Row(
        Modifier
            .background(backgroundColor)
            .click(pickMode) {
                // Passes the opposite of checked, so a partly picked group is fully picked on tap.
                onTogglePickFile(item.data.list, !checked)
            }
            .fillMaxWidth()
            .height(titleHeight)
            .alpha(alpha),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.width(15.dp))
        if (pickMode) {
            CheckBox(
                Modifier
                    .padding(end = 9.dp)
                    .click(ripple = false) { onTogglePickFile(item.data.list, !checked) }
                    .size(30.dp),
                isCheck = checked
            )
        }

        // Month titles get an extra 20dp indent before the text.
        if (isMonth) {
            Spacer(Modifier.width(20.dp))
        }

        item.displayTitle?.let { Text(it) }
    }
}
