/*
 * Registers FragmentSubcomponent as a child of the component that installs it.
 */
package app.di;

import dagger.Module;
import dagger.hilt.migration.DisableInstallInCheck;

@Module(subcomponents = FragmentSubcomponent.class)
@DisableInstallInCheck
public interface FragmentSubcomponentModule {}
