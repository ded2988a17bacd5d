/*
 * Declares the Dagger subcomponent that sits between the application component and the activity
 * and ViewModel components. It is scoped to @ActivityRetainedScoped, so bindings with that scope
 * are shared for as long as one retained component lives. Installing ActivitySubcomponentModule
 * and ViewModelSubcomponentModule makes ActivitySubcomponent and ViewModelSubcomponent its
 * children, so their graphs can see everything bound here. The implemented entry points let Hilt's
 * component managers fetch the activity component builder and the retained lifecycle from an
 * instance.
 */
package app.di;

import com.meltavex.nas.client.viewmodel.ActivityRetainedScopeModule01;
import com.meltavex.nas.client.viewmodel.ActivityRetainedScopeModule02;
import com.meltavex.nas.client.viewmodel.ActivityRetainedScopeModule03;
import com.meltavex.nas.client.viewmodel.ActivityRetainedScopeModule04;
import com.meltavex.nas.client.viewmodel.ActivityRetainedScopeModule05;
import com.meltavex.nas.client.viewmodel.ActivityRetainedScopeModule06;
import com.meltavex.nas.client.viewmodel.ActivityRetainedScopeModule07;
import com.meltavex.nas.client.viewmodel.ActivityRetainedScopeModule08;
import com.meltavex.nas.client.viewmodel.ActivityRetainedScopeModule09;
import com.meltavex.nas.client.viewmodel.ActivityRetainedScopeModule10;
import com.meltavex.nas.client.viewmodel.ActivityRetainedScopeModule11;
import com.meltavex.nas.client.viewmodel.ActivityRetainedScopeModule12;
import com.meltavex.nas.client.viewmodel.ActivityRetainedScopeModule13;
import com.meltavex.nas.client.viewmodel.ActivityRetainedScopeModule14;
import com.meltavex.nas.client.viewmodel.ActivityRetainedScopeModule15;

import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.internal.GeneratedComponent;

/**
 * All fifteen ActivityRetainedScopeModule classes are installed, with 01 and 03 listed last.
 * Dagger ignores the order of this list, but a type bound in two of these modules stops the graph
 * from building. HiltWrapper_ActivityRetainedComponentManager_LifecycleModule supplies the
 * retained lifecycle binding.
 */
@Subcomponent(
    modules = {
        // Hilt add components
        ActivitySubcomponentModule.class, ViewModelSubcomponentModule.class, app.hilt.modules.ActivityRetainedModule.class, HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,

        ActivityRetainedScopeModule02.class, ActivityRetainedScopeModule04.class, ActivityRetainedScopeModule05.class, ActivityRetainedScopeModule06.class,
        ActivityRetainedScopeModule07.class, ActivityRetainedScopeModule08.class, ActivityRetainedScopeModule09.class, ActivityRetainedScopeModule10.class,
        ActivityRetainedScopeModule11.class, ActivityRetainedScopeModule12.class, ActivityRetainedScopeModule13.class, ActivityRetainedScopeModule14.class, ActivityRetainedScopeModule15.class,

        ActivityRetainedScopeModule01.class, ActivityRetainedScopeModule03.class
    }
)
@ActivityRetainedScoped
public abstract class ActivityRetainedSubcomponent implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {

}
