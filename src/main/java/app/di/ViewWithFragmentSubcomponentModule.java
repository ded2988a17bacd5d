package app.di;

import dagger.Module;
import dagger.hilt.migration.DisableInstallInCheck;

// A Module for the ViewWithFragmentSubcomponent.
@Module(subcomponents = ViewWithFragmentSubcomponent.class)
@DisableInstallInCheck
public interface ViewWithFragmentSubcomponentModule {}
