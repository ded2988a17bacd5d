/*
 * Defines a single shared tab-page object: the private constructor makes INSTANCE the only
 * instance, and TabPageKt places it last in its page array.
 */
package com.meltavex.nas.client.ui.media;

import androidx.compose.runtime.internal.StabilityInferred;

import com.snowskunk.nas.client.R;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
public final class MediaTabSetting extends MediaTabPage {
    public static final int $stable = 0;
    @NotNull
    public static final MediaTabSetting INSTANCE = new MediaTabSetting();

    private MediaTabSetting() {
        // Passes the label text and setting icon to MediaTabPage.
        super("设置", R.drawable.ic_setting);
    }
}
