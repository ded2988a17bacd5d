package com.meltavex.nas.client.ui.media

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.telvevel.base.model.StateIdle
import com.telvevel.client.base.domain.model.UserSpace

/**
 * current is the same instance as the first previewSpaceList entry, so the selected space is always
 * one of the listed ones.
 */
val spaceSelectorPopLambda1: @Composable BoxScope.() -> Unit = {
    val personalSpace = UserSpace("个人空间")
    val fileSpace = UserSpace("共享空间")
    SpaceSelectorPop(
        visible = true,
        current = personalSpace,
        previewSyncState = StateIdle,
        previewSpaceList = listOf(personalSpace, fileSpace)
    )
}
