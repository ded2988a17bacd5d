/*
 * Lists the main screen's tabs, photo then mine, in one static array that the getter returns
 * itself, not a copy.
 */
package com.meltavex.nas.client.ui.main;

import org.jetbrains.annotations.NotNull;

public final class TabPageKt {
    @NotNull
    private static final MainTabPage[] allPageInMainScreen = new MainTabPage[]{MainTabPhoto.INSTANCE, MainTabMine.INSTANCE};

    @NotNull
    public static final MainTabPage[] getAllPageInMainScreen() {
        return allPageInMainScreen;
    }
}
