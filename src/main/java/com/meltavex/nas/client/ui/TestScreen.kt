/*
 * A test Compose screen shows a blue 200dp header under the status bar above a scrolling list of
 * 10000 rows. One remembered text state is shared by both parts. Tapping a row writes that row's
 * index into the state and shows a toast with it. Tapping the header sets the text back to "no
 * click".
 */
package com.meltavex.nas.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.google.accompanist.insets.LocalWindowInsets
import com.google.accompanist.insets.rememberInsetsPaddingValues
import com.meltavex.app_ui_base.theme.BackgroundColor
import com.telvevel.base.ui.widget.click
import com.telvevel.base.util.common.toast

@Composable
fun PreviewTest() {
    val context = LocalContext.current
    Column(modifier = Modifier
        .fillMaxSize()
        .background(color = BackgroundColor)
    ) {
        // Remembered so the text survives recomposition; the header reads it and every row writes
        // it.
        var state = remember {
            mutableStateOf("no click")
        }
        Box(modifier = Modifier
            .background(color = Color.Blue)
            // pads the content below the status bar
            .composed {
                // The composed block is needed because reading LocalWindowInsets and calling
                // rememberInsetsPaddingValues are composable calls, which a plain modifier chain
                // cannot make.
                padding(rememberInsetsPaddingValues(insets = LocalWindowInsets.current.statusBars, applyTop = true))
            }
            .fillMaxWidth()
            .height(200.dp)
            .click(ripple = false) { state.value = "no click" }, contentAlignment = Alignment.Center
        ) {
            Text(text = state.value, color = Color.White)
        }
        // weight(1f) gives the list only the column height left after the header, so it scrolls
        // within that space.
        LazyColumn(modifier = Modifier.weight(1f), content = {
            items(10000) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .click {
                            // Tapping row 7 sets the header text to "current click item:7".
                            state.value = "current click item:" + it
                            context.toast("on item click: $it")
                        }, contentAlignment = Alignment.Center
                ) {
                    Text(text = "item$it")
                }
            }
        })
    }
}
