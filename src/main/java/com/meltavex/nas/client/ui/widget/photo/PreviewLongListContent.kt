/*
 * Supplies lazy-list content as a function object, so an instance can be passed wherever a
 * LazyListScope builder lambda is expected, and the list calls invoke when it builds its items.
 * Row spacing comes from imagePadding and square size from itemWidth.
 */
package com.meltavex.nas.client.ui.widget.photo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.meltavex.nas.client.ui.media.imagePadding
import kotlin.random.Random

// Fills the preview list with rows of three randomly coloured placeholder squares.
private class PreviewLongListContent(
    private val mockList: List<String>,
    private val itemWidth: Dp,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Adds one lazy item per entry in mockList, so ten strings give ten rows and an empty list
        // adds none.
        scope.items(mockList.size) {
            Row(
                modifier = Modifier
                    .padding(vertical = imagePadding)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Each square takes itemWidth plus imagePadding on both sides, so a row spans
                // three times that width.
                repeat(3) {
                    // The colours are drawn again whenever this item recomposes, so a square's
                    // colour can change between recompositions.
                    Spacer(
                        modifier = Modifier
                            .padding(horizontal = imagePadding)
                            .size(itemWidth)
                            .background(
                                Color(
                                    Random.nextInt(0, 255),
                                    Random.nextInt(0, 255),
                                    Random.nextInt(0, 255)
                                )
                            )
                    )
                }
            }
        }
    }
}
