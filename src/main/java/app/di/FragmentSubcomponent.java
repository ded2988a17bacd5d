/*
 * Declares the fragment-level subcomponent under ActivitySubcomponent, with @FragmentScoped
 * bindings kept per fragment component. It installs ViewWithFragmentSubcomponentModule so
 * fragment-attached views get a child component, plus the fragment ViewModel factory module.
 */
package app.di;

import androidx.hilt.lifecycle.ViewModelFactoryModules;

import dagger.Subcomponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.internal.GeneratedComponent;

@Subcomponent(
        modules = {
                ViewWithFragmentSubcomponentModule.class,
                ViewModelFactoryModules.FragmentModule.class

        }
)
@FragmentScoped
public abstract class FragmentSubcomponent implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
}
