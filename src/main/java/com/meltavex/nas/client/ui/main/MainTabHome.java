package com.meltavex.nas.client.ui.main;

import androidx.compose.runtime.internal.StabilityInferred;

import com.snowskunk.nas.client.R;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(
    parameters = 0
)
public final class MainTabHome extends MainTabPage {
    public static final int $stable = 0;
    @NotNull
    public static final MainTabHome INSTANCE = new MainTabHome();

    private MainTabHome() {
        // One icon only: the unselected icon defaults to the selected one.
        super("首页", R.drawable.ic_cloud, R.drawable.ic_cloud);
    }
}
