/*
 * Defines a single shared tab-page object: the private constructor makes INSTANCE the only
 * instance, and TabPageKt places it second in its page array.
 */
package com.meltavex.nas.client.ui.media;

import androidx.compose.runtime.internal.StabilityInferred;

import com.snowskunk.nas.client.R;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
public final class MediaTabAlbum extends MediaTabPage {
    public static final int $stable = 0;
    @NotNull
    public static final MediaTabAlbum INSTANCE = new MediaTabAlbum();

    private MediaTabAlbum() {
        // Passes the label text and album icon to MediaTabPage.
        super("相册", R.drawable.ic_album);
    }
}
