/*
 * Declares the view-level subcomponent under ActivitySubcomponent, with @ViewScoped bindings and
 * no modules.
 */
package app.di;

import dagger.Subcomponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.internal.GeneratedComponent;

@Subcomponent
@ViewScoped
public abstract class ViewSubcomponent implements ViewComponent, GeneratedComponent {}
