/*
 * Backs a screen that browses media files on a remote device. For day and flat grouping it loads
 * files in pages of 50 into a flat list and turns them into render rows: a title row per date and
 * then rows of columnSizeInRow files. For month and year grouping it fetches ready-made groups
 * instead. fetchDataAsync is the central path: it picks a refresh, swipe or load-more state flow,
 * calls the fetch use case, updates the flat list and the statistics, and publishes rows to the
 * per-grouping cache and to renderGroupData. changeMediaGroupType and groupClick switch the
 * grouping and work out which row to scroll to. Selection, the detail-page index and the popup
 * flag are separate StateFlows changed by small toggle methods, and fetches started here share one
 * fetchJob, so starting one cancels the one before.
 */
package com.meltavex.nas.client.viewmodel

import android.content.Context
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.nas.client.domain.user_case.GetDeviceInfoUseCase
import com.telvevel.base.model.State
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateIdle
import com.telvevel.base.model.StateProgress
import com.telvevel.base.model.StateSuccess
import com.telvevel.base.util.time.getCurrentTime
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient
import com.telvevel.client.base.domain.model.UserSpace
import com.telvevel.client.base.domain.use_case.FetchRemoteRecourseUseCase
import com.telvevel.protocol.model.response.GroupType
import com.telvevel.protocol.model.response.GroupedRemoteFileData
import com.telvevel.protocol.model.response.RemoteAlbum
import com.telvevel.protocol.model.response.RemoteFile
import com.telvevel.protocol.model.response.RenderForMediaData
import logging.AppLogger
import java.util.Calendar
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses supply the delete operation and the number of files per grid row; everything else is
 * shared.
 */
abstract class BaseRemoteMediaViewModel(
    private val getDeviceInfoUseCase: GetDeviceInfoUseCase,
    private val fetchRemoteRecourseUseCase: FetchRemoteRecourseUseCase,
    val deviceAPHolder: DeviceAPHolder
) : BaseViewModel() {


    abstract suspend fun deleteRemoteFile(context: Context?, files: List<RemoteFile>?)

    /**
     * Files per grid row. It must be positive, because fillInRow moves forward by this many files
     * for each row and changeMediaGroupType divides a flat index by it.
     */
    abstract val columnSizeInRow: Int

    /* 刷新数据的状态 */
    private val _refreshDataState = MutableStateFlow<State>(StateIdle)
    /**
     * Set by fetchDataAsync for non-swipe refreshes; a swipe overrides it.
     */
    val refreshDataState: StateFlow<State> = _refreshDataState


    /* 滑动刷新数据的状态 */
    private val _swipeDataState = MutableStateFlow<State>(StateIdle)
    val swipeDataState: StateFlow<State> = _swipeDataState

    /* 加载更多数据的状态 */
    private val _loadMoreDataState = MutableStateFlow<State>(StateIdle)
    /**
     * Set by fetchDataAsync when it is neither a refresh nor a swipe.
     */
    val loadMoreDataState: StateFlow<State> = _loadMoreDataState
    /**
     * Shared by fetchData and changeMediaGroupType; each launch cancels the previous job, so only
     * the latest fetch can publish its result.
     */
    private var fetchJob : Job? = null

    /**
     * null while month or year grouping is shown, false once a page returned fewer than 50 files
     * or a load-more found nothing to request, and true after a full page.
     */
    private val _hasMoreState = MutableStateFlow<Boolean?>(null)
    val hasMoreState: StateFlow<Boolean?> = _hasMoreState

    /**
     * Holds the keys "video" and "image" with counts over every loaded file, recomputed after each
     * day or flat fetch.
     */
    private val _countStatistics = MutableStateFlow<Map<String, Int>?>(null)
    val countStatistics: StateFlow<Map<String, Int>?> = _countStatistics

    /* 是否处于选择状态 */
    private val _pickState = MutableStateFlow(false)
    val pickState: StateFlow<Boolean> = _pickState

    /* 选择的文件 */
    private val _pickFileState = MutableStateFlow<Set<RemoteFile>>(setOf())
    val pickFileState: StateFlow<Set<RemoteFile>> = _pickFileState

    /**
     * Scroll target for the list. Its meaning depends on the grouping: a row index into
     * renderGroupData, or a grid row of the flat list in ALL mode.
     */
    private val _firstVisibleIndexState = MutableStateFlow(0)
    val firstVisibleIndexState: StateFlow<Int> = _firstVisibleIndexState

    private val _firstVisibleOffsetState = MutableStateFlow(0)
    val firstVisibleOffsetState: StateFlow<Int> = _firstVisibleOffsetState


    /* 分组方式 */
    private val _groupType = MutableStateFlow(GroupType.DAY)
    val groupType: StateFlow<GroupType> = _groupType


    /* 空间的pop */
    val _spacePopFlag = MutableStateFlow(false)
    val spacePopFlag: StateFlow<Boolean> = _spacePopFlag

    /* 查看的相册 */
    val _album = MutableStateFlow<RemoteAlbum?>(null)
    val album: StateFlow<RemoteAlbum?> = _album

    /* 当前查看的空间 */
    val _currentSpace = MutableStateFlow<UserSpace?>(null)
    val currentSpace: StateFlow<UserSpace?> = _currentSpace

    /**
     * Per-grouping row caches. groupDayData starts from the day cache on load-more, and ALL
     * grouping writes into the day cache too.
     */
    val _groupDataByDay = MutableStateFlow(emptyList<RenderForMediaData>())
    val _groupDataByMonth = MutableStateFlow(emptyList<RenderForMediaData>())
    val _groupDataByYear = MutableStateFlow(emptyList<RenderForMediaData>())


    /* 当前用于渲染的数据 */
    val _renderGroupData = MutableStateFlow(emptyList<RenderForMediaData>())
    val renderGroupData: StateFlow<List<RenderForMediaData>> = _renderGroupData


    /**
     * Every file loaded so far, across pages in request order. Its size drives the page number and
     * the has-more check.
     */
    val _data = MutableStateFlow(emptyList<RemoteFile>())
    val data: StateFlow<List<RemoteFile>> = _data
    private val _dataWrapper = MutableStateFlow(emptyList<RemoteFileWrapper>())
    /**
     * Exposed as the mutable flow itself, so outside code can also assign it.
     */
    val dataWrapper = _dataWrapper

    /**
     * Index in _data of the file opened in the detail page, or 0 if that file was not found.
     */
    var initView = 0
        private set

    /**
     * Rebuilds the wrapper list each time _data emits; collection lasts as long as viewModelScope.
     */
    init {
        viewModelScope.launch {
            _data.onEach { data ->
                _dataWrapper.value = data.map { f ->
                    RemoteFileWrapper(remoteFile = f)
                }
            }.collect()
        }
    }


    /**
     * Appends one date group to rows: an optional title row holding the whole list, then slices of
     * up to columnSizeInRow files. With columnSizeInRow 4 and 10 files the slices are [0,4), [4,8)
     * and [8,10). Every row copies its date from the first file and its count from the full group
     * size.
     */
    private fun fillInRow(
        type: GroupType,
        rows: MutableList<RenderForMediaData>,
        list: List<RemoteFile>,
        withTitle: Boolean
    ) {
        // An empty group adds nothing, not even a title.
        if (list.isEmpty()) return
        if (withTitle)
            rows.add(
                RenderForMediaData(
                    data = GroupedRemoteFileData(
                        year = list.firstOrNull()?.year,
                        month = list.firstOrNull()?.month,
                        day = list.firstOrNull()?.day,
                        albumId = _album.value?.id,
                        count = list.size,
                        list = list,
                        isTitle = true

                    ),
                    isTitle = true,
                    title = list.firstOrNull()?.let { f ->
                        generateDisplayTitle(type, f.year, f.month, f.day)
                    }

                )
            )
        var s = 0
        while (true) {
            // Clamping keeps the final, shorter slice inside the list.
            val e = (columnSizeInRow + s).coerceIn(0, list.size)
            rows.add(
                RenderForMediaData(
                    data = GroupedRemoteFileData(
                        year = list.firstOrNull()?.year,
                        month = list.firstOrNull()?.month,
                        day = list.firstOrNull()?.day,
                        albumId = _album.value?.id,
                        count = list.size,
                        list = list.subList(s, e),
                        isTitle = false

                    ),
                    isTitle = false,
                    title = null
                )
            )
            // Stops after the slice that reaches the end, so no empty row is added.
            if (e >= list.size) return
            s = e
        }
    }

    /**
     * 生成显示的标题
     */
    private fun generateDisplayTitle(
        type: GroupType,
        year: Int?,
        month: Int?,
        day: Int?
    ): AnnotatedString? {
        // 检查关键参数是否为空
        if (year == null) {
            return null
        }
        if (month == null) {
            return null
        }
        if (day == null) {
            return null
        }
        // Returns null if any date part is missing. Otherwise it compares local midnight of the
        // target date with local midnight of now from getCurrentTime. The today and yesterday
        // labels are used only in DAY grouping, and a year is shown only when it differs from the
        // current year or the grouping is MONTH.
        val calendar = Calendar.getInstance()
        val now = getCurrentTime()
        calendar.timeInMillis = now
        // Truncating to midnight makes today the start of the current local day for the range
        // checks below.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val today = calendar.timeInMillis
        val currentYear = calendar.get(Calendar.YEAR)

        // 设置目标日期
        calendar.set(Calendar.YEAR, year)
        calendar.set(
            Calendar.MONTH,
            month - 1
        ) // 假设month是1-based索引
        calendar.set(Calendar.DAY_OF_MONTH, day)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val targetDateInMillis = calendar.timeInMillis

        // 比较年份
        val isCurrentYear = currentYear == year

        // 获取今天的 00:00:00 时间戳（毫秒）
        val startOfToday = today

        // 明天的 00:00:00 时间戳（毫秒）
        val endOfToday = startOfToday + TimeUnit.DAYS.toMillis(1)


        // Half-open range: a target at midnight of the current day counts as today, and tomorrow's
        // midnight does not.
        val isToday = targetDateInMillis in startOfToday until endOfToday

        // 检查昨天的日期
        val startOfYesterday = startOfToday - TimeUnit.DAYS.toMillis(1)
        val endOfYesterday = startOfToday
        val isYesterday = targetDateInMillis in startOfYesterday until endOfYesterday

        val builder = AnnotatedString.Builder()
        // MONTH titles show the year in the secondary colour, then the month bold in the main
        // colour. The second style is pushed on top of the first, so it applies to the month text
        // only.
        if (type == GroupType.MONTH) {
            builder.pushStyle(
                SpanStyle(
                    color = secondTextColor,
                    fontSize = 16.sp
                )
            )
            builder.append("$year\u5e74 ")
            builder.pushStyle(
                SpanStyle(
                    color = mainTextColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            )
            builder.append("$month\u6708")
        } else {
            builder.pushStyle(
                SpanStyle(
                    color = mainTextColor,
                    fontSize = 12.sp,
                )
            )

            // Every grouping except MONTH ends up here, including YEAR, which gets a month-and-day
            // or full-date label just like DAY groups outside today and yesterday.
            val s = if (isToday && type == GroupType.DAY) {
                "\u4eca\u5929"
            } else if (isYesterday && type == GroupType.DAY)
                "\u6628\u5929"
            else if (isCurrentYear)
                "${month}\u6708${day}\u65e5"
            else "${year}\u5e74${month}\u6708${day}\u65e5"


            builder.append(s)


        }


        return builder.toAnnotatedString()


    }


    /**
     * Builds the day rows for a freshly fetched page. On refresh it starts empty. On load-more it
     * continues the cached rows, and when the page's first date equals the last row's date, new
     * files join that group instead of opening a new titled group. groupBy keeps the order in
     * which dates first appear in the page.
     */
    private fun groupDayData(
        type: GroupType,
        list: List<RemoteFile>,
        isFirst: Boolean,
    ): List<RenderForMediaData> {
        // 渲染数据 - 用于渲染的内容
        val renderData = _groupDataByDay.value.toMutableList()
        // 将数据根据日期(YYYY-M/MM-D/DD)分组

        val gp = list.groupBy { "${it.year}-${it.month}-${it.day}" }.entries.toMutableList()
        if (isFirst) {
            AppLogger.getLogger("REMOTE_VM")
                .info("处理日级别分组数据 -> 刷新")
            // Refresh discards the cached rows, so only this page's groups remain.
            renderData.clear()
        } else if (renderData.isNotEmpty()) {

            val lastRow = renderData.last()
            val key = "${lastRow.data.year}-${lastRow.data.month}-${lastRow.data.day}"
            // Needs at least one group. fetchDataAsync returns early on an empty load-more page,
            // so this is never reached with an empty list.
            val firstItem = gp.removeAt(0)
            val firstList = firstItem.value.toMutableList()
            // 1. 判断是否在同一天
            val isSameDay = firstItem.key == key
            AppLogger.getLogger("REMOTE_VM")
                .info("处理日级别分组数据 -> 加载更多, isSameDay:$isSameDay")
            if (isSameDay) {
                // The day's title row takes the new files too, so it holds the whole group.
                val titleIndex = renderData.indexOfLast { r -> r.isTitle }
                // The title row is found by searching back for the last title, which is the title
                // of the current last group.
                if (titleIndex >= 0) {
                    val titleRow = renderData[titleIndex]
                    val mergedList = titleRow.data.list + firstItem.value
                    renderData[titleIndex] = titleRow.copy(
                        data = titleRow.data.copy(list = mergedList, count = mergedList.size)
                    )
                }
                // 2. 在同一天, 看看最后一行是否已满, 未满则用新数据填充
                val isLastRowFull = lastRow.data.list.size == columnSizeInRow
                val shouldFillRowItems = !isLastRowFull
                AppLogger.getLogger("REMOTE_VM")
                    .info("处理日级别分组数据 -> 加载更多, 填充最后一行:$shouldFillRowItems")
                if (shouldFillRowItems) {
                    val itemsNeedFill = columnSizeInRow - lastRow.data.list.size
                    val realFillCount = min(itemsNeedFill, firstList.size)
                    val lastRawDataList = lastRow.data.list.toMutableList()
                    repeat(realFillCount) {
                        val firstItemInSecondList = firstList.removeAt(0)
                        lastRawDataList.add(firstItemInSecondList)
                    }
                    // 先移除老的
                    renderData.remove(lastRow)
                    // 填充数据
                    renderData.add(lastRow.copy(data = lastRow.data.copy(list = lastRawDataList)))

                }
                // 3. 在同一天, 然后去渲染剩下的数据
                if (firstList.isNotEmpty()) {
                    fillInRow(type, renderData, firstList, false)
                }
            } else {
                // 不在同一天, 作为新的分组渲染
                fillInRow(type, renderData, firstList, true)
            }

        }
        // 4. 其余分组带标题渲染
        gp.forEach { g ->
            fillInRow(type, renderData, g.value, true)
        }
        // If the cache was empty on load-more, no group was taken off gp and every group gets a
        // title here.
        return renderData
    }


    /**
     * 改变日期分组展示的分组方式
     * @param type 分组模式
     * @param index 在窗口中的第一个数据的下标
     * @param group 在窗口中的第一个数据的日期
     */
    fun changeMediaGroupType(
        type: GroupType?,
        index: Int? = null,
        group: DateGroup? = null,
    ) {
        // Does nothing for a null type or the grouping already shown.
        if (type == null)
            return
        if (_groupType.value == type)
            return
        val originType = _groupType.value
        // Month and year views end pick mode, which also clears the selection.
        if (type == GroupType.MONTH || type == GroupType.YEAR) {
            togglePickState(false)
        }
        val i = index ?: 0
        // DAY to ALL reuses loaded data without a fetch. It takes the first file of the visible
        // row, or of the next row if the visible one is a title, and turns that file's flat index
        // into a grid row. For example, with 4 per row, flat index 5 gives row 1. An unknown file
        // gives 0.
        if (originType == GroupType.DAY && type == GroupType.ALL) {
            // DAY-ALL
            val d = _renderGroupData.value.getOrNull(i)
            val data = if (d?.isTitle == true)
                null
            else d
            val originData = data ?: _renderGroupData.value.getOrNull(i + 1)
            val file = originData?.data?.list?.firstOrNull()
            _firstVisibleIndexState.value = _data.value.indexOfFirst { f ->
                f.path == file?.path
            }.let { if (it < 0) null else it }?.let { it / columnSizeInRow } ?: 0 // 比如current: 0 -> 0, current: 5 -> 1
            _groupType.value = type

        } else if (originType == GroupType.ALL && type == GroupType.DAY) {
            // ALL-DAY
            val file = _data.value.getOrNull(columnSizeInRow * i)
            val firstIndex = _renderGroupData.value.indexOfFirst { data ->
                if (data.isTitle) false
                else {
                    data.data.list.any { d -> d.path == file?.path }
                }
            }.let { if (it < 0) null else it } ?: 0

            _firstVisibleIndexState.value =
                if (firstIndex > 0) {
                    val lastFile = _renderGroupData.value.getOrNull(firstIndex - 1)
                    if (lastFile?.isTitle == true)
                        firstIndex - 1
                    else firstIndex
                } else firstIndex
            _groupType.value = type

        } else {
            // Every other switch refetches from page 0. The target date comes from the explicit
            // group or from the row at index, with -1 for missing parts.
            _groupType.value = type
            val targetDate = group ?: index?.let { it ->
                _renderGroupData.value.getOrNull(it)?.data?.let { d ->
                    DateGroup(day = d.day ?: -1, month = d.month ?: -1, year = d.year ?: -1)
                }
            }
            fetchJob?.cancel()
            fetchJob = viewModelScope.launch(Dispatchers.IO) {
                try {
                    var toIndex = 0
                    val list = fetchDataAsync(true)
                    // Only month and year targets are searched. For MONTH the match is on year
                    // alone or on year and month, depending on how the two types' value fields
                    // compare. For YEAR the match is on year alone. With no match, or a DAY or ALL
                    // target, the scroll goes to row 0.
                    if (type != GroupType.DAY && type != GroupType.ALL) {
                        if (targetDate == null) {
                            toIndex = 0
                        } else {
                            list?.apply {
                                var tempIndex = toIndex
                                for (data in this.withIndex()) {
                                    val isCurrent = when {
                                        originType.value > type.value && type == GroupType.MONTH -> {
                                            data.value.data.year == targetDate.year
                                        }

                                        originType.value < type.value && type == GroupType.MONTH -> {
                                            data.value.data.year == targetDate.year &&
                                                    data.value.data.month == targetDate.month

                                        }

                                        originType.value < type.value && type == GroupType.YEAR -> {
                                            data.value.data.year == targetDate.year
                                        }

                                        else -> false
                                    }
                                    if (isCurrent) {
                                        tempIndex = data.index
                                        break
                                    }
                                }
                                toIndex = tempIndex
                            }
                        }
                    }
                    // Written from the IO dispatcher; StateFlow values can be set from any thread.
                    _firstVisibleIndexState.value = toIndex

                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * A load-more is ignored while a swipe refresh is running. Any other call cancels the running
     * fetch before starting its own.
     */
    fun fetchData(isRefresh: Boolean = true, isSwipe: Boolean = false) {
        if (!isRefresh && swipeDataState.value is StateProgress) {
            return
        }
        fetchJob?.cancel()
        fetchJob =  viewModelScope
            .launch {
                // Exceptions are dropped here; fetchDataAsync has already reported failures
                // through the state flows.
                try {
                    fetchDataAsync(isRefresh,isSwipe)
                } catch (e: Exception) {
                }
            }
    }

    // 请求数据并返回分组后的渲染数据
    suspend fun fetchDataAsync(isRefresh: Boolean,isSwipe: Boolean = false):List<RenderForMediaData>? {
        // Swipe takes priority over refresh when choosing which state flow reports progress. The
        // returned rows are null when nothing was fetched or the fetch failed, and empty for an
        // empty load-more page.
        return withContext(Dispatchers.IO) {
        val stateFlow = if(isSwipe) _swipeDataState else if (isRefresh) _refreshDataState else _loadMoreDataState
        var progress: State? = null
        try {
            val type = _groupType.value
            val gp: List<RenderForMediaData>
            when (type) {
                GroupType.DAY, GroupType.ALL -> {
                    if (!isRefresh) {
                        // Pages hold 50 files, so a loaded count that is not a multiple of 50
                        // means the last page is already in. For example, 120 loaded files send no
                        // request and set hasMore to false, while 100 loaded files request page 2.
                        if (_data.value.size % 50 != 0 || _hasMoreState.value == false) {
                            if (_hasMoreState.value != false)
                                _hasMoreState.value = false
                            AppLogger.getLogger("REMOTE_VM")
                                .info("最后一页了，不请求")
                            return@withContext null
                        }
                    }
                    val page = if (isRefresh) 0 else _data.value.size / 50
                    // The progress instance is kept so the error path can tell whether a newer
                    // fetch has since replaced it.
                    stateFlow.value = StateProgress().also { p -> progress = p }
                    val it = fetchRemoteRecourseUseCase.invoke(
                        _currentSpace.value?.remotePath,
                        _album.value?.id,
                        page, 50
                    )
                    // An empty refresh still goes on, which clears the loaded files and publishes
                    // empty rows.
                    if (it.isEmpty()) {
                        AppLogger.getLogger("REMOTE_VM")
                            .info("请求数据为空，没有下一页了")
                        _hasMoreState.value = false
                        if (!isRefresh) {
                            stateFlow.value = StateSuccess()
                            return@withContext emptyList() // 返回空列表而不是null
                        }
                    } else {
                        // A full page of 50 is taken to mean more may follow.
                        _hasMoreState.value = it.size >= 50
                    }
                    AppLogger.getLogger("REMOTE_VM")
                        .info(
                            "请求日级别数据完成 -> album:${_album.value?.id}, page:${page}"
                        )
                    val newData = _data.value.toMutableList()
                    // Refresh replaces the flat list and load-more appends to it. Only the new
                    // page goes to groupDayData, which merges it into the cached rows.
                    if (isRefresh) newData.clear()
                    newData.addAll(it)
                    _data.value = newData
                    _countStatistics.value =
                        mapOf(
                            "video" to _data.value.count { r -> r.isVideo },
                            "image" to _data.value.count { r -> r.isImage }
                        )
                    gp = groupDayData(type, it, isRefresh)

                }

                else -> {
                    // Grouped results are not paged, so has-more is unknown.
                    _hasMoreState.value = null
                    stateFlow.value = StateProgress().also { p -> progress = p }

                    val g = fetchRemoteRecourseUseCase.getGroupData(
                        _currentSpace.value?.remotePath,
                        _album.value?.id,
                        type
                    )

                    // Each group becomes a title row and one content row that share the same group
                    // data.
                    gp = g.flatMap { g ->
                        listOf(
                            RenderForMediaData(
                                data = g,
                                isTitle = true,
                                title = generateDisplayTitle(type, g.year, g.month, g.day)
                            ),
                            RenderForMediaData(
                                data = g,
                                isTitle = false,
                                title = null
                            )
                        )
                    }
                }
            }
            // ALL and DAY both store their rows in the day cache.
            val flow = when (type) {
                GroupType.YEAR -> _groupDataByYear
                GroupType.MONTH -> _groupDataByMonth
                else -> _groupDataByDay
            }
            flow.value = gp
            _renderGroupData.value = gp
            stateFlow.value = StateSuccess()
            return@withContext gp
        } catch (e: Exception) {
            // A cancelled fetch, or one failing with the "Mutex is not locked" message, resets to
            // idle rather than failed, unless a newer fetch has already replaced its progress. The
            // swipe state is reset as well as the chosen one.
            if (e is CancellationException || e.message?.contains("Mutex is not locked") == true) {
                if (progress != null && stateFlow.value === progress) {
                    _swipeDataState.value = StateIdle
                    stateFlow.value = StateIdle
                }
                return@withContext null
            }
            // A failed non-swipe refresh clears what is shown; a failed swipe or load-more keeps
            // the current rows.
            if (!isSwipe && isRefresh) {
                _renderGroupData.value = emptyList()
            }
            stateFlow.value = StateFailed(message = e.message ?: "请求失败")
            AppLogger.getLogger("REMOTE_VM")
                .error("获取数据失败: ${e.message}")
            return@withContext null
        }
        }
    }


    /**
     * Cached device info; once set, initDevice does nothing more.
     */
    private val device = MutableStateFlow<NasDeviceInfoInClient?>(null)

    /**
     * Index into _data of the file shown in the detail page.
     */
    private val _currentView = MutableStateFlow(0)
    val currentView: StateFlow<Int> = _currentView

    fun updateCurrentView(current:Int){
        _currentView.value = current
    }
    /**
     * null when the index is outside the loaded files.
     */
    val currentFileInDetailPage: RemoteFile? get() {
        return _data.value.getOrNull(currentView.value)
    }

    /**
     * Drills down from YEAR to MONTH and from MONTH to DAY, passing the clicked row's date so the
     * new view scrolls to it. Clicks in DAY or ALL grouping are ignored.
     */
    fun groupClick(data: RenderForMediaData?) {
        val type = when (groupType.value) {
            GroupType.YEAR -> GroupType.MONTH
            GroupType.MONTH -> GroupType.DAY
            else -> null
        }
        if (type == null)
            return
        changeMediaGroupType(
            type,
            group = data?.let { d ->
                DateGroup(
                    day = d.data.day ?: -1,
                    month = d.data.month ?: -1,
                    year = d.data.year ?: -1
                )
            }
        )
    }


    /**
     * Runs only while no device info is cached. fetchData only launches a job, so this returns
     * without waiting for the data.
     */
    suspend fun initDevice(fetchData: Boolean = true) {
        withContext(Dispatchers.IO) {
            if (device.value != null) {
                return@withContext
            }
            val deviceId = deviceAPHolder.currentAccount?.deviceId
            val deviceData = getDeviceInfoUseCase.getDevice(deviceId)
            device.value = deviceData
            if (fetchData)
                fetchData()
        }

    }

    /**
     * Opens only image or video files. It saves the list's scroll position for the return trip,
     * sets initView and currentView from the file's position in _data, and passes this view
     * model's runtime class name as vm_name.
     */
    fun openMediaDetail(
        navController: NavController?,
        file: RemoteFile?,
        firstVisibleIndex: Int,
        firstVisibleOffset: Int
    ) {
        if (navController == null)
            return
        if (file == null)
            return
        if (!(file.isVideo || file.isImage))
            return
        _firstVisibleIndexState.value = firstVisibleIndex
        _firstVisibleOffsetState.value = firstVisibleOffset
        val index = _data.value.indexOf(file)
        this.initView = if(index>=0)index else 0
        updateCurrentView(this.initView)
        navController.navigateTo(
            path = ApplicationScreen.PAGE_MEDIA_DETAIL.info,
            params = mapOf("vm_name" to this::class.java.name)
        )
    }


    /**
     * With no argument, the selection counts as complete when its size equals the loaded file
     * count. A complete selection is cleared and any other selects every loaded file. Passing true
     * clears and false selects all.
     */
    fun toggleAllSelect(fromSelectedAll: Boolean? = null) {
        val current = fromSelectedAll ?: (_pickFileState.value.size == _data.value.size)
        val newState = if (current) {
            setOf()
        } else {
            _data.value.toSet()
        }
        _pickFileState.value = newState
    }

    /**
     * Adds or removes the given files from the selection; an empty list leaves it unchanged.
     */
    fun toggleItem(add:Boolean,file: List<RemoteFile>){
        if(file.isEmpty())
            return
        val set = _pickFileState.value.toMutableSet()
        if(add){
            set.addAll(file)
        }else {
            set.removeAll(file.toSet())
        }
        _pickFileState.value = set.toSet()
    }


    /**
     * With no argument it flips pick mode. Leaving pick mode always clears the selected files.
     */
    fun togglePickState(fromPickMode: Boolean? = null) {
        val newState = fromPickMode ?: !(_pickState.value)
        if (!newState) {
            _pickFileState.value = emptySet()
        }
        _pickState.value = newState
    }

    fun togglePopFlag() {
        _spacePopFlag.value = !_spacePopFlag.value
    }

    /**
     * After a sync, refreshes with the current grouping through fetchData's defaults: a refresh,
     * not a swipe.
     */
    override fun onSyncComplete() {
        fetchData()
    }


}
