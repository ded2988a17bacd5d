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
        // Passes one icon and 0 where Mine and Photo pass a second, unselected drawable.
        super("首页", R.drawable.ic_cloud, 0, 4, null);
    }
}
