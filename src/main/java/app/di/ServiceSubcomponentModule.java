/*
 * Registers ServiceSubcomponent as a child of the installing component, here AppComponent.
 */
package app.di;

import dagger.Module;
import dagger.hilt.migration.DisableInstallInCheck;

@Module(subcomponents = ServiceSubcomponent.class)
@DisableInstallInCheck
public interface ServiceSubcomponentModule {

}
