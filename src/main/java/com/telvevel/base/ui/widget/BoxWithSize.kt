/*
 * A Box that passes its own measured pixel size to its content, storing the size from
 * onSizeChanged in remembered state. The first composition sees Size.Zero. The real size arrives
 * after layout and triggers a recomposition, so the content must cope with zero.
 */
package com.telvevel.base.ui.widget

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.toSize

/**
 * Box，内容得到它测得的大小（像素）；测得之前为 0
 */
@Composable
fun BoxWithSize(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable BoxScope.(Size) -> Unit,
) {
    var size by remember { mutableStateOf(Size.Zero) }
    Box(
        modifier = modifier.onSizeChanged { size = it.toSize() },
        contentAlignment = contentAlignment
    ) {
        // Content that reads size recomposes each time the Box's size changes.
        content(size)
    }
}
