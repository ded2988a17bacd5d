/*
 * Asks the view model, if any, to fetch data, passing false; a null view model does nothing.
 */
package com.meltavex.nas.client.ui.widget.photo

import com.meltavex.nas.client.viewmodel.BaseRemoteMediaViewModel

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchMediaNoGroupData(vm: BaseRemoteMediaViewModel?) {
    vm?.fetchData(false)
}
