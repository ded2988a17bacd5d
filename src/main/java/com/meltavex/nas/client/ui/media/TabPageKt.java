/*
 * Collects the three tab singletons into one fixed array, ordered photo, album, setting, and
 * returns that same array object on every call.
 */
package com.meltavex.nas.client.ui.media;

import org.jetbrains.annotations.NotNull;

public final class TabPageKt {
    @NotNull
    private static final MediaTabPage[] allPageInAlbumScreen = {MediaTabPhoto.INSTANCE, MediaTabAlbum.INSTANCE, MediaTabSetting.INSTANCE};

    @NotNull
    public static final MediaTabPage[] getAllPageInAlbumScreen() {
        return allPageInAlbumScreen;
    }
}
