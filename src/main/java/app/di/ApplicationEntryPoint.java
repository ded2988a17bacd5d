/*
 * Entry point on the singleton component that BaseApplication.onCreate uses to inject
 * ClientApplication.
 */
package app.di;

import com.meltavex.nas.client.app.ClientApplication;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = ClientApplication.class)
@InstallIn(SingletonComponent.class)
@GeneratedEntryPoint
public interface ApplicationEntryPoint {
    void inject(ClientApplication clientApplication);
}
