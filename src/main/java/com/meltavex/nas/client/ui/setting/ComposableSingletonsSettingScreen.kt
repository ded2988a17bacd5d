package com.meltavex.nas.client.ui.setting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.meltavex.app_ui_base.theme.secondTextColor

// Version label shown inside the settings list item.
internal val versionInfoContent: @Composable RowScope.() -> Unit = {
    Text(text = "版本V1.0.4", color = secondTextColor, fontSize = 12.sp)
}
