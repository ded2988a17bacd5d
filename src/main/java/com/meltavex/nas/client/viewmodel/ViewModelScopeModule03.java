/*
 * Registers an empty abstract Dagger module with Hilt's ViewModel component, adding no bindings.
 */
package com.meltavex.nas.client.viewmodel;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ViewModelComponent;

@InstallIn({ViewModelComponent.class})
@dagger.Module
public abstract class ViewModelScopeModule03 {
}
