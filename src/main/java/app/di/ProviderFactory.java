/*
 * Wraps a SwitchingProvider for the given binding id in DoubleCheck, so the provider builds its
 * value once and reuses it.
 */
package app.di;

import dagger.internal.DoubleCheck;

import javax.inject.Provider;

public final  class ProviderFactory {
    public static Provider createProvider(DaggerAppComponent daggerAppComponent, int id) {
        return DoubleCheck.provider(new DaggerAppComponent.SwitchingProvider<>(daggerAppComponent, id));
    }
}
