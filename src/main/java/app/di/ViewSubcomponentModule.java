/*
 * Registers ViewSubcomponent as a child of ActivitySubcomponent, which installs it.
 */
package app.di;

import dagger.Module;
import dagger.hilt.migration.DisableInstallInCheck;

@Module(subcomponents = ViewSubcomponent.class)
@DisableInstallInCheck
public interface ViewSubcomponentModule {}
