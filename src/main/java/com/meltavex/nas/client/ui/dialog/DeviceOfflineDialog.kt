package com.meltavex.nas.client.ui.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meltavex.app_ui_base.theme.mainTextColor

/**
 * Button label lambda whose RowScope receiver lets it run only inside a row scope. The 10dp
 * vertical padding adds height around the 12sp text.
 */
val offlineDialogButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "好的",
        modifier = Modifier.padding(vertical = 10.dp),
        color = mainTextColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
