/*
 * Empty Hilt module installed in the retained-activity component; it adds no bindings.
 */
package app.hilt.modules;

import dagger.Module;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;

@InstallIn(ActivityRetainedComponent.class)
@Module
public final class ActivityRetainedModule {

}
