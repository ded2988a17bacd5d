/*
 * Declares the subcomponent for views attached to a fragment, a child of FragmentSubcomponent,
 * using @ViewScoped and no modules.
 */
package app.di;

import dagger.Subcomponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.internal.GeneratedComponent;

@Subcomponent
@ViewScoped
public abstract class ViewWithFragmentSubcomponent implements ViewWithFragmentComponent, GeneratedComponent {}
