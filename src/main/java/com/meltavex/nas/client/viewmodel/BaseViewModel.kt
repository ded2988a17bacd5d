/*
 * Lets a view model watch one sync state flow at a time and call onSyncComplete whenever that flow
 * emits a StateComplete value.
 */
package com.meltavex.nas.client.viewmodel

import androidx.lifecycle.viewModelScope
import com.telvevel.base.model.State
import com.telvevel.base.model.StateComplete
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

abstract class BaseViewModel : com.meltavex.app_ui_base.viewmodel.BaseViewModel() {

    private var syncState: StateFlow<State>? = null
    private var bindJob: Job? = null

    fun bindSyncState(syncState: StateFlow<State>?) {
        // Binding the same flow again is a no-op, so its collection is not restarted.
        if (this.syncState == syncState) return
        this.syncState = syncState
        // Cancelling first means a null argument simply unbinds.
        bindJob?.cancel()
        if (syncState == null) return
        bindJob = viewModelScope.launch {
            syncState.onEach {
                if (it is StateComplete) onSyncComplete()
            }.collect()
        }
    }

    open fun onSyncComplete() {}
}
