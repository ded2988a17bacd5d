/*
 * Passes the current view value on to the pick view model, and does nothing when the model is
 * null.
 */
package com.meltavex.nas.client.ui.media_detail

import com.meltavex.nas.client.viewmodel.BasePickViewModel
import com.meltavex.nas.client.viewmodel.IMedia

fun updatePickView(model: BasePickViewModel<out IMedia>?, currentView: Int) {
    model?.updateCurrentView(currentView)
}
