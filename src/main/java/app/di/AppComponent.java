/*
 * Declares the root Dagger component, the singleton graph that BaseApplication builds once per
 * application. The retained-activity and service subcomponents descend from it through the two
 * subcomponent modules installed here. Its implemented entry points let callers read from the
 * graph, including injecting ClientApplication through ApplicationEntryPoint.
 */
package app.di;

import com.meltavex.app_ui_base.di.AppModule;
import com.telvevel.base.app.AppDelegate;
import com.telvevel.base.di.AppComponentModule;
import com.telvevel.client.base.di.HttpClientEntryPoint;
import com.telvevel.client.base.di.SingleRepositoryModule;

import dagger.Component;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Two modules named AppModule, from different libraries, are written with full package names to
 * keep them apart. BaseApplication creates instances of most of these modules and hands them to
 * DaggerAppComponent.
 */
@Component(
        modules = {

                AppComponentModule.class,
                AppModule.class,

                // Libs
                com.meltavex.nas.client.di.AppModule.class,
                com.telvevel.client.base.di.AppModule.class,

                ApplicationContextModule.class,

                ActivityRetainedSubcomponentModule.class, ServiceSubcomponentModule.class,

                // Hilt
                HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,

                SingleRepositoryModule.class

        }
)

public abstract class AppComponent implements ApplicationEntryPoint, AppDelegate.AppModuleEntryPoint, HttpClientEntryPoint,
        FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint,
        SingletonComponent, GeneratedComponent {
}
