/*
 * Declares the ViewModel-level subcomponent, a child of ActivitySubcomponent's parent
 * ActivityRetainedSubcomponent, whose @ViewModelScoped bindings are shared within one ViewModel's
 * component. It gathers the app's ViewModelModule, Hilt's ViewModel factory module, all fifteen
 * ViewModelScopeModule classes and the client library's RepositoryModule. ViewModels built here
 * can therefore draw on repositories plus anything bound in the retained and singleton graphs
 * above. The ViewModelFactoriesEntryPoint lets Hilt's ViewModel factory look up ViewModel
 * providers in this graph.
 */
package app.di;

import com.meltavex.nas.client.viewmodel.ViewModelScopeModule01;
import com.meltavex.nas.client.viewmodel.ViewModelScopeModule02;
import com.meltavex.nas.client.viewmodel.ViewModelScopeModule03;
import com.meltavex.nas.client.viewmodel.ViewModelScopeModule04;
import com.meltavex.nas.client.viewmodel.ViewModelScopeModule05;
import com.meltavex.nas.client.viewmodel.ViewModelScopeModule06;
import com.meltavex.nas.client.viewmodel.ViewModelScopeModule07;
import com.meltavex.nas.client.viewmodel.ViewModelScopeModule08;
import com.meltavex.nas.client.viewmodel.ViewModelScopeModule09;
import com.meltavex.nas.client.viewmodel.ViewModelScopeModule10;
import com.meltavex.nas.client.viewmodel.ViewModelScopeModule11;
import com.meltavex.nas.client.viewmodel.ViewModelScopeModule12;
import com.meltavex.nas.client.viewmodel.ViewModelScopeModule13;
import com.meltavex.nas.client.viewmodel.ViewModelScopeModule14;
import com.meltavex.nas.client.viewmodel.ViewModelScopeModule15;
import com.telvevel.client.base.di.RepositoryModule;

import dagger.Subcomponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Module order here has no effect on bindings, so 01, 03 and RepositoryModule can sit out of
 * sequence. Binding one type in two of these modules stops the graph from building.
 */
@Subcomponent(
        modules = {

                // Hilt ViewModel
                app.hilt.modules.ViewModelModule.class, HiltWrapper_HiltViewModelFactory_ViewModelModule.class,

                // 自动生成
                ViewModelScopeModule02.class, ViewModelScopeModule04.class, ViewModelScopeModule05.class, ViewModelScopeModule06.class,
                ViewModelScopeModule07.class, ViewModelScopeModule08.class, ViewModelScopeModule09.class, ViewModelScopeModule10.class,
                ViewModelScopeModule11.class, ViewModelScopeModule12.class,
                ViewModelScopeModule13.class, ViewModelScopeModule14.class, RepositoryModule.class, ViewModelScopeModule15.class,

                ViewModelScopeModule01.class, ViewModelScopeModule03.class
        }
)
@ViewModelScoped
public abstract class ViewModelSubcomponent implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
}
