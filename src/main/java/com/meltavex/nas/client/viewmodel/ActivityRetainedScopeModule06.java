/*
 * Registers an empty Dagger module with Hilt's activity-retained component, adding no bindings.
 */
package com.meltavex.nas.client.viewmodel;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;

@InstallIn({ActivityRetainedComponent.class})
@dagger.Module
public final class ActivityRetainedScopeModule06 {
}
