/*
 * Declares the Hilt entry point through which the activity component injects dependencies into a
 * MainActivity instance.
 */
package com.meltavex.nas.client;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = MainActivity.class
)
@GeneratedEntryPoint
@InstallIn({ActivityComponent.class})
public interface MainActivityInjector {
  void inject(MainActivity mainActivity);
}
