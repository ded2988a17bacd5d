/*
 * Forwards the current view value to the remote media view model and skips a null model.
 */
package com.meltavex.nas.client.ui.media_detail

import com.meltavex.nas.client.viewmodel.BaseRemoteMediaViewModel

fun updateRemoteView(model: BaseRemoteMediaViewModel?, currentView: Int) {
    model?.updateCurrentView(currentView)
}
