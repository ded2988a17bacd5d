// Stand-in for androidx.hilt.lifecycle.ViewModelFactoryModules (hilt-lifecycle-viewmodel 1.0.0-alpha03, not served).
package androidx.hilt.lifecycle;

import dagger.Module;
import dagger.hilt.migration.DisableInstallInCheck;

/**
 * Stands in for androidx.hilt.lifecycle.ViewModelFactoryModules of
 * androidx.hilt:hilt-lifecycle-viewmodel 1.0.0-alpha03, which no registry serves. The app's
 * component lists the two modules by class only; the view model factories come from Hilt's own
 * DefaultViewModelFactories, so the modules add no bindings.
 */
public final class ViewModelFactoryModules {

    @Module
    @DisableInstallInCheck
    public abstract static class ActivityModule {
    }

    @Module
    @DisableInstallInCheck
    public abstract static class FragmentModule {
    }
}
