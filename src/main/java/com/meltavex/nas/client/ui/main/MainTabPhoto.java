/*
 * Defines the singleton photo tab titled 照片, passing its selected icon and then its unselected
 * icon to the MainTabPage constructor.
 */
package com.meltavex.nas.client.ui.main;

import androidx.compose.runtime.internal.StabilityInferred;

import com.snowskunk.nas.client.R;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(
    parameters = 0
)
public final class MainTabPhoto extends MainTabPage {
    public static final int $stable = 0;
    @NotNull
    public static final MainTabPhoto INSTANCE = new MainTabPhoto();

    private MainTabPhoto() {
        super("照片", R.drawable.ic_photo_selected, R.drawable.ic_photo_un_selected);
    }
}
