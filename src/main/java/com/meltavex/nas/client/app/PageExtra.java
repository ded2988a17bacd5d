/*
 * Gathers five string key constants in a singleton that cannot be built from outside and holds no
 * mutable state.
 */
package com.meltavex.nas.client.app;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(
    parameters = 0
)
public final class PageExtra {
    public static final int $stable = 0;
    @NotNull
    public static final PageExtra INSTANCE = new PageExtra();
    @NotNull
    public static final String EXTRA_ACTION = "action";
    @NotNull
    public static final String EXTRA_TITLE = "title";
    @NotNull
    public static final String EXTRA_SPACE = "space";
    @NotNull
    public static final String EXTRA_PATH = "path";
    /**
     * The constant is named for a back route, but its value is "back_stack", so match on this
     * constant rather than on a guessed literal.
     */
    @NotNull
    public static final String EXTRA_BACK_ROUTE = "back_stack";

    private PageExtra() {
    }
}
