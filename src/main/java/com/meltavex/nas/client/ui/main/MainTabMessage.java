package com.meltavex.nas.client.ui.main;

import androidx.compose.runtime.internal.StabilityInferred;

import com.snowskunk.nas.client.R;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(
    parameters = 0
)
public final class MainTabMessage extends MainTabPage {
    public static final int $stable = 0;
    @NotNull
    public static final MainTabMessage INSTANCE = new MainTabMessage();

    private MainTabMessage() {
        // Same shape as Home: one icon, which the unselected icon defaults to.
        super("消息", R.drawable.ic_message, R.drawable.ic_message);
    }
}
