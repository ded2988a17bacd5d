/*
 * Holds the display names for the personal space and the shared space as Chinese string constants
 * in a stateless singleton.
 */
package com.meltavex.nas.client.app;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(
    parameters = 0
)
public final class UserSpaceName {
    public static final int $stable = 0;
    @NotNull
    public static final UserSpaceName INSTANCE = new UserSpaceName();
    @NotNull
    public static final String PERSON_SPACE = "个人空间";
    @NotNull
    public static final String SHARE_SPACE = "共享空间";

    private UserSpaceName() {
    }
}
