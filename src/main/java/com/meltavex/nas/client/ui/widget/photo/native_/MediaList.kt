/*
 * Shows remote media in a RecyclerView hosted inside Compose. The adapter takes its items from the
 * given view model and its host from a MainViewModel. That MainViewModel is found through the
 * shared BaseViewModel.record map. It comes from the recorded back stack entry when one is
 * recorded, and otherwise from the current owner, in which case a new record is written.
 */
package com.meltavex.nas.client.ui.widget.photo.native_

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.viewmodel.BaseRemoteMediaViewModel
import com.meltavex.nas.client.viewmodel.MainViewModel

/**
 * 用 RecyclerView 展示媒体列表
 */
@Composable
fun MediaList(modifier: Modifier, vm: BaseRemoteMediaViewModel?) {
    // remember keeps a single adapter across recompositions, so the one set on the RecyclerView is
    // the one that update changes.
    val adapter = remember {
        RemoteFileAdapter()
    }
    val m = getNavController()?.let { navController ->
        val key = MainViewModel::class.java.name
        var record = BaseViewModel.record[key]

        // With no current route, no record can be written, so the lookup yields null and host
        // stays null.
        val route = navController.currentBackStackEntry?.destination?.route
            ?: return@let null
        if (record != null) {
            // 记录的页面已不在回退栈时，改用当前的 ViewModelStoreOwner
            val entry = try {
                // getBackStackEntry throws when the recorded route has left the back stack. The
                // catch then records the current route with the new view model's hash.
                navController.getBackStackEntry(record.screen)
            } catch (e: Exception) {
                val k =
                    runCatching { hiltViewModel<MainViewModel>() }.getOrElse {
                        null
                    }
                if(k == null){
                    return@let null
                }else {
                    BaseViewModel.record[key] =
                        BaseViewModel.Companion.RecordInfo(route, k.hashCode())
                    return@let k
                }
            }
            // A destroyed entry yields null instead of a view model scoped to it.
            if (entry.maxLifecycle == Lifecycle.State.DESTROYED) {
                null
            } else {
                runCatching { hiltViewModel<MainViewModel>(entry) }.getOrElse {
                    null
                }
            }
        } else {
            val k =
                runCatching { hiltViewModel<MainViewModel>() }.getOrElse {
                    null
                }
            if(k == null){
                null
            }else {

                BaseViewModel.record[key] =
                    BaseViewModel.Companion.RecordInfo(route, k.hashCode())
                k
            }
        }
    }
    val host =
        m?.deviceAPHolder?.currentHost?.collectAsState()?.value
    // A null view model gives an empty list.
    val itemList = vm?.data?.collectAsState()?.value ?: emptyList()
    // update runs again on each recomposition and pushes the latest host and list into the
    // adapter.
    AndroidView(
        factory = { RecyclerView(it).apply { setAdapter(adapter) } },
        modifier = modifier,
        update = {
            adapter.host = host
            adapter.list = itemList
        },
    )
}
