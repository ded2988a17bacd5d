/*
 * Defines the singleton "mine" tab titled 我的, which, unlike the home and message tabs, passes
 * distinct selected and unselected icons to MainTabPage.
 */
package com.meltavex.nas.client.ui.main;

import androidx.compose.runtime.internal.StabilityInferred;

import com.snowskunk.nas.client.R;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(
    parameters = 0
)
public final class MainTabMine extends MainTabPage {
    public static final int $stable = 0;
    @NotNull
    public static final MainTabMine INSTANCE = new MainTabMine();

    private MainTabMine() {
        super("我的", R.drawable.ic_mine_selected, R.drawable.ic_mine_un_selected);
    }
}
