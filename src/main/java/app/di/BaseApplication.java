/*
 * Owns the application's root Dagger component and uses it to inject the running ClientApplication
 * during onCreate. The component manager holds a supplier that builds DaggerAppComponent from
 * fresh module instances. Hilt's ApplicationComponentManager runs that supplier on the first
 * generatedComponent call and hands back the same component afterward.
 */
package app.di;

import android.app.Application;

import androidx.annotation.CallSuper;

import com.meltavex.app_ui_base.di.AppModule;
import com.meltavex.nas.client.app.ClientApplication;
import com.telvevel.base.di.AppComponentModule;
import com.telvevel.client.base.di.SingleRepositoryModule;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;
import dagger.internal.Preconditions;

public abstract class BaseApplication extends Application implements GeneratedComponentManagerHolder {

    /**
     * The field initializer runs at construction, but the supplier body only runs when a component
     * is first requested.
     */
    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
        @Override
        public Object get() {
            ApplicationContextModule applicationContextModule = Preconditions.checkNotNull(new ApplicationContextModule(BaseApplication.this));
            AppComponentModule appComponentModule = new AppComponentModule();
            AppModule appModule = new AppModule();

            // 其他Lib的Module
            // Libs
            com.meltavex.nas.client.di.AppModule nasAppModule = new com.meltavex.nas.client.di.AppModule();
            com.telvevel.client.base.di.AppModule clientBaseAppModule = new com.telvevel.client.base.di.AppModule();

            Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
            SingleRepositoryModule singleRepositoryModule = new SingleRepositoryModule();

            return new DaggerAppComponent(appComponentModule, appModule, nasAppModule, clientBaseAppModule, applicationContextModule, singleRepositoryModule);
        }
    });

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public final ApplicationComponentManager componentManager() {
        return componentManager;
    }

    @CallSuper
    @Override
    public void onCreate() {
        ((ApplicationEntryPoint) generatedComponent()).inject((ClientApplication) UnsafeCasts.unsafeCast(this));
        super.onCreate();
    }
}
