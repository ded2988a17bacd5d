/*
 * Builds and hands out the object graph of the NAS client app: a root component owns the
 * application-wide objects, such as the HTTP clients, the device holder and the databases. Nested
 * builder and implementation pairs create retained-activity, activity, fragment, view, view-model
 * and service scopes, and each keeps a reference back to the root for shared objects. Every shared
 * object is created lazily: a memoizing DoubleCheck wraps a SwitchingProvider whose integer id
 * picks which module method or constructor to call, so nothing is built until someone first asks
 * for it. View models are looked up by class name: the activity scope publishes a key set and a
 * ViewModelCBuilder, and each view-model scope maps the same 16 names to providers that build a
 * new view model per request. Repositories and use cases that are not shared are rebuilt on every
 * request from the shared objects.
 */
package app.di;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import com.meltavex.app_ui_base.domain.use_case.CheckUpGradeUseCase;
import com.meltavex.app_ui_base.domain.use_case.SaveImageToLocalUseCase;
import com.meltavex.app_ui_base.util.upgrade.UpGradeManager;
import com.meltavex.app_ui_base.viewmodel.GlobalViewModel;
import com.meltavex.nas.client.MainActivity;
import com.meltavex.nas.client.app.ClientApplication;
import com.meltavex.nas.client.domain.user_case.GetAllSpaceUseCase;
import com.meltavex.nas.client.domain.user_case.GetDeviceInfoUseCase;
import com.meltavex.nas.client.domain.user_case.GetVerifyPicUseCase;
import com.meltavex.nas.client.domain.user_case.InitUseCase;
import com.meltavex.nas.client.domain.user_case.SendSmsCodeUseCase;
import com.meltavex.nas.client.viewmodel.HomeViewModel;
import com.meltavex.nas.client.viewmodel.LoginViewModel;
import com.meltavex.nas.client.viewmodel.MainViewModel;
import com.meltavex.nas.client.viewmodel.MemberViewModel;
import com.meltavex.nas.client.viewmodel.NetFileViewModel;
import com.meltavex.nas.client.viewmodel.OfficialGroupViewModel;
import com.meltavex.nas.client.viewmodel.PickLocalViewModel;
import com.meltavex.nas.client.viewmodel.PickMediaViewModel;
import com.meltavex.nas.client.viewmodel.RemoteAlbumListViewModel;
import com.meltavex.nas.client.viewmodel.RemoteAlbumViewModel;
import com.meltavex.nas.client.viewmodel.RemoteFolderViewModel;
import com.meltavex.nas.client.viewmodel.RemoteMediaViewModel;
import com.meltavex.nas.client.viewmodel.ScannerViewModel;
import com.meltavex.nas.client.viewmodel.SettingViewModel;
import com.meltavex.nas.client.viewmodel.SplashViewModel;
import com.telvevel.base.di.AppComponentModule;
import com.telvevel.client.base.client.broadcast.BroadCastScanner;
import com.telvevel.client.base.client.webdav.WebDavClient;
import com.telvevel.client.base.data.data_source.AppDataBase;
import com.telvevel.client.base.data.data_source.DeviceAPHolder;
import com.telvevel.client.base.data.data_source.UserDataBase;
import com.telvevel.client.base.data.repository.FileUpdateRecordRepositoryImpl;
import com.telvevel.client.base.data.repository.NasDeviceRepositoryImpl;
import com.telvevel.client.base.data.repository.NasSettingRepositoryImpl;
import com.telvevel.client.base.data.repository.RemotePathRepositoryImpl;
import com.telvevel.client.base.di.AppModule;
import com.telvevel.client.base.di.RepositoryModule;
import com.telvevel.client.base.di.SingleRepositoryModule;
import com.telvevel.client.base.domain.repository.FileUpdateRecordRepository;
import com.telvevel.client.base.domain.repository.NasDeviceRepository;
import com.telvevel.client.base.domain.repository.NasSettingRepository;
import com.telvevel.client.base.domain.repository.RemotePathRepository;
import com.telvevel.client.base.domain.use_case.AddRemoteAlbumUseCase;
import com.telvevel.client.base.domain.use_case.AddRemoteFileToAlbumUseCase;
import com.telvevel.client.base.domain.use_case.AddRemotePathHistoryUseCase;
import com.telvevel.client.base.domain.use_case.AddUserUseCase;
import com.telvevel.client.base.domain.use_case.BindPhoneUseCase;
import com.telvevel.client.base.domain.use_case.CheckDeviceEnableUseCase;
import com.telvevel.client.base.domain.use_case.DeleteLocalFileRecordUseCase;
import com.telvevel.client.base.domain.use_case.DeleteRemoteAlbumUseCase;
import com.telvevel.client.base.domain.use_case.FetchRemoteRecourseUseCase;
import com.telvevel.client.base.domain.use_case.GetAllNasDeviceUseCase;
import com.telvevel.client.base.domain.use_case.GetAllRemoteAlbumUseCase;
import com.telvevel.client.base.domain.use_case.GetDeviceSettingUseCase;
import com.telvevel.client.base.domain.use_case.GetMemberListUseCase;
import com.telvevel.client.base.domain.use_case.GetRemoteDeviceInfoUseCase;
import com.telvevel.client.base.domain.use_case.GetRemotePathHistoryUseCase;
import com.telvevel.client.base.domain.use_case.LoginDeviceUseCase;
import com.telvevel.client.base.domain.use_case.RemoveRemoteFileFromAlbumUseCase;
import com.telvevel.client.base.domain.use_case.RequestDeviceInfoUseCase;
import com.telvevel.client.base.domain.use_case.SaveDeviceSettingUseCase;
import com.telvevel.client.base.domain.use_case.ScanLocalMediaFilesUseCase;
import com.telvevel.client.base.domain.use_case.UpdateRemoteAlbumUseCase;
import com.telvevel.client.base.domain.use_case.UpdateUserInfoUseCase;
import com.telvevel.client.base.domain.use_case.UploadAvatarUseCase;
import com.telvevel.client.base.domain.use_case.file.DownloadFileUseCase;
import com.telvevel.client.base.domain.use_case.file.DownloadSingleFileUseCase;
import com.telvevel.client.base.domain.use_case.file.GetAllUploadFileRecordUseCase;
import com.telvevel.client.base.domain.use_case.file.GetFileRecordUseCase;
import com.telvevel.client.base.domain.use_case.file.MoveRemoteFileUseCase;
import com.telvevel.client.base.domain.use_case.file.SyncFileUseCase;
import com.telvevel.client.base.domain.use_case.file.SyncSingleFileUseCase;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import io.ktor.client.HttpClient;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Root of the graph. It owns the six module instances and the eleven memoized providers. Every
 * nested scope holds a reference to this object and reads its provider fields when it needs an
 * object; it does not copy them.
 */
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:argument.type.incompatible",
    "nullness:argument",
    "nullness:return.type.incompatible",
    "nullness:assignment.type.incompatible"
})
public final class DaggerAppComponent extends AppComponent {
  // Handed to each SwitchingProvider and to the builders so they can read this component's fields
  // when get() runs. Those reads happen only after the constructor has finished, so every field is
  // already assigned by then.
  public final DaggerAppComponent self = this;

  // Every Provider field of this class is wrapped by DoubleCheck in the constructor. The first
  // get() runs the matching SwitchingProvider case, and later calls return that same instance for
  // the life of this component.
  public Provider<Context> context;

  // Built by case 3 from the context that ApplicationContextModule supplies, not from the context
  // field above, so creating preferences never triggers case 2.
  public Provider<SharedPreferences> sharedPreferences;

  public Provider<Gson> gson;

  // Case 1 builds this from context, preferences and gson, so its first get() also creates those
  // three objects. The token interceptor, the Ktor client and most remote use cases take this
  // single instance.
  public Provider<DeviceAPHolder> deviceAPHolder;

  // Only case 5 reads this, so the interceptor ends up inside the OkHttpClient. Asking for
  // okHttpClient first forces this provider and deviceAPHolder to run.
  public Provider<Interceptor> tokenInterceptor;

  public Provider<OkHttpClient> okHttpClient;

  // Built from gson and deviceAPHolder and independent of the OkHttpClient. Nearly every remote
  // use case in the view-model scope is handed this same instance.
  public Provider<HttpClient> httpClient;

  public Provider<UpGradeManager> upgradeManager;

  // Built once from the context singleton. Each NasDeviceRepositoryImpl created by
  // nasDeviceRepository() wraps this one database.
  public Provider<AppDataBase> appDataBase;

  // Kept as one memoized instance while the other use cases are rebuilt per request. MainActivity,
  // LoginViewModel, MainViewModel, InitUseCase and every CheckDeviceEnableUseCase built here all
  // receive this same object.
  public Provider<LoginDeviceUseCase> loginDeviceUseCase;

  // Needs both okHttpClient and httpClient, so its first get() can build the whole chain of
  // interceptor, device holder, gson, context and preferences behind them.
  public Provider<WebDavClient> webDavClient;

  // Stores the six modules, then wraps one SwitchingProvider per shared type in DoubleCheck.
  // Nothing is built in the constructor, only providers, so the order of the provider assignments
  // does not matter. The ids do not follow that order: deviceAPHolder is id 1 and tokenInterceptor
  // is id 0.
  public DaggerAppComponent(AppComponentModule appComponentModuleParam,
      com.meltavex.app_ui_base.di.AppModule appUiBaseModuleParam,
      com.meltavex.nas.client.di.AppModule nasAppModuleParam,
      com.telvevel.client.base.di.AppModule appModuleParam,
      ApplicationContextModule applicationContextModuleParam,
      SingleRepositoryModule singleRepositoryModuleParam) {
    this.appModule = appModuleParam;
    this.appComponentModule = appComponentModuleParam;
    this.applicationContextModule = applicationContextModuleParam;
    this.appUiBaseModule = appUiBaseModuleParam;
    this.singleRepositoryModule = singleRepositoryModuleParam;
    this.nasAppModule = nasAppModuleParam;
    // Each id passed here must equal the case in SwitchingProvider.get() that builds this type. A
    // mismatched id would return an object of another type through the unchecked cast and fail
    // only where it is used.
    this.context = DoubleCheck.provider(new SwitchingProvider<Context>(self, 2));
    this.sharedPreferences = DoubleCheck.provider(new SwitchingProvider<SharedPreferences>(self, 3));
    this.gson = DoubleCheck.provider(new SwitchingProvider<Gson>(self, 4));
    this.deviceAPHolder = DoubleCheck.provider(new SwitchingProvider<DeviceAPHolder>(self, 1));
    this.tokenInterceptor = DoubleCheck.provider(new SwitchingProvider<Interceptor>(self, 0));
    this.okHttpClient = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(self, 5));
    this.httpClient = DoubleCheck.provider(new SwitchingProvider<HttpClient>(self, 6));
    this.upgradeManager = DoubleCheck.provider(new SwitchingProvider<UpGradeManager>(self, 7));
    this.appDataBase = DoubleCheck.provider(new SwitchingProvider<AppDataBase>(self, 9));
    this.loginDeviceUseCase = DoubleCheck.provider(new SwitchingProvider<LoginDeviceUseCase>(self, 8));
    this.webDavClient = DoubleCheck.provider(new SwitchingProvider<WebDavClient>(self, 10));
  }

  // Calls appModule.provideUserDataBase with the shared context and device holder on every call,
  // and keeps the result in no field. Each repository built in a view-model scope therefore gets
  // whatever that module call returns at that moment. The method is static and takes the component
  // explicitly, so nested scopes call it as DaggerAppComponent.userDataBase(appComponent).
  public static UserDataBase userDataBase(DaggerAppComponent component) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null, so a null
    // never reaches a repository constructor.
    return Preconditions.checkNotNullFromProvides(component.appModule.provideUserDataBase(component.context.get(), component.deviceAPHolder.get()));
  }

  // Wraps the single shared AppDataBase in a new NasDeviceRepositoryImpl on every call and passes
  // it through singleRepositoryModule. For example, building ScannerViewModel calls this twice and
  // yields two repository objects over one database.
  public final NasDeviceRepository nasDeviceRepository() {
    return Preconditions.checkNotNullFromProvides(singleRepositoryModule.provideNasDeviceRepository(new NasDeviceRepositoryImpl(appDataBase.get())));
  }

  // Returns a new use case on each call, built from three shared objects. Case 8 takes one when
  // the login use case is created, and ScannerViewModel takes another each time it is built.
  public final GetRemoteDeviceInfoUseCase remoteDeviceInfoUseCase() {
    return new GetRemoteDeviceInfoUseCase(httpClient.get(), deviceAPHolder.get(), context.get());
  }

  // Supplies the interceptor, the OkHttpClient, the Ktor HttpClient, AppDataBase and UserDataBase.
  public final AppModule appModule;

  // Read only by nasDeviceRepository().
  public final SingleRepositoryModule singleRepositoryModule;

  // Read only by case 10, which builds the WebDavClient.
  public final com.meltavex.nas.client.di.AppModule nasAppModule;

  // Supplies the Application for case 2, the context for case 3, and the Application passed to the
  // view-model factory.
  public final ApplicationContextModule applicationContextModule;

  // Supplies context, preferences and gson through cases 2, 3 and 4.
  public final AppComponentModule appComponentModule;

  // Read only by case 7, which builds the upgrade manager.
  public final com.meltavex.app_ui_base.di.AppModule appUiBaseModule;

  // Has an empty body, so ClientApplication receives no injected fields from this component.
  @Override
  public void inject(ClientApplication application) {
  }

  @Override
  public Set<Boolean> getDisableFragmentGetContextFix() {
    // Nothing is bound into this set, so it is always empty.
    return ImmutableSet.<Boolean>of();
  }

  @Override
  public ActivityRetainedComponentBuilder retainedComponentBuilder() {
    // Returns a fresh builder on each call. Each retained component it builds gets its own
    // memoized lifecycle provider.
    return new ActivityRetainedCBuilder(self);
  }

  @Override
  public ServiceComponentBuilder serviceComponentBuilder() {
    // Each service gets a new ServiceCBuilder, and the ServiceCImpl it builds holds no bindings.
    return new ServiceCBuilder(self);
  }

  @Override
  public HttpClient httpClient() {
    // This accessor and the two below expose the memoized instances. Callers outside the graph
    // therefore get the same clients that the use cases inside it use.
    return httpClient.get();
  }

  @Override
  public OkHttpClient okHttpClient() {
    return okHttpClient.get();
  }

  @Override
  public Interceptor tokenInterceptor() {
    return tokenInterceptor.get();
  }

  // Creates the application-wide binding selected by id.
  public static final class SwitchingProvider<T> implements Provider<T> {
    /**
     * Holds only the root component. Each case reaches other objects through that component's
     * fields, so dependencies resolve recursively and each one is memoized by its own DoubleCheck
     * wrapper.
     */
    public final DaggerAppComponent component;

    /**
     * Fixed at construction. It selects exactly one case in get(), and the same id always yields
     * the same kind of object.
     */
    public final int id;

    public SwitchingProvider(DaggerAppComponent component, int id) {
      this.component = component;
      this.id = id;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
      // Example of a first okHttpClient.get(): case 5 asks for tokenInterceptor, case 0 asks for
      // deviceAPHolder, and case 1 asks for context, preferences and gson (cases 2, 3 and 4). Each
      // result is cached, so a later httpClient.get() reuses the holder and gson and runs only
      // case 6.
      switch (id) {
        case 0: // okhttp3.Interceptor
        // The module's interceptor receives the shared device holder, and the result is checked
        // for null.
        return (T) Preconditions.checkNotNullFromProvides(component.appModule.provideTokenInterceptor(component.deviceAPHolder.get()));

        case 1: // com.telvevel.client.base.data.data_source.DeviceAPHolder 
        // Built by calling the constructor directly, not through a module method, so no null check
        // is needed.
        return (T) new DeviceAPHolder(component.context.get(), component.sharedPreferences.get(), component.gson.get());

        case 2: // android.content.Context 
        // The Application from ApplicationContextModule goes through
        // appComponentModule.provideContext, so the context singleton is whatever that module
        // returns for it.
        return (T) Preconditions.checkNotNullFromProvides(component.appComponentModule.provideContext(ApplicationContextModule_ProvideApplicationFactory.provideApplication(component.applicationContextModule)));

        case 3: // android.content.SharedPreferences 
        // Takes ApplicationContextModule's context directly instead of the cached context
        // provider, so preferences do not depend on case 2.
        return (T) Preconditions.checkNotNullFromProvides(component.appComponentModule.provideSp(ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)));

        case 4: // com.google.gson.Gson 
        return (T) Preconditions.checkNotNullFromProvides(component.appComponentModule.gson());

        case 5: // okhttp3.OkHttpClient 
        // Consumes the interceptor; this is the only case that reads tokenInterceptor.
        return (T) Preconditions.checkNotNullFromProvides(component.appModule.provideOkHttpClient(component.tokenInterceptor.get()));

        case 6: // io.ktor.client.HttpClient 
        // Builds the Ktor client from gson and the device holder, without touching the
        // OkHttpClient.
        return (T) Preconditions.checkNotNullFromProvides(component.appModule.provideHttpClient(component.gson.get(), component.deviceAPHolder.get()));

        case 7: // com.meltavex.app_ui_base.util.upgrade.UpGradeManager 
        // Only the context singleton is needed; the upgrade manager is then shared by every
        // CheckUpGradeUseCase.
        return (T) Preconditions.checkNotNullFromProvides(component.appUiBaseModule.provideUpgradeManager(component.context.get()));

        case 8: // com.telvevel.client.base.domain.use_case.LoginDeviceUseCase
        // Creating this object also builds AppDataBase (through nasDeviceRepository) and a
        // GetRemoteDeviceInfoUseCase. Those helpers return new objects on each call, but
        // DoubleCheck runs this case once, so the login use case keeps one repository and one
        // remote-info use case.
        return (T) new LoginDeviceUseCase(component.nasDeviceRepository(), component.remoteDeviceInfoUseCase(), component.httpClient.get(), component.deviceAPHolder.get(), component.context.get());

        case 9: // com.telvevel.client.base.data.data_source.AppDataBase 
        // The database is built from the context singleton and checked for null.
        return (T) Preconditions.checkNotNullFromProvides(component.appModule.provideAppDataBase(component.context.get()));

        case 10: // com.telvevel.client.base.client.webdav.WebDavClient
        // Needs both HTTP clients, which forces cases 0 to 6 to run first if they have not run
        // yet.
        return (T) Preconditions.checkNotNullFromProvides(component.nasAppModule.provideNFClient(component.okHttpClient.get(), component.httpClient.get()));

        // Any id without a case fails immediately with its value in the error, instead of
        // returning null.
        default: throw new AssertionError(id);
      }
    }
  }

  // Needs no seed value. Each build() returns a new retained component tied to this root.
  public static final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
    public final DaggerAppComponent appComponent;

    public ActivityRetainedCBuilder(DaggerAppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public ActivityRetainedComponent build() {
      return new ActivityRetainedCImpl(appComponent);
    }
  }

  // Carries the retained parent so that the activity scope and its view models share it. The
  // activity must be set before build().
  public static final class ActivityCBuilder implements ActivityComponentBuilder {
    public final DaggerAppComponent appComponent;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Null until activity() is called; build() checks it.
     */
    public Activity activity;

    public ActivityCBuilder(DaggerAppComponent appComponent,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.appComponent = appComponent;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityComponentBuilder activity(Activity activity) {
      // A null argument throws a NullPointerException here, at the call that passed it, rather
      // than later in build().
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public ActivityComponent build() {
      // Throws an IllegalStateException if activity() was never called.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      // The activity is passed on, but ActivityCImpl does not keep it.
      return new ActivityCImpl(appComponent, activityRetainedCImpl, activity);
    }
  }

  // Same pattern one level down: it carries the retained and activity parents and requires a
  // fragment before build().
  public static final class FragmentCBuilder implements FragmentComponentBuilder {
    public final DaggerAppComponent appComponent;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    public final ActivityCImpl activityCImpl;

    public Fragment fragment;

    public FragmentCBuilder(DaggerAppComponent appComponent,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.appComponent = appComponent;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentComponentBuilder fragment(Fragment fragment) {
      // Rejects null at the setter, so a failure points at the caller.
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public FragmentComponent build() {
      // Throws an IllegalStateException if fragment() was never called.
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(appComponent, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  // Chains under a fragment scope and requires a View before build().
  public static final class ViewWithFragmentCBuilder implements ViewWithFragmentComponentBuilder {
    public final DaggerAppComponent appComponent;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    public final ActivityCImpl activityCImpl;

    public final FragmentCImpl fragmentCImpl;

    public View view;

    public ViewWithFragmentCBuilder(DaggerAppComponent appComponent,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.appComponent = appComponent;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentComponentBuilder view(View view) {
      // Rejects a null view.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public ViewWithFragmentComponent build() {
      // Throws an IllegalStateException if view() was never called.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(appComponent, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  // Chains directly under an activity scope, with no fragment, and also requires a View.
  public static final class ViewCBuilder implements ViewComponentBuilder {
    public final DaggerAppComponent appComponent;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    public final ActivityCImpl activityCImpl;

    public View view;

    public ViewCBuilder(DaggerAppComponent appComponent, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.appComponent = appComponent;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewComponentBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public ViewComponent build() {
      // Throws an IllegalStateException if view() was never called.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(appComponent, activityRetainedCImpl, activityCImpl, view);
    }
  }

  // A new builder is made for each factory and each getViewModelComponentBuilder() call. The
  // SavedStateHandle is required, but ViewModelCImpl does not keep it.
  public static final class ViewModelCBuilder implements ViewModelComponentBuilder {
    public final DaggerAppComponent appComponent;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    public SavedStateHandle savedStateHandle;

    public ViewModelCBuilder(DaggerAppComponent appComponent,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.appComponent = appComponent;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
      // Rejects a null handle.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelComponent build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      // Each view-model scope gets its own new RepositoryModule, so repository instances are never
      // shared between scopes through that module.
      return new ViewModelCImpl(appComponent, activityRetainedCImpl, new RepositoryModule(), savedStateHandle);
    }
  }

  // Requires a Service before build(); the resulting scope keeps neither the service nor the root.
  public static final class ServiceCBuilder implements ServiceComponentBuilder {
    public final DaggerAppComponent appComponent;

    public Service service;

    public ServiceCBuilder(DaggerAppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public ServiceComponentBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public ServiceComponent build() {
      // Throws an IllegalStateException if service() was never called.
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(appComponent, service);
    }
  }

  // Its constructor ignores every argument, so this scope holds no state and provides no bindings.
  public static final class ViewWithFragmentCImpl extends ViewWithFragmentSubcomponent {
    public ViewWithFragmentCImpl(DaggerAppComponent appComponent,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
    }
  }

  // Keeps its three parents so it can delegate view-model lookup to the activity and chain view
  // builders. The fragment itself is not stored.
  public static final class FragmentCImpl extends FragmentSubcomponent {
    public final DaggerAppComponent appComponent;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    public final ActivityCImpl activityCImpl;

    /**
     * Points at this instance and is passed to child builders as their parent.
     */
    public final FragmentCImpl fragmentCImpl = this;

    public FragmentCImpl(DaggerAppComponent appComponent, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, Fragment fragmentParam) {
      this.appComponent = appComponent;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Delegates to the activity, so a fragment's view models use the same key set and builder
      // chain as its activity's.
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // Each call returns a new builder parented to this fragment and its activity.
      return new ViewWithFragmentCBuilder(appComponent, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  // Its constructor ignores every argument, so this scope holds no state.
  public static final class ViewCImpl extends ViewSubcomponent {
    public ViewCImpl(DaggerAppComponent appComponent, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
    }
  }

  // Injects MainActivity and supplies the view-model factory, the key set and the child builders
  // for every activity.
  public static final class ActivityCImpl extends ActivitySubcomponent {
    public final DaggerAppComponent appComponent;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Points at this instance and is passed to fragment and view builders.
     */
    public final ActivityCImpl activityCImpl = this;

    public ActivityCImpl(DaggerAppComponent appComponent,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.appComponent = appComponent;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    /**
     * Sets three fields. The upgrade use case and the device-check use case are new on each
     * injection, while the login use case is the shared instance. The device-check use case is
     * given that same instance, so both fields refer to one login use case.
     */
    @Override
    public void inject(MainActivity mainActivity) {
      mainActivity.upgradeUseCase = new CheckUpGradeUseCase(appComponent.upgradeManager.get());
      mainActivity.loginDeviceUseCase = appComponent.loginDeviceUseCase.get();
      mainActivity.checkDeviceEnableUseCase = new CheckDeviceEnableUseCase(appComponent.context.get(), appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.loginDeviceUseCase.get());
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Bundles the Application, the key set and a fresh ViewModelCBuilder. A new factory object
      // and a new key set are created on every call.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(ApplicationContextModule_ProvideApplicationFactory.provideApplication(appComponent.applicationContextModule), getViewModelKeys(), new ViewModelCBuilder(appComponent, activityRetainedCImpl));
    }

    @Override
    public Set<String> getViewModelKeys() {
      // Lists the same 16 class names that ViewModelCImpl.getHiltViewModelMap uses as keys, each
      // passed through a null check. Adding a view model means adding its name here, a map entry
      // there, and a case in the view-model SwitchingProvider.
      return ImmutableSet.<String>of(Preconditions.checkNotNullFromProvides("com.meltavex.app_ui_base.viewmodel.GlobalViewModel"), Preconditions.checkNotNullFromProvides("com.meltavex.nas.client.viewmodel.HomeViewModel"), Preconditions.checkNotNullFromProvides("com.meltavex.nas.client.viewmodel.LoginViewModel"), Preconditions.checkNotNullFromProvides("com.meltavex.nas.client.viewmodel.MainViewModel"), Preconditions.checkNotNullFromProvides("com.meltavex.nas.client.viewmodel.MemberViewModel"), Preconditions.checkNotNullFromProvides("com.meltavex.nas.client.viewmodel.NetFileViewModel"), Preconditions.checkNotNullFromProvides("com.meltavex.nas.client.viewmodel.OfficialGroupViewModel"), Preconditions.checkNotNullFromProvides("com.meltavex.nas.client.viewmodel.PickLocalViewModel"), Preconditions.checkNotNullFromProvides("com.meltavex.nas.client.viewmodel.PickMediaViewModel"), Preconditions.checkNotNullFromProvides("com.meltavex.nas.client.viewmodel.RemoteAlbumListViewModel"), Preconditions.checkNotNullFromProvides("com.meltavex.nas.client.viewmodel.RemoteAlbumViewModel"), Preconditions.checkNotNullFromProvides("com.meltavex.nas.client.viewmodel.RemoteFolderViewModel"), Preconditions.checkNotNullFromProvides("com.meltavex.nas.client.viewmodel.RemoteMediaViewModel"), Preconditions.checkNotNullFromProvides("com.meltavex.nas.client.viewmodel.ScannerViewModel"), Preconditions.checkNotNullFromProvides("com.meltavex.nas.client.viewmodel.SettingViewModel"), Preconditions.checkNotNullFromProvides("com.meltavex.nas.client.viewmodel.SplashViewModel"));
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // Each call returns a new builder parented to this activity's retained component.
      return new ViewModelCBuilder(appComponent, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      // Each call returns a new fragment builder carrying this activity and its retained parent.
      return new FragmentCBuilder(appComponent, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(appComponent, activityRetainedCImpl, activityCImpl);
    }
  }

  // One scope is created per view-model request. It holds 16 providers and the helper methods that
  // rebuild repositories and use cases each time they are called.
  public static final class ViewModelCImpl extends ViewModelSubcomponent {
    public final DaggerAppComponent appComponent;

    public final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Supplied fresh by ViewModelCBuilder, so every scope has its own module instance.
     */
    public final RepositoryModule repositoryModule;

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * providers below receive it.
     */
    public final ViewModelCImpl viewModelCImpl = this;

    /**
     * None of these 16 providers is wrapped in DoubleCheck, so each get() constructs a new view
     * model with new non-shared dependencies.
     */
    public Provider<GlobalViewModel> globalViewModel;

    public Provider<HomeViewModel> homeViewModel;

    public Provider<LoginViewModel> loginViewModel;

    public Provider<MainViewModel> mainViewModel;

    public Provider<MemberViewModel> memberViewModel;

    public Provider<NetFileViewModel> netFileViewModel;

    public Provider<OfficialGroupViewModel> officialGroupViewModel;

    public Provider<PickLocalViewModel> pickLocalViewModel;

    public Provider<PickMediaViewModel> pickMediaViewModel;

    public Provider<RemoteAlbumListViewModel> remoteAlbumListViewModel;

    public Provider<RemoteAlbumViewModel> remoteAlbumViewModel;

    public Provider<RemoteFolderViewModel> remoteFolderViewModel;

    public Provider<RemoteMediaViewModel> remoteMediaViewModel;

    public Provider<ScannerViewModel> scannerViewModel;

    public Provider<SettingViewModel> settingViewModel;

    public Provider<SplashViewModel> splashViewModel;

    public ViewModelCImpl(DaggerAppComponent appComponent,
        ActivityRetainedCImpl activityRetainedCImpl, RepositoryModule repositoryModuleParam,
        SavedStateHandle savedStateHandleParam) {
      this.appComponent = appComponent;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.repositoryModule = repositoryModuleParam;
      // Ids 0 to 15 follow the field order and must match the cases in the nested
      // SwitchingProvider; the root and retained arguments are ignored there.
      this.globalViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 0);
      this.homeViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 1);
      this.loginViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 2);
      this.mainViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 3);
      this.memberViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 4);
      this.netFileViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 5);
      this.officialGroupViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 6);
      this.pickLocalViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 7);
      this.pickMediaViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 8);
      this.remoteAlbumListViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 9);
      this.remoteAlbumViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 10);
      this.remoteFolderViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 11);
      this.remoteMediaViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 12);
      this.scannerViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 13);
      this.settingViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 14);
      this.splashViewModel = new SwitchingProvider<>(appComponent, activityRetainedCImpl, viewModelCImpl, 15);
    }

    /**
     * Each call wraps a fresh userDataBase() result in a new FileUpdateRecordRepositoryImpl.
     * Building MainViewModel calls this five times (single-file sync, upload records, file record,
     * single-file download, record delete) and so yields five repository objects.
     */
    public final FileUpdateRecordRepository fileUpdateRecordRepository() {
      return Preconditions.checkNotNullFromProvides(repositoryModule.provideFileUpdateRecordRepository(new FileUpdateRecordRepositoryImpl(DaggerAppComponent.userDataBase(appComponent))));
    }

    /**
     * Same per-call pattern. MainViewModel calls it twice, once through getDeviceSettingUseCase
     * and once for SaveDeviceSettingUseCase.
     */
    public final NasSettingRepository nasSettingRepository() {
      return Preconditions.checkNotNullFromProvides(repositoryModule.provideNasSettingRepository(new NasSettingRepositoryImpl(DaggerAppComponent.userDataBase(appComponent))));
    }

    /**
     * Each call gets a new NasSettingRepository through the helper above.
     */
    public final GetDeviceSettingUseCase getDeviceSettingUseCase() {
      return new GetDeviceSettingUseCase(nasSettingRepository());
    }

    /**
     * Shared by the Login and Member cases. Each call still builds a new instance from the root's
     * shared client, holder and context.
     */
    public final SendSmsCodeUseCase sendSmsCodeUseCase() {
      return new SendSmsCodeUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get());
    }

    /**
     * Also used by both the Login and Member cases, and also new on every call.
     */
    public final GetVerifyPicUseCase getVerifyPicUseCase() {
      return new GetVerifyPicUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get());
    }

    /**
     * Each call creates a new NasDeviceRepository through the root's helper, over the one shared
     * AppDataBase.
     */
    public final GetDeviceInfoUseCase getDeviceInfoUseCase() {
      return new GetDeviceInfoUseCase(appComponent.nasDeviceRepository());
    }

    public final RemotePathRepository remotePathRepository() {
      // RemoteFolderViewModel calls this twice, so its history-read and history-add use cases hold
      // separate repository objects.
      return Preconditions.checkNotNullFromProvides(repositoryModule.provideRemotePathRepository(new RemotePathRepositoryImpl(DaggerAppComponent.userDataBase(appComponent))));
    }

    public final GetAllRemoteAlbumUseCase getAllRemoteAlbumUseCase() {
      // Used by the PickMedia and RemoteAlbumList cases; new on each call.
      return new GetAllRemoteAlbumUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get());
    }

    public final RemoveRemoteFileFromAlbumUseCase removeRemoteFileFromAlbumUseCase() {
      // Used by the RemoteAlbum and RemoteMedia cases; new on each call.
      return new RemoveRemoteFileFromAlbumUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get());
    }

    public final FetchRemoteRecourseUseCase fetchRemoteRecourseUseCase() {
      // Used by the PickMedia, RemoteAlbum and RemoteMedia cases; new on each call.
      return new FetchRemoteRecourseUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get());
    }

    @Override
    public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
      // Builds a new map on each call. Keys are class names and values are the providers above,
      // cast raw to Provider<ViewModel>. builderWithExpectedSize(16) sizes it for the 16 entries,
      // and Guava's build() throws an IllegalArgumentException if a key is repeated.
      return ImmutableMap.<String, Provider<ViewModel>>builderWithExpectedSize(16).put("com.meltavex.app_ui_base.viewmodel.GlobalViewModel", ((Provider) globalViewModel)).put("com.meltavex.nas.client.viewmodel.HomeViewModel", ((Provider) homeViewModel)).put("com.meltavex.nas.client.viewmodel.LoginViewModel", ((Provider) loginViewModel)).put("com.meltavex.nas.client.viewmodel.MainViewModel", ((Provider) mainViewModel)).put("com.meltavex.nas.client.viewmodel.MemberViewModel", ((Provider) memberViewModel)).put("com.meltavex.nas.client.viewmodel.NetFileViewModel", ((Provider) netFileViewModel)).put("com.meltavex.nas.client.viewmodel.OfficialGroupViewModel", ((Provider) officialGroupViewModel)).put("com.meltavex.nas.client.viewmodel.PickLocalViewModel", ((Provider) pickLocalViewModel)).put("com.meltavex.nas.client.viewmodel.PickMediaViewModel", ((Provider) pickMediaViewModel)).put("com.meltavex.nas.client.viewmodel.RemoteAlbumListViewModel", ((Provider) remoteAlbumListViewModel)).put("com.meltavex.nas.client.viewmodel.RemoteAlbumViewModel", ((Provider) remoteAlbumViewModel)).put("com.meltavex.nas.client.viewmodel.RemoteFolderViewModel", ((Provider) remoteFolderViewModel)).put("com.meltavex.nas.client.viewmodel.RemoteMediaViewModel", ((Provider) remoteMediaViewModel)).put("com.meltavex.nas.client.viewmodel.ScannerViewModel", ((Provider) scannerViewModel)).put("com.meltavex.nas.client.viewmodel.SettingViewModel", ((Provider) settingViewModel)).put("com.meltavex.nas.client.viewmodel.SplashViewModel", ((Provider) splashViewModel)).build();
    }

    // Creates the view model selected by id.
    public static final class SwitchingProvider<T> implements Provider<T> {
      /**
       * Only the view-model scope is kept. The root and retained scopes given to the constructor
       * are dropped, and get() reads the root back from this scope.
       */
      public final ViewModelCImpl viewModelCImpl;

      public final int id;

      public SwitchingProvider(DaggerAppComponent appComponent,
          ActivityRetainedCImpl activityRetainedCImpl, ViewModelCImpl viewModelCImpl, int id) {
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Reads the root through the scope on every call, so all cases share the root's memoized
        // objects.
        DaggerAppComponent appComponent = viewModelCImpl.appComponent;
        switch (id) {
          case 0: // com.meltavex.app_ui_base.viewmodel.GlobalViewModel 
          // A new CheckUpGradeUseCase is built around the shared upgrade manager each time.
          return (T) new GlobalViewModel(appComponent.context.get(), appComponent.sharedPreferences.get(), new CheckUpGradeUseCase(appComponent.upgradeManager.get()));

          case 1: // com.meltavex.nas.client.viewmodel.HomeViewModel 
          // Takes no dependencies, so every get() returns a bare new instance.
          return (T) new HomeViewModel();

          case 2: // com.meltavex.nas.client.viewmodel.LoginViewModel 
          // Gets the shared login use case and device holder, plus new verify-picture and SMS use
          // cases.
          return (T) new LoginViewModel(appComponent.loginDeviceUseCase.get(), appComponent.deviceAPHolder.get(), viewModelCImpl.getVerifyPicUseCase(), appComponent.sharedPreferences.get(), viewModelCImpl.sendSmsCodeUseCase());

          case 3: // com.meltavex.nas.client.viewmodel.MainViewModel 
          // The largest graph. One get() builds SyncFileUseCase with nested scan, single-file-sync
          // and upload-record use cases, DownloadFileUseCase with a nested single-file download,
          // plus setting, record and device use cases. It makes five FileUpdateRecordRepository
          // and two NasSettingRepository objects, all over userDataBase() results, and reuses the
          // shared WebDavClient, HttpClient and login use case.
          return (T) new MainViewModel(new SyncFileUseCase(appComponent.context.get(), appComponent.webDavClient.get(), appComponent.deviceAPHolder.get(), new ScanLocalMediaFilesUseCase(appComponent.context.get()), new SyncSingleFileUseCase(appComponent.deviceAPHolder.get(), appComponent.context.get(), appComponent.webDavClient.get(), viewModelCImpl.fileUpdateRecordRepository()), new GetAllUploadFileRecordUseCase(viewModelCImpl.fileUpdateRecordRepository(), appComponent.deviceAPHolder.get()), appComponent.sharedPreferences.get()), new GetFileRecordUseCase(viewModelCImpl.fileUpdateRecordRepository(), appComponent.deviceAPHolder.get()), appComponent.deviceAPHolder.get(), appComponent.httpClient.get(), appComponent.sharedPreferences.get(), new DownloadFileUseCase(appComponent.context.get(), appComponent.webDavClient.get(), appComponent.deviceAPHolder.get(), new DownloadSingleFileUseCase(appComponent.context.get(), appComponent.webDavClient.get(), viewModelCImpl.fileUpdateRecordRepository(), appComponent.deviceAPHolder.get())), viewModelCImpl.getDeviceInfoUseCase(), new DeleteLocalFileRecordUseCase(viewModelCImpl.fileUpdateRecordRepository()), new GetAllSpaceUseCase(), viewModelCImpl.getDeviceSettingUseCase(), new SaveDeviceSettingUseCase(viewModelCImpl.nasSettingRepository()), appComponent.loginDeviceUseCase.get());

          case 4: // com.meltavex.nas.client.viewmodel.MemberViewModel 
          // Builds five remote use cases (member list, avatar, user info, add user, bind phone),
          // each from the same shared client, holder and context, plus new SMS and verify-picture
          // use cases.
          return (T) new MemberViewModel(appComponent.deviceAPHolder.get(), viewModelCImpl.getDeviceInfoUseCase(), new GetMemberListUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get()), new UploadAvatarUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get()), new UpdateUserInfoUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get()), new AddUserUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get()), new BindPhoneUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get()), appComponent.sharedPreferences.get(), viewModelCImpl.sendSmsCodeUseCase(), viewModelCImpl.getVerifyPicUseCase());

          case 5: // com.meltavex.nas.client.viewmodel.NetFileViewModel 
          // Needs only the shared WebDAV client and device holder.
          return (T) new NetFileViewModel(appComponent.webDavClient.get(), appComponent.deviceAPHolder.get());

          case 6: // com.meltavex.nas.client.viewmodel.OfficialGroupViewModel 
          // The image-saving use case needs only the context.
          return (T) new OfficialGroupViewModel(new SaveImageToLocalUseCase(appComponent.context.get()));

          case 7: // com.meltavex.nas.client.viewmodel.PickLocalViewModel 
          // Combines a local media scan with upload records, device info and device settings, each
          // rebuilt for this view model.
          return (T) new PickLocalViewModel(new ScanLocalMediaFilesUseCase(appComponent.context.get()), new GetAllUploadFileRecordUseCase(viewModelCImpl.fileUpdateRecordRepository(), appComponent.deviceAPHolder.get()), viewModelCImpl.getDeviceInfoUseCase(), viewModelCImpl.getDeviceSettingUseCase(), appComponent.deviceAPHolder.get());

          case 8: // com.meltavex.nas.client.viewmodel.PickMediaViewModel 
          // Uses GetAllSpaceUseCase, which takes no arguments, next to the remote album and
          // resource use cases.
          return (T) new PickMediaViewModel(viewModelCImpl.getAllRemoteAlbumUseCase(), new GetAllSpaceUseCase(), viewModelCImpl.fetchRemoteRecourseUseCase(), viewModelCImpl.getDeviceInfoUseCase(), viewModelCImpl.getDeviceSettingUseCase(), appComponent.deviceAPHolder.get());

          case 9: // com.meltavex.nas.client.viewmodel.RemoteAlbumListViewModel 
          // Adds a new AddRemoteAlbumUseCase alongside the album-list and device-info use cases.
          return (T) new RemoteAlbumListViewModel(viewModelCImpl.getDeviceInfoUseCase(), new GetAllSpaceUseCase(), viewModelCImpl.getAllRemoteAlbumUseCase(), new AddRemoteAlbumUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get()), appComponent.deviceAPHolder.get());

          case 10: // com.meltavex.nas.client.viewmodel.RemoteAlbumViewModel 
          // Builds three album use cases directly and takes the remove and fetch use cases from
          // the scope helpers; all of them share one HttpClient.
          return (T) new RemoteAlbumViewModel(new UpdateRemoteAlbumUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get()), new DeleteRemoteAlbumUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get()), new AddRemoteFileToAlbumUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get()), viewModelCImpl.removeRemoteFileFromAlbumUseCase(), viewModelCImpl.fetchRemoteRecourseUseCase(), viewModelCImpl.getDeviceInfoUseCase(), appComponent.deviceAPHolder.get());

          case 11: // com.meltavex.nas.client.viewmodel.RemoteFolderViewModel 
          // The two history use cases wrap separate RemotePathRepository objects.
          return (T) new RemoteFolderViewModel(new GetRemotePathHistoryUseCase(viewModelCImpl.remotePathRepository()), new AddRemotePathHistoryUseCase(viewModelCImpl.remotePathRepository()));

          case 12: // com.meltavex.nas.client.viewmodel.RemoteMediaViewModel 
          // Its move-file use case is built directly; the remove, device-info and fetch use cases
          // come from the scope helpers.
          return (T) new RemoteMediaViewModel(viewModelCImpl.removeRemoteFileFromAlbumUseCase(), new MoveRemoteFileUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get()), viewModelCImpl.getDeviceInfoUseCase(), viewModelCImpl.fetchRemoteRecourseUseCase(), appComponent.deviceAPHolder.get());

          case 13: // com.meltavex.nas.client.viewmodel.ScannerViewModel 
          // Calls nasDeviceRepository() twice, once for the view model and once for
          // GetAllNasDeviceUseCase, and builds a new BroadCastScanner from the shared gson. Its
          // device-check use case gets the shared login use case.
          return (T) new ScannerViewModel(new BroadCastScanner(appComponent.gson.get()), appComponent.deviceAPHolder.get(), appComponent.nasDeviceRepository(), new CheckDeviceEnableUseCase(appComponent.context.get(), appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.loginDeviceUseCase.get()), new RequestDeviceInfoUseCase(appComponent.httpClient.get(), appComponent.deviceAPHolder.get(), appComponent.context.get()), new GetAllNasDeviceUseCase(appComponent.nasDeviceRepository()), appComponent.remoteDeviceInfoUseCase());

          case 14: // com.meltavex.nas.client.viewmodel.SettingViewModel 
          // Takes only a save-settings use case over a fresh NasSettingRepository.
          return (T) new SettingViewModel(new SaveDeviceSettingUseCase(viewModelCImpl.nasSettingRepository()));

          case 15: // com.meltavex.nas.client.viewmodel.SplashViewModel 
          // InitUseCase combines preferences, the shared login use case, the device holder and
          // device info.
          return (T) new SplashViewModel(new InitUseCase(appComponent.sharedPreferences.get(), appComponent.loginDeviceUseCase.get(), appComponent.deviceAPHolder.get(), viewModelCImpl.getDeviceInfoUseCase()));

          // Any id outside 0 to 15 fails immediately with its value in the error.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Parent of every activity and view-model scope built from it. Its only binding is the retained
  // lifecycle.
  public static final class ActivityRetainedCImpl extends ActivityRetainedSubcomponent {
    public final DaggerAppComponent appComponent;

    /**
     * Points at this instance and is passed to the activity builders.
     */
    public final ActivityRetainedCImpl activityRetainedCImpl = this;

    /**
     * Memoized per retained component, so every caller of getActivityRetainedLifecycle on this
     * component sees the same object.
     */
    public Provider<ActivityRetainedLifecycle> getActivityRetainedLifecycleProvider;

    public ActivityRetainedCImpl(DaggerAppComponent appComponent) {
      this.appComponent = appComponent;
      // DoubleCheck makes this one lifecycle object per retained component, even though the inner
      // provider would create a new one on each call.
      this.getActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(appComponent, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Each call returns a new activity builder parented to this retained component.
      return new ActivityCBuilder(appComponent, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return getActivityRetainedLifecycleProvider.get();
    }

    // Provides the retained lifecycle; it is the only binding of this component.
    public static final class SwitchingProvider<T> implements Provider<T> {
      /**
       * Ignores all three arguments, including the id, because this provider serves a single
       * binding.
       */
      public SwitchingProvider(DaggerAppComponent appComponent,
          ActivityRetainedCImpl activityRetainedCImpl, int id) {
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Returns a new lifecycle object on every call; the DoubleCheck wrapper above limits that
        // to one per retained component.
        return (T) ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();
      }
    }
  }

  // Its constructor ignores both arguments, so a service scope holds no state and provides no
  // bindings.
  public static final class ServiceCImpl extends ServiceSubcomponent {
    public ServiceCImpl(DaggerAppComponent appComponent, Service serviceParam) {
    }
  }
}
