/*
 * Holds Int-keyed heights and a total height, empty by default.
 */
package com.meltavex.nas.client.ui.widget.photo

data class ListSizeInfo(
    val heightMap: Map<Int, Float> = emptyMap(),
    val allItemHeight: Float = 0f
)
