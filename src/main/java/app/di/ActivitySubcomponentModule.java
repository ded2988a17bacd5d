/*
 * Registers ActivitySubcomponent as a child of any component that installs this module.
 */
package app.di;

import dagger.Module;
import dagger.hilt.migration.DisableInstallInCheck;

@Module(subcomponents = ActivitySubcomponent.class)
@DisableInstallInCheck
public interface ActivitySubcomponentModule {}
