/*
 * Hilt-provided view model that holds the currently selected main tab in a state flow; observers
 * collect the flow to react to tab changes.
 */
package com.meltavex.nas.client.viewmodel;

import androidx.compose.runtime.internal.StabilityInferred;

import com.meltavex.nas.client.ui.main.MainTabPage;
import com.meltavex.nas.client.ui.main.MainTabPhoto;

import dagger.hilt.android.lifecycle.HiltViewModel;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
@HiltViewModel
public final class HomeViewModel extends BaseViewModel {
    public static final int $stable = 8;
    /**
     * Starts on the photo tab and is exposed as mutable, so any holder can assign a new value to
     * switch the selection.
     */
    @NotNull
    private final MutableStateFlow<MainTabPage> page = StateFlowKt.MutableStateFlow(MainTabPhoto.INSTANCE);

    @NotNull
    public final MutableStateFlow<MainTabPage> getPage() {
        return this.page;
    }
}
