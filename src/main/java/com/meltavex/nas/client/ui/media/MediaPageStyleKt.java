package com.meltavex.nas.client.ui.media;

import androidx.compose.ui.unit.Dp;

public final class MediaPageStyleKt {
    /**
     * One density-independent pixel of spacing; Dp values are carried as plain floats here.
     */
    private static final float imagePadding = Dp.constructor_impl(1);

    public static final float getImagePadding() {
        return imagePadding;
    }
}
