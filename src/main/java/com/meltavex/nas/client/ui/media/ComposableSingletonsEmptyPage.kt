package com.meltavex.nas.client.ui.media

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Height is pinned at 400dp, so the empty page gets a bounded area whatever the parent allows.
 * previewAutoBackUp is false in this variant.
 */
val emptyPageLambda1: @Composable BoxScope.() -> Unit = {
    EmptyPage(
        modifier = Modifier
            .fillMaxWidth()
            .height(400.dp),
        previewAutoBackUp = false
    )
}

/**
 * Same full-width, 400dp slot as emptyPageLambda1. Only previewAutoBackUp differs.
 */
val emptyPageLambda2: @Composable BoxScope.() -> Unit = {
    EmptyPage(
        modifier = Modifier
            .fillMaxWidth()
            .height(400.dp),
        previewAutoBackUp = true
    )
}
