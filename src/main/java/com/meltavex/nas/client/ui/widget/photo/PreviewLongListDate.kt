package com.meltavex.nas.client.ui.widget.photo

// Returns the same fixed date for every preview item.
private object PreviewLongListDate : (Int) -> IntArray {
    /**
     * Index is ignored, and every call returns a fresh array.
     */
    override fun invoke(index: Int): IntArray = intArrayOf(2020, 10, 5)
}
