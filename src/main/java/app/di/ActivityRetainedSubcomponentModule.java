/*
 * Registers ActivityRetainedSubcomponent as a child of any component that installs this module.
 */
package app.di;

import dagger.Module;
import dagger.hilt.migration.DisableInstallInCheck;

@Module(subcomponents = ActivityRetainedSubcomponent.class)
@DisableInstallInCheck
public interface ActivityRetainedSubcomponentModule {}
