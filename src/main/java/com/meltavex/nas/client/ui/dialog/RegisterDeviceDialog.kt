package com.meltavex.nas.client.ui.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Same layout as offlineDialogButtonContent, differing only in its label and a fixed blue colour
 * instead of the theme's mainTextColor.
 */
val registerDialogButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "去注册",
        modifier = Modifier.padding(vertical = 10.dp),
        color = Color(0xFF2E77ED),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
