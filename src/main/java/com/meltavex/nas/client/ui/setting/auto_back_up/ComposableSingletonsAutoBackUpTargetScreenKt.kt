package com.meltavex.nas.client.ui.setting.auto_back_up

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.telvevel.client.base.domain.model.UserSpace

/**
 * The preview ignores its BoxScope receiver. previewSpaceEnable is true, and previewCurrentSpace
 * equals the second sample name, so both appear together.
 */
object ComposableSingletonsAutoBackUpTargetScreenKt {

    // Preview content with two sample spaces, the shared one selected
    @Suppress("ClassName", "UNCHECKED_CAST")
    internal val `lambda-1` = composableLambdaInstance(919259543, false) @Composable { _: BoxScope ->
        AutoBackUpTargetScreen(
            previewSpace = listOf(UserSpace("个人空间"), UserSpace("共享空间")),
            previewSpaceEnable = true,
            previewCurrentSpace = "共享空间"
        )
    } as Function3<BoxScope, Composer, Int, Unit>
}
