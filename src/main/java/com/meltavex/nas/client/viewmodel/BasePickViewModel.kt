/*
 * Drives a media picker that loads albums and their photos from a NAS device, groups the photos by
 * day for a grid, and tracks which items the user has selected. Subclasses supply the albums, each
 * page of items, paging support and the column count. fetchAllData loads the albums, picks the
 * first one and refreshes its items, while fetchAlbumData loads later pages. Each page is appended
 * to the flat groupedData list and merged into groupedByDateData, which holds day-title entries
 * followed by rows of at most columnSizeInRow items. Selection state reads the flat list, and
 * single-select mode comes from the argument Bundle, so argument must be set before any selection
 * calls.
 */
package com.meltavex.nas.client.viewmodel

import android.os.Bundle
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.nas.client.domain.user_case.GetDeviceInfoUseCase
import com.telvevel.base.model.State
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateIdle
import com.telvevel.base.model.StateProgress
import com.telvevel.base.model.StateSuccess
import com.telvevel.base.util.time.getCurrentTime
import com.telvevel.base.util.time.formatTime
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient
import com.telvevel.client.base.domain.model.NasSetting
import com.telvevel.client.base.domain.use_case.GetDeviceSettingUseCase
import java.util.Calendar
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import logger.AppLog

abstract class BasePickViewModel<T : IMedia>(
    private val getDeviceInfoUseCase: GetDeviceInfoUseCase,
    private val getDeviceSettingUseCase: GetDeviceSettingUseCase,
    val deviceAPHolder: DeviceAPHolder,
) : ViewModel() {
    // log
    val TAG = "PICK_VIEW_MODEL";

    /**
     * Only togglePopFlag changes this flag, and nothing in this class reads it.
     */
    private var _spacePopFlag = MutableStateFlow(false)
    val spacePopFlag: StateFlow<Boolean> = _spacePopFlag

    /**
     * Holds the one in-flight fetch started by fetchAlbumData. While it is active, no second fetch
     * is started, and changeAlbum and fetchAllData cancel it.
     */
    private var loadMoreJob: Job? = null

    /**
     * Flat list of every loaded item in load order. Selection, isSelected indices and the detail
     * view index all refer to positions in this list.
     */
    private val _groupedData: MutableStateFlow<List<T>> = MutableStateFlow(emptyList())
    val groupedData: StateFlow<List<T>> = _groupedData

    /**
     * For each day this holds one title entry, whose rowData holds all of that day's items,
     * followed by row entries of at most columnSizeInRow items each.
     */
    private val _groupedByDateData: MutableStateFlow<List<DateGroupMediaData<T>>> =
        MutableStateFlow(emptyList<DateGroupMediaData<T>>())
    val groupedByDateData: StateFlow<List<DateGroupMediaData<T>>> = _groupedByDateData

    private val _selectedData: MutableStateFlow<List<T>> =
        MutableStateFlow(emptyList<T>())
    val selectedData: StateFlow<List<T>> = _selectedData
    private val _isAllSelected = MutableStateFlow(false)
    val isAllSelected: StateFlow<Boolean> = _isAllSelected

    /**
     * Only refresh fetches change this state, so a failed load-more page leaves it unchanged.
     */
    val _fetchState: MutableStateFlow<State> = MutableStateFlow<State>(StateIdle)
    val fetchState: StateFlow<State> = _fetchState

    /**
     * Once this holds a device, initDevice does nothing. If getDevice returns null, the next
     * initDevice call tries again.
     */
    private val device = MutableStateFlow<NasDeviceInfoInClient?>(null)


    // ALBUM MODE START
    /**
     * 相册数据,
     * 最终展示到前台的数据
     */
    private val _allAlbum = MutableStateFlow<List<AlbumData<T>>>(emptyList())
    val allAlbum: StateFlow<List<AlbumData<T>>> = _allAlbum

    /**
     * 当前选中的图片相册
     */
    private val _album = MutableStateFlow<AlbumData<T>?>(null)
    val album: StateFlow<AlbumData<T>?> = _album

    // ALBUM MODE END

    /**
     * 请求参数是否支持加载更多
     *
     * 例如: 支持分页,
     * 不支持: 全部数据 - 通过相册id查询时,
     * 这个时候要注意操作分页的工具是否支持重新初始化.
     */
    abstract val enableLoadMore: Boolean

    /**
     * 判断是否还有下一页数据,
     *
     * 一般情况下配合[enableLoadMore]使用
     *
     *
     * @return `true` 有下一页数据, `false` 没有下一页数据
     */
    open fun hasNext(): Boolean {
        return false
    }

    /**
     * 子类实现相册数据请求,
     * 所有请求的相册数据都会储存在 [allAlbum]
     *
     * 默认选中的是第一个相册
     *
     */
    abstract suspend fun fetchAllAlbum(): List<AlbumData<T>>


    /**
     * 子类可以重写这个方法, 用于初始化设备
     */
    open suspend fun onInit(device: NasDeviceInfoInClient?, setting: NasSetting?) {

    }


    /**
     * 根据指定的相册进行数据请求
     *
     * @param isRefresh 是否是刷新操作
     */
    abstract suspend fun fetchGroupData(
        album: AlbumData<T>?,
        isRefresh: Boolean
    ): List<T>


    /**
     * Loads a page for the chosen album, or for the first album if none is chosen. A refresh
     * replaces the existing data, and a load-more page is appended to it. Cancellation returns
     * without logging or touching fetchState.
     */
    private suspend fun fetchAlbumDataAsync(refresh: Boolean) {
        if (refresh) {
            _fetchState.value = StateProgress()
        }
        try {
            val data = fetchGroupData(_album.value ?: _allAlbum.value.firstOrNull(), refresh)
            // A load-more page is appended to a copy of the list, so 40 loaded items plus a page
            // of 20 gives 60.
            val changeMedia = _groupedData.value.toMutableList()
            if (refresh) {
                changeMedia.clear()
            }
            changeMedia.addAll(data)
            _groupedData.value = changeMedia
            // Only the new page is passed in; groupDayData merges it into the current grouped list
            // itself.
            _groupedByDateData.value = groupDayData(data, refresh)
            if (refresh) {
                _fetchState.value = StateSuccess()
            }
            AppLog.getLogger(TAG).info("请求相册/文件夹内的照片成功: ${_groupedByDateData.value.size}")
        } catch (e: Exception) {
            if (e is CancellationException) {
                return
            }
            AppLog.getLogger(TAG).error(e, "请求相册/文件夹内的照片失败")
            if (refresh) {
                _fetchState.value = StateFailed()
            }
        }
    }


    /**
     * Does nothing in single-select mode or when nothing is loaded. A null argument flips the
     * current value. Selecting all copies the list as loaded now, so items from later pages are
     * not included.
     */
    fun toggleAllSelected(selected: Boolean? = null) {
        if (singleSelected) {
            return
        }
        if (_groupedData.value.isEmpty()) {
            return
        }
        _isAllSelected.value = selected ?: !_isAllSelected.value
        _selectedData.value =
            if (_isAllSelected.value) _groupedData.value else emptyList()
    }

    fun togglePopFlag(flag: Boolean? = null) {
        _spacePopFlag.value = flag ?: !_spacePopFlag.value
    }


    /**
     * Clears the selection and cancels any pending page before refreshing. Cancel makes the old
     * job inactive right away, so the guard in fetchAlbumData does not block the new fetch.
     */
    fun changeAlbum(album: AlbumData<T>) {
        viewModelScope.launch {
            _album.value = album
            _isAllSelected.value = false
            _selectedData.value = emptyList()
            loadMoreJob?.cancel()
            fetchAlbumData(true)
        }
    }

    /**
     * 按照指定日期进行分组,
     * 注意在前面处理的必须按照时间排序后才会成功
     *
     * @param data 未分组的数据
     */
    private fun groupDayData(
        data: List<T>,
        refresh: Boolean
    ): List<DateGroupMediaData<T>> {
        // Keys follow the order in which days first appear in the data, so the input must be
        // sorted by time for each day to stay in one block.
        val list = _groupedByDateData.value.toMutableList()
        val existGroupData = data.groupBy { it.orderTime.formatTime("yyyy-MM-dd") }
            .entries.toMutableList()

        // 如果是刷新, 则清空原有数据
        if (refresh) {
            AppLog.getLogger("PICK_VM")
                .info("处理日级别分组数据 -> 刷新")
            list.clear()
        }
        // 如果不是刷新, 则加载上一页的数据最后一天的数据, 进行图片补齐;
        else if (list.isNotEmpty() && existGroupData.isNotEmpty()) {
            val lastGroupData = list.last()
            // Rebuilds the last row's date in the same zero-padded yyyy-MM-dd form as the groupBy
            // keys, so the two can be compared as strings.
            val lastDateKey =
                "${lastGroupData.year}-${lastGroupData.month.toString().padStart(2, '0')}-${lastGroupData.day.toString().padStart(2, '0')}"
            val currentGroupData = existGroupData.removeAt(0)
            val currentList = currentGroupData.value.toMutableList()
            val isSameDay = currentGroupData.key == lastDateKey
            AppLog.getLogger("PICK_VM")
                .info("处理日级别分组数据 -> 加载更多, isSameDay:$isSameDay")
            // 如果是同一天的情况下
            if (isSameDay) {
                // Adds the new items to the day's title entry so that its rowData still holds the
                // whole day.
                val titleIndex = list.indexOfLast { it.title }
                if (titleIndex >= 0) {
                    list[titleIndex] = list[titleIndex].copy(
                        rowData = list[titleIndex].rowData + currentGroupData.value
                    )
                }
                val lastGroupSize = lastGroupData.rowData.size
                val fillLast = (lastGroupSize != columnSizeInRow)
                AppLog.getLogger("PICK_VM")
                    .info("处理日级别分组数据 -> 加载更多, 填充最后一行:$fillLast")
                // Example with 4 columns: the last row holds 3 items and the same day brings 6
                // more. One item fills that row, and the other 5 become rows of 4 and 1 with no
                // new title.
                if (fillLast) {
                    val rowData = lastGroupData.rowData.toMutableList()
                    for (i in 0 until min(columnSizeInRow - lastGroupSize, currentList.size)) {
                        rowData.add(currentList.removeAt(0))
                    }
                    // The last row is removed and added back at the end, so it keeps its place as
                    // the final entry.
                    list.remove(lastGroupData)
                    list.add(
                        lastGroupData.copy(
                            rowData = rowData,
                        )
                    )
                }
                if (currentList.isNotEmpty()) {
                    fillInRow(
                        insertTo = list, original = currentList, title = false
                    )
                }

            } else {
                // 不是同一天, 作为新的一天插入
                fillInRow(
                    list, currentList, title = true
                )
            }
        }
        // Every other day in the page starts a new title entry.
        for (entry in existGroupData) {
            fillInRow(
                list, entry.value, title = true
            )
        }
        return list
    }

    /**
     * 根据列的个数, 进行分组
     *
     * @param insertTo 操作的列表, 最终结果
     * @param original 原始数据,
     * @param title 是否需要插入头
     */
    private fun fillInRow(
        insertTo: MutableList<DateGroupMediaData<T>>,
        original: List<T>,
        title: Boolean
    ) {
        if (original.isEmpty()) {
            return
        }
        // Takes the date from the first item. Any part that is missing or not a number becomes 0.
        val date = original.firstOrNull()?.orderTime?.formatTime()?.split("-")
        val year: Int = date?.getOrNull(0)?.toIntOrNull() ?: 0
        val month = date?.getOrNull(1)?.toIntOrNull() ?: 0
        val day = date?.getOrNull(2)?.toIntOrNull() ?: 0
        if (title) {
            insertTo.add(
                DateGroupMediaData(
                    year,
                    month, day, true, original, generateDisplayTitle(year, month, day)
                )
            )
        }
        var offset = 0
        // 按照列数进行分组, 保证填充到rowData
        var nextEndIndex: Int
        while (true) {
            // Example with 10 items and 4 columns: the rows cover indices 0 to 4, 4 to 8 and 8 to
            // 10, and the loop stops when the end reaches the size.
            nextEndIndex =
                (offset + columnSizeInRow).coerceIn(0, original.size)
            // Each row is a subList view of the original list, not a copy.
            val rowData = original.subList(offset, nextEndIndex)
            insertTo.add(
                DateGroupMediaData(
                    year = year,
                    month = month,
                    day = day,
                    title = false,
                    rowData = rowData,
                    displayTitle = generateDisplayTitle(year, month, day)
                )
            )
            if (nextEndIndex >= original.size) {
                break
            }
            offset = nextEndIndex
        }
    }

    /**
     * 生成 AnnotatedString ,
     * 样式加入了颜色以及尺寸
     */
    private fun generateDisplayTitle(
        year: Int?,
        month: Int?,
        day: Int?,
    ): AnnotatedString? {
        if (year == null) return null
        if (month == null) return null
        if (day == null) return null
        // Sets the calendar to midnight today, then to midnight on the target day, so both values
        // are start-of-day times that can be compared directly.
        val current = Calendar.getInstance()
        // 获取当前日期并忽略时间部分
        current.timeInMillis = getCurrentTime()
        current.set(Calendar.HOUR_OF_DAY, 0)
        current.set(Calendar.MINUTE, 0)
        current.set(Calendar.SECOND, 0)
        current.set(Calendar.MILLISECOND, 0)
        val currentDate = current.timeInMillis
        val currentYear = current.get(Calendar.YEAR)

        // 设置为指定的年月日
        current.set(Calendar.YEAR, year)
        current.set(Calendar.MONTH, month - 1) // 月份从 0 开始
        current.set(Calendar.DAY_OF_MONTH, day)
        current.set(Calendar.HOUR_OF_DAY, 0)
        current.set(Calendar.MINUTE, 0)
        current.set(Calendar.SECOND, 0)
        current.set(Calendar.MILLISECOND, 0)

        // 获取指定日期的起始时间
        val targetDate = current.timeInMillis
        val isSameYear = (currentYear == year)
        // A target day at midnight one day before today falls in the yesterday window. Any other
        // day in the same year shows month and day, and any other year also shows the year.
        val isToday = targetDate >= currentDate && targetDate < (currentDate + TimeUnit.DAYS.toMillis(1))
        val isYesterday = targetDate < currentDate && targetDate >= (currentDate - TimeUnit.DAYS.toMillis(1))


        val text = buildAnnotatedString {
            pushStyle(
                SpanStyle(
                    color = mainTextColor,
                    fontSize = 12.sp
                )
            )
            val title = when {
                // 今天
                isToday -> "今天"

                // 昨天
                isYesterday -> "昨天"

                // 在同一年的情况下
                isSameYear -> "${month}月${day}日"

                // 不在同一年
                else -> {
                    "${year}年${month}月${day}日"
                }
            }
            append(title)
        }
        return text
    }


    /**
     * 数据请求, 刷新或者加载下一页
     *
     * @param refresh 是否刷新
     */
    fun fetchAlbumData(refresh: Boolean) {
        // The first two checks apply only to load-more calls, so a refresh always passes them. The
        // job check drops the call while an earlier fetch is still running.
        if (!enableLoadMore && !refresh) {
            AppLog.getLogger(TAG).info("请求相册/文件夹内的照片 -> 不支持加载更多")
            return
        }
        if (!refresh && !hasNext()) {
            AppLog.getLogger(TAG).info("请求相册/文件夹内的照片 -> 没有下一页， 返回"
            )
            return
        }
        if (loadMoreJob?.isActive == true) {
            return
        }
        loadMoreJob = viewModelScope.launch { fetchAlbumDataAsync(refresh) }

    }


    /**
     * 对所有相册进行数据请求
     */
    suspend fun fetchAllData() {
        // Cancels any page load so it cannot merge stale items after the album list changes.
        loadMoreJob?.cancel()
        _fetchState.value = StateProgress()
        try {
            val data = fetchAllAlbum()
            AppLog.getLogger(TAG).info("请求所有相册/文件夹完成: ${data.joinToString { it.name }}")
            _allAlbum.value = data
            // Picks the first album, which is null when the list is empty.
            _album.value = _allAlbum.value.firstOrNull()
            _fetchState.value = StateSuccess()

        } catch (e: Exception) {
            _fetchState.value = StateFailed()
            AppLog.getLogger(TAG).error(e, "请求所有相册/文件夹失败")
            // When the album request fails, no photo fetch follows.
            return
        }
        // Runs in the caller's coroutine rather than in loadMoreJob, so fetchAlbumData's guard
        // cannot see it. This sets fetchState to progress again and then to success or failure.
        fetchAlbumDataAsync(true)
    }


    /**
     * Errors from getDevice or the settings request reach the caller; only errors from onInit are
     * caught and logged. The device is cached before onInit runs, so a failed onInit is not run
     * again.
     */
    suspend fun initDevice() {
        if (device.value != null) {
            return
        }
        val deviceId = deviceAPHolder.currentAccount?.deviceId
        val account = deviceAPHolder.currentAccount?.account
        val device = getDeviceInfoUseCase.getDevice(
            deviceId
        )
        val setting = getDeviceSettingUseCase.invoke(
            account,
            deviceId
        )
        this.device.value = device
        try {
            onInit(device, setting)
            AppLog.getLogger(TAG).info("初始化设备和设置完成")
        } catch (e: Exception) {
            AppLog.getLogger(TAG).error(e, "初始化设备和设置失败")
        }
    }

    /**
     * Returns only the query suffix and leaves out fullPath itself. A path without "?" gives
     * "?token=..." and a path with one gives "&token=...". With no token, only the separator is
     * returned.
     */
    fun getMediaFullPathWithToken(fullPath: String): String {
        val url = StringBuilder()
        if (fullPath.contains("?")) {
            url.append("&")
        } else {
            url.append("?")
        }
        val token = deviceAPHolder.token
        if (token != null) {
            url.append("token=$token")
        }
        return url.toString()
    }

    // 跳转到指定照片详情
    fun openMediaDetail(nav: NavController?, data: T?) {
        if (nav == null) return
        if (data == null) return
        // Converts the item to its index in the flat list and uses 0 when the item is not found.
        // That index becomes both initView and currentView before navigating.
        initView = _groupedData.value.indexOf(data)
            .coerceAtLeast(0) // if indexOf returns -1, set it to 0
        updateCurrentView(initView)
        nav.navigateTo(
            ApplicationScreen.PAGE_PICK_MEDIA_DETAIL.info,
            mapOf("source" to source)
        )
    }

    private val _currentView: MutableStateFlow<Int> = MutableStateFlow(0)
    val currentView: StateFlow<Int> = _currentView
    var initView: Int = 0
        private set

    fun updateCurrentView(index: Int) {
        _currentView.value = index
    }

    /**
     * Uses the flat list's index and checks membership by equality.
     */
    fun isSelected(index: Int): Boolean {
        val data = _groupedData.value.getOrNull(index) ?: return false
        return _selectedData.value.indexOf(data) >= 0
    }

    /**
     * Removes the item if it is selected. Otherwise it adds the item, first clearing earlier picks
     * in single-select mode. All-selected is then recomputed from sizes, so 3 picked out of 3
     * loaded sets it to true.
     */
    fun toggle(data: T) {
        val selected = _selectedData.value.toMutableList()
        if (selected.contains(data)) {
            selected.remove(data)
        } else {
            // 如果只能单选, 那么就清空已经选中的数据, 在做下面的操作
            if (singleSelected) {
                selected.clear()
            }
            selected.add(data)
        }
        _isAllSelected.value = selected.size == _groupedData.value.size
        _selectedData.value = selected
    }

    /**
     * Example: with [a] selected and [a, b] passed, not every item is already selected, so both
     * are added to give [a, a, b]. Converting to a set keeps the first order and gives [a, b].
     */
    fun toggleMulti(dataArr: List<T>) {
        if (singleSelected) {
            return
        }
        val selected = _selectedData.value.toMutableList()
        // 如果已经包含了这些数据,那么就移出里面的数据
        // 反之,添加
        if (dataArr.all { selected.contains(it) }) {
            selected.removeAll(dataArr)
        } else {
            // 添加数据
            selected.addAll(dataArr)
        }
        // 转换成set以去重, 再转换成list
        selected.toSet().toList().let {
            _isAllSelected.value = it.size == _groupedData.value.size
            _selectedData.value = it
        }

    }

    /**
     * Bundle.getInt returns 0 for a missing key, so a missing action and a missing argument both
     * give 0.
     */
    val action: Int
        get() = argument?.getInt("action") ?: 0

    var fileType: Int = 0
        private set


    val source: Int
        get() = argument?.getInt("source") ?: 0

    var singleSelected: Boolean = false
        private set

    /**
     * Setting the bundle sets single-select mode and fileType from action, and only action 1 turns
     * them on.
     */
    var argument: Bundle? = null
        set(value) {
            field = value
            singleSelected = action == 1
            fileType = if (action == 1) 1 else 0
        }

    /**
     * Bundle.getLong returns 0 for a missing key, so this is null only when argument is null.
     */
    val albumId: Long?
        get() = argument?.getLong("album_id")

    abstract val columnSizeInRow: Int

    /**
     * Describes an album by its item count, name and an optional item. The default album has isAll
     * set to false.
     */
    data class AlbumData<T : IMedia>(
        val count: Int,
        val name: String,
        val data: T?,
        val isAll: Boolean = false
    )

    /**
     * An entry is either a day title, with title true and rowData holding the whole day, or a grid
     * row of at most columnSizeInRow items.
     */
    data class DateGroupMediaData<T : IMedia>(

        val year: Int,
        val month: Int,
        val day: Int,

        val title: Boolean,
        val rowData: List<T>,
        val displayTitle: AnnotatedString?
    )

}
