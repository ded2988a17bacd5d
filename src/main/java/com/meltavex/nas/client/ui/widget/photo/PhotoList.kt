/*
 * Renders a remote media list from a view model's state flows. It shows a loading spinner, an
 * error page, a pull-to-refresh empty page, a grouped list or an ungrouped list, depending on the
 * refresh state, the data and the group type. While data is composed, a back-press handler leaves
 * pick mode. One remembered lazy list state is restored from the model's saved first-visible index
 * and offset and handed to both list variants. A bottom filter sends group-type changes back to
 * the model together with the current first visible index.
 */
package com.meltavex.nas.client.ui.widget.photo

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import com.meltavex.nas.client.ui.media.EmptyPage
import com.meltavex.nas.client.ui.media.ErrorPage
import com.meltavex.nas.client.ui.widget.photo.group.GroupedMediaList
import com.meltavex.nas.client.viewmodel.BaseRemoteMediaViewModel
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateProgress
import com.telvevel.base.ui.widget.Loading
import com.telvevel.base.ui.widget.click
import com.telvevel.base.util.common.addBackPressCallback
import com.telvevel.base.util.common.removeBackPressCallback
import com.telvevel.base.util.common.toast
import com.telvevel.protocol.model.response.GroupType
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

@Composable
fun PhotoList(
  modifier: Modifier,
  model: BaseRemoteMediaViewModel?,
  emptyPage: (@Composable () -> Unit)? = null
) {
  val activity = LocalContext.current as? Activity
  val refreshState = model?.refreshDataState?.collectAsState()?.value
  val type = model?.groupType?.collectAsState()?.value
  // Type ALL reads the full data flow and every other type reads the render-group flow; with a
  // null model the type is null, so data comes out null as well.
  val data = if (type == GroupType.ALL) {
    model?.data?.collectAsState()?.value
  } else {
    model?.renderGroupData?.collectAsState()?.value
  }
  val coroutineScope = rememberCoroutineScope()

  // region back
  DisposableEffect(data) {
    // Keyed on data, so each change of data disposes the previous effect and registers again under
    // the same tag. The lambda's result is the pick state before toggling: true when pick mode was
    // on (and is now turned off), false otherwise.
    activity?.addBackPressCallback(20, "list_pick_mode") {
      (model?.pickState?.value == true).apply {
        if (this) {
          model?.togglePickState()
        }
      }
    }
    onDispose {
      // Removal is by tag, so this string must match the one passed when the callback was added.
      activity?.removeBackPressCallback("list_pick_mode")
    }
  }
  // endregion

  Box(
    modifier = modifier,
    contentAlignment = Alignment.TopStart
  ) {
    // A null model or unset state falls back to index 0 and offset 0, the top of the list.
    val initialFirstItem =
      model?.firstVisibleIndexState?.collectAsState()?.value ?: 0
    val initialOffsetScroll =
      model?.firstVisibleOffsetState?.collectAsState()?.value ?: 0
    val firstItemIndexState = rememberLazyListState()

    // Keyed on the remembered list state, so this restore runs once when the state is created;
    // later emissions of the saved index or offset do not scroll the list again.
    LaunchedEffect(firstItemIndexState) {
      firstItemIndexState.scrollToItem(initialFirstItem, initialOffsetScroll)
    }

    when {
      // Branch order matters: a refresh in progress or a failed refresh wins over any data, and
      // the empty check comes before the type check, so null type with null data shows the empty
      // page.
      refreshState is StateProgress -> {
        Box(
          modifier = Modifier.fillMaxSize(),
          contentAlignment = Alignment.Center
        ) {
          Loading(
            modifier = Modifier.align(Alignment.Center)
              .size(100.dp),
            color = Color.Transparent,
            secondColor = Color.Black.copy(alpha = 0.2f)
          )
        }
      }

      refreshState is StateFailed -> {
        ErrorPage(
          modifier = Modifier
            .fillMaxSize()
            .click {
              // Tapping anywhere on the error page calls fetchData with true to retry.
              model?.fetchData(true)
            }
        )
      }

      data.isNullOrEmpty() -> {
        val swipeDataState = model?.swipeDataState?.collectAsState()?.value
        val swipeRefreshState = rememberSwipeRefreshState(
          isRefreshing = swipeDataState is StateProgress
        )
        // The 50dp bottom padding keeps the swipe area above the band where the filter (36dp tall,
        // 7dp from the bottom) can still appear for types other than ALL and DAY.
        SwipeRefresh(
          state = swipeRefreshState,
          onRefresh = {
            coroutineScope.launch {
              model?.fetchData(isRefresh = true, isSwipe = true)
            }
          },
          modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 50.dp)
        ) {
          if (emptyPage != null) {
            emptyPage()
          } else {
            EmptyPage(Modifier.fillMaxSize())
          }
        }
      }

      type == null -> {
        // Reached only with non-empty data but no group type yet, and draws nothing visible.
        Spacer(Modifier)
      }

      type != GroupType.ALL -> {
        val swipeDataState = model?.swipeDataState?.collectAsState()?.value
        val context = LocalContext.current
        // Collects swipe state for as long as this branch stays composed and restarts when type
        // changes. Each StateFailed shows its message as a toast, and other states are ignored.
        LaunchedEffect(type) {
          model?.swipeDataState
            ?.onEach {
              when (it) {
                is StateFailed -> toast(context, it.message)
                else -> {}
              }
            }
            ?.collect()
        }
        val swipeRefreshState = rememberSwipeRefreshState(
          isRefreshing = swipeDataState is StateProgress
        )
        SwipeRefresh(
          modifier = Modifier.fillMaxSize(),
          state = swipeRefreshState,
          onRefresh = {
            coroutineScope.launch {
              model?.fetchData(isRefresh = true, isSwipe = true)
            }
          }
        ) {
          // Shares the same list state as the ungrouped branch, so switching types keeps one
          // scroll state object.
          GroupedMediaList(
            Modifier
              .fillMaxSize(),
            lazyListState = firstItemIndexState,
            model = model,
            groupType = type,
            threshold = 5
          )
        }
      }

      else -> {
        val swipeDataState = model?.swipeDataState?.collectAsState()?.value
        val context = LocalContext.current
        // Same failure toast as the grouped branch, so a failed swipe is reported in both list
        // modes.
        LaunchedEffect(type) {
          model?.swipeDataState
            ?.onEach {
              when (it) {
                is StateFailed -> toast(context, it.message)
                else -> {}
              }
            }
            ?.collect()
        }
        val swipeRefreshState = rememberSwipeRefreshState(
          isRefreshing = swipeDataState is StateProgress
        )
        SwipeRefresh(
          state = swipeRefreshState,
          onRefresh = {
            coroutineScope.launch {
              model?.fetchData(isRefresh = true, isSwipe = true)
            }
          },
          modifier = Modifier.fillMaxSize()
        ) {
          MediaNoGroup(
            Modifier
              .fillMaxSize(),
            model = model,
            lazyListState = firstItemIndexState,
            minUnloadRows = 5
          )
        }
      }
    }

    // Returning here skips the filter only for ALL and DAY with no data. For any other type the
    // filter stays visible even when the list is empty.
    if ((type == GroupType.ALL || type == GroupType.DAY) && data.isNullOrEmpty()) {
      return@Box
    }

    // region 底部Tab
    MediaTypeFilter(
      modifier = Modifier
        .padding(bottom = 7.dp)
        .align(Alignment.BottomCenter)
        .widthIn(min = 284.dp)
        .height(36.dp),
      pickState = model?.pickState,
      groupType = model?.groupType,
      click = { type ->
        if (refreshState !is StateProgress) {
          // Clicks are ignored during a full refresh. Otherwise the new type and the current first
          // visible index are passed to the model together.
          model?.changeMediaGroupType(type, firstItemIndexState.firstVisibleItemIndex)
        }
      }
    )
    // endregion
  }
}
