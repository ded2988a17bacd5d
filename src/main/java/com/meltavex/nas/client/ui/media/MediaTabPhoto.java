/*
 * Defines a single shared tab-page object: the private constructor makes INSTANCE the only
 * instance, and TabPageKt places it first in its page array.
 */
package com.meltavex.nas.client.ui.media;

import androidx.compose.runtime.internal.StabilityInferred;

import com.snowskunk.nas.client.R;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
public final class MediaTabPhoto extends MediaTabPage {
    public static final int $stable = 0;
    @NotNull
    public static final MediaTabPhoto INSTANCE = new MediaTabPhoto();

    private MediaTabPhoto() {
        // Passes the label text and photo icon to MediaTabPage.
        super("照片", R.drawable.ic_photo);
    }
}
