/*
 * Builds the member list screen as a full-size box padded below the status bar. A column stacks
 * the top bar above the member list, and the member popup is drawn after the column so it overlays
 * it. A preview renders the screen inside MainTheme.
 */
package com.meltavex.nas.client.ui.member

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.tooling.preview.Preview
import com.google.accompanist.insets.statusBarsPadding
import com.meltavex.app_ui_base.theme.MainTheme

@Composable
fun MemberListScreen() {
    Box(
        modifier = Modifier
            .statusBarsPadding()
            .fillMaxSize()
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.fillMaxSize()
        ) {
            TopBar()
            // weight(1f) gives the list all the height TopBar leaves, and clipping keeps its
            // content inside those bounds.
            MemberList(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RectangleShape)
            )
        }
        MemberPop()
    }
}

@Preview
@Composable
fun PreviewScreen() {
    MainTheme {
        MemberListScreen()
    }
}
