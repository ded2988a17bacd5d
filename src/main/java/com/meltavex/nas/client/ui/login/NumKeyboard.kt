/*
 * Draws a phone-style numeric keypad and turns its taps into edits of a string held by the caller.
 * The current text comes in, and every change goes out through onValueChange, so the caller owns
 * the state and must pass the new value back in. A fixed 4x3 table drives the layout: each cell
 * becomes an empty gap, a delete key or a digit key. Both key kinds route through one shared edit
 * lambda.
 */
package com.meltavex.nas.client.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage

@Composable
fun NumKeyBoard(
    text: String,
    onValueChange: (String) -> Unit
) {
    // key -> [number, abc]
    val map = arrayOf(
        arrayOf(Pair("1", ""), Pair("2", "ABC"), Pair("3", "DEF")),
        arrayOf(Pair("4", "GHI"), Pair("5", "JKL"), Pair("6", "MNO")),
        arrayOf(Pair("7", "PQRS"), Pair("8", "TUV"), Pair("9", "WXYZ")),
        arrayOf(null, Pair("0", null), Pair("DEL", null))
    )

    val scope = rememberCoroutineScope()

    // a negative key removes the last character, any other key is appended
    val onSmsAppend = remember(text, onValueChange) {
        { key: Int ->
            val newText = when {
                // Taking the substring up to lastIndex drops only the final character, so "127"
                // becomes "12"; on empty text a delete falls through to null.
                key < 0 && text.isNotEmpty() -> text.substring(0, text.lastIndex)
                // Adding an Int to a String appends its decimal form, so key 7 on "12" gives
                // "127".
                key >= 0 -> text + key
                else -> null
            }
            // onValueChange is called only when the text really changes, so a delete on empty text
            // emits nothing.
            if (newText != null) onValueChange(newText)
        }
    }

    // The grey outer column frames the rows, and each key adds its own 3dp horizontal padding to
    // form the gaps between keys.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .bgClickable(color = Color(0xFFD5D8DD)) .padding(top = 3.dp).padding(horizontal = 3.dp, vertical = 3.dp)
    ) {
        // The loop bounds of 4 rows and 3 columns must match the table's shape, or indexing
        // map[i][j] goes out of range.
        for (i in 0 until 4) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(
                    vertical = 3.dp,
                ),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                for (j in 0 until 3) {
                    // A null cell leaves both number and abc null, which selects the Spacer branch
                    // below.
                    val item = map[i][j]
                    val number = item?.first
                    val abc = item?.second
                    when (number) {
                        // The gap uses the same weight, ratio and padding as a real key, so each
                        // cell is a third of the row wide and its width divided by 2.54 tall.
                        null -> Spacer(modifier = Modifier.weight(1f).aspectRatio(2.54f).padding(horizontal = 3.dp))
                        "DEL" -> Box(
                            modifier = Modifier
                                .weight(1f).aspectRatio(2.54f).padding(horizontal = 3.dp)
                                .click(ripple = false, onClick = { onSmsAppend(-1) }),
                            contentAlignment = Alignment.Center
                        ) {
                            ResImage(
                                modifier = Modifier.size(24.dp, 18.dp),
                                resId = R.drawable.ic_keyboard_delete
                            )
                        }
                        else -> Column(
                            modifier = Modifier
                                .weight(1f).aspectRatio(2.54f).padding(horizontal = 3.dp)
                                .bgClickable(color = Color.White, shape = RoundedCornerShape(5.dp))
                                .click(ripple = false, onClick = { onSmsAppend(number.toIntOrNull() ?: -1) }),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            if (number.isNotEmpty()) {
                                Text(
                                    text = number,
                                    fontSize = 25.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // Key 0 has a null letter line, so it shows its digit alone and no
                                // second row.
                                if (abc != null) {
                                    if (abc.isNotEmpty()) {
                                        Text(
                                            modifier = Modifier.height(12.dp),
                                            text = abc,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    } else {
                                        // Key 1 has empty letters, so this 12dp gap stands in for
                                        // the letter line and keeps its digit level with keys 2 to
                                        // 9.
                                        Spacer(modifier = Modifier.height(12.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
