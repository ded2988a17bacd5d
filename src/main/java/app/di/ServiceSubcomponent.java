/*
 * Declares the service-level subcomponent, a child of AppComponent, with @ServiceScoped bindings
 * and no modules of its own.
 */
package app.di;

import dagger.Subcomponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.internal.GeneratedComponent;

@Subcomponent
@ServiceScoped
public abstract class ServiceSubcomponent implements ServiceComponent, GeneratedComponent {}
