/*
 * Registers ViewModelSubcomponent as a child of the installing component.
 */
package app.di;

import dagger.Module;
import dagger.hilt.migration.DisableInstallInCheck;

@Module(subcomponents = ViewModelSubcomponent.class)
@DisableInstallInCheck
public interface ViewModelSubcomponentModule {

}
