/*
 * Hilt module for the ViewModel component that declares no bindings.
 */
package app.hilt.modules;

import dagger.Module;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ViewModelComponent;

@InstallIn(ViewModelComponent.class)
@Module
public abstract class ViewModelModule {

}
