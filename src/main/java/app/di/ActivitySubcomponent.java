/*
 * Declares the activity-level subcomponent, a child of ActivityRetainedSubcomponent, whose
 * @ActivityScoped bindings live as long as one activity's component. It implements
 * MainActivityInjector so that component can inject the main activity. Its builder entry points
 * let Hilt create fragment and view components from it.
 */
package app.di;

import androidx.hilt.lifecycle.ViewModelFactoryModules;

import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.internal.GeneratedComponent;

import com.meltavex.nas.client.MainActivityInjector;

/**
 * FragmentSubcomponentModule and ViewSubcomponentModule make fragments and views its children. The
 * remaining modules provide the activity bindings and the default ViewModel factories.
 */
@Subcomponent(
        modules = {

                FragmentSubcomponentModule.class, ViewSubcomponentModule.class, HiltWrapper_ActivityModule.class, HiltWrapper_DefaultViewModelFactories_ActivityModule.class,

                // Hilt ViewModel
                ViewModelFactoryModules.ActivityModule.class

        }
)
@ActivityScoped
public abstract class ActivitySubcomponent implements MainActivityInjector, ActivityComponent , DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint,
        ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
}
