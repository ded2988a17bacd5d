/*
 * Returns the given modifier with top padding equal to the status bar inset, using the
 * WindowInsets consumed from the composer. The code takes the form of a three-argument function
 * over the modifier, the composer and the changed flags.
 */
package com.meltavex.nas.client.ui.device

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.ui.Modifier
import com.google.accompanist.insets.b_2
import com.google.accompanist.insets.WindowInsets
import com.google.accompanist.insets.rememberInsetsPaddingValues_s2pLCVw
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

object StatusBarPadding5 : Function3<Modifier, Composer?, Int, Modifier>, Lambda<Modifier>(3) {
    @OptIn(InternalComposeApi::class)
    override fun invoke(modifier: Modifier, composer: Composer?, changed: Int): Modifier {
        val composed = b_2.a(modifier, "\$this\$composed", composer, -1764408943)
        // A null composer makes composer!! throw; the start, end and bottom flags are false, and
        // the four extra paddings are zero.
        val padded = modifier.padding(rememberInsetsPaddingValues_s2pLCVw((composer!!.consume(composed) as WindowInsets).statusBars, false, true, false, false, 0.0f, 0.0f, 0.0f, 0.0f, composer, 384, 506))
        composer.endReplaceableGroup()
        return padded
    }
}
