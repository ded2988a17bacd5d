/*
 * Exposes one shared float value of 1f through a static getter.
 */
package com.meltavex.nas.client.ui.media;

public final class MediaPageStyleKt {
    private static final float imagePadding = 1f;

    public static final float getImagePadding() {
        return imagePadding;
    }
}
