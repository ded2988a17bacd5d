/*
 * Settings-style list rows built on one private row: a white rounded strip at least 56dp tall that
 * is clickable only when given an action. The public rows fill that strip with shared pieces (a
 * title with an optional subtitle, a forward arrow, a folder icon, a check mark) and differ only
 * in what sits around the weighted title. Click actions are suspending blocks with a
 * CoroutineScope receiver, passed straight to the click modifier.
 */
package com.meltavex.app_ui_base.ui.widget.item

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.ui.widget.LineIcon
import com.meltavex.app_ui_base.ui.widget.LineIconView
import com.telvevel.base.ui.widget.click
import kotlinx.coroutines.CoroutineScope

/**
 * 白底圆角的单行条目, onClick 为 null 时不响应点击
 */
@Composable
private fun ItemRow(
    shape: RoundedCornerShape = RoundedCornerShape(9.dp),
    onClick: (suspend CoroutineScope.() -> Unit)?,
    content: @Composable RowScope.() -> Unit
) {
    // Modifier order matters here. The background is drawn under the whole row, the click covers
    // the full area including the padding, and heightIn comes before padding, so 56dp is the outer
    // minimum.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, shape)
            .let { if (onClick == null) it else it.click(onClick = onClick) }
            .heightIn(min = 56.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

@Composable
private fun Titles(title: String, subtitle: String?, modifier: Modifier) {
    // The subtitle and its 3dp gap are left out when the subtitle is null or empty, so one-line
    // rows stay vertically centred.
    Column(modifier) {
        Text(text = title, color = mainTextColor, fontSize = 14.sp)
        if (!subtitle.isNullOrEmpty()) {
            Spacer(Modifier.height(3.dp))
            Text(text = subtitle, color = secondTextColor, fontSize = 12.sp)
        }
    }
}

@Composable
private fun Arrow() = LineIconView(LineIcon.FORWARD, secondTextColor, Modifier.size(14.dp))

/**
 * 设置类条目: 标题, 右侧内容, 可选的箭头
 */
@Composable
fun CommonItem(
    title: String,
    isShowArrow: Boolean = true,
    onClick: (suspend CoroutineScope.() -> Unit)? = null,
    value: (@Composable () -> Unit)? = null
) {
    // The outer padding spaces stacked rows 7dp apart and insets them 12dp from the sides.
    Box(Modifier.padding(horizontal = 12.dp, vertical = 3.5.dp)) {
        ItemRow(onClick = onClick) {
            // The weighted title takes the leftover width, which pushes the value and the arrow to
            // the right edge.
            Text(text = title, color = mainTextColor, fontSize = 14.sp, modifier = Modifier.weight(1f))
            value?.invoke()
            if (isShowArrow) {
                Spacer(Modifier.width(6.dp))
                Arrow()
            }
        }
    }
}

@Composable
fun GroupTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth(),
        color = mainTextColor,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * 单选条目: selected 时显示勾选图标; checked 为 false(如未启用的空间)时以 trailing 代替图标
 */
@Composable
fun ItemWithCheckIcon(
    title: String,
    subtitle: String? = null,
    checked: Boolean = true,
    selected: Boolean,
    trailing: (@Composable () -> Unit)? = null,
    topStartRadius: Dp = 9.dp,
    topEndRadius: Dp = 9.dp,
    bottomStartRadius: Dp = 9.dp,
    bottomEndRadius: Dp = 9.dp,
    leading: (@Composable () -> Unit)? = null,
    onClick: suspend CoroutineScope.() -> Unit
) {
    // RoundedCornerShape takes corners clockwise from top start, so bottomEnd is passed before
    // bottomStart.
    val shape = RoundedCornerShape(topStartRadius, topEndRadius, bottomEndRadius, bottomStartRadius)
    ItemRow(shape, onClick) {
        leading?.invoke()
        Titles(title, subtitle, Modifier.weight(1f))
        // Trailing replaces the mark only when the row is unchecked and trailing is given. An
        // unchecked row with no trailing falls back to the mark, so checked=false, selected=true,
        // trailing=null still shows the check.
        if (!checked && trailing != null) {
            trailing()
        } else if (selected) {
            LineIconView(LineIcon.CHECK, mainColor, Modifier.size(18.dp))
        }
    }
}

@Composable
fun ItemWithHint(title: String, hint: String, onClick: suspend CoroutineScope.() -> Unit) {
    ItemRow(onClick = onClick) {
        Text(text = title, color = mainTextColor, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(text = hint, color = secondTextColor, fontSize = 12.sp)
    }
}

@Composable
fun ItemWithSwitchButton(title: String, checked: Boolean, checkStateChanged: (Boolean) -> Unit) {
    // The row has no action: only the Switch itself toggles, and it reports the new value through
    // checkStateChanged.
    ItemRow(onClick = null) {
        Text(text = title, color = mainTextColor, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = checkStateChanged,
            colors = SwitchDefaults.colors(checkedThumbColor = mainColor, checkedTrackColor = mainColor)
        )
    }
}

@Composable
private fun Folder() {
    LineIconView(LineIcon.FOLDER, mainColor, Modifier.size(28.dp))
    Spacer(Modifier.width(12.dp))
}

@Composable
fun FolderItemWithArrow(title: String, subTitle: String, onClick: suspend CoroutineScope.() -> Unit) {
    ItemRow(onClick = onClick) {
        Folder()
        Titles(title, subTitle, Modifier.weight(1f))
        Arrow()
    }
}

@Composable
fun FolderItemWithCheckIcon(
    title: String,
    subtitle: String,
    checked: Boolean,
    selected: Boolean,
    onClick: suspend CoroutineScope.() -> Unit
) {
    // Uses the default 9dp corners and puts the folder icon in the leading slot.
    ItemWithCheckIcon(
        title = title,
        subtitle = subtitle,
        checked = checked,
        selected = selected,
        leading = { Folder() },
        onClick = onClick
    )
}
