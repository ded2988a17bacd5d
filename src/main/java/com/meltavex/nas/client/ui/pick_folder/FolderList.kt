/*
 * Renders the contents of one remote directory for a folder picker. FolderList reads the
 * directory's scan state and file list as Compose state and picks one of three views: an empty box
 * while scanning, a tappable error hint that rescans, or a list of rows. Directory rows call the
 * shared view model's client to open that directory. A separate coroutine shows a toast whenever
 * the directory reports an error.
 */
package com.meltavex.nas.client.ui.pick_folder

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondColor2
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.meltavex.nas.client.viewmodel.NetFileViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.util.common.toast
import com.telvevel.client.base.model.FileType
import com.telvevel.client.base.model.NetFile
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import logging.LoggerFactory

@Composable
fun ErrorHint(
    modifier: Modifier,
    error: String,
) {
    // Centred image over the message, used for both load failures and empty folders.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            ResImage(
                Modifier.size(72.dp, 52.dp),
                R.drawable.ic_error_hint
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = error,
                color = mainTextColor,
                fontSize = 13.sp
            )
        }
    }
}

@Composable
fun FolderItem(
    modifier: Modifier,
    netFile: NetFile,
    onClick: (netFile: NetFile) -> Unit
) {
    // Decides row colour, icon, text colour and clickability together, so files are shown dimmed
    // and inert.
    val isDir = netFile.type == FileType.DIR
    Row(
        modifier = modifier
            .background(if (isDir) Color.White else Color.Transparent)
            // only folders react to clicks
            .click(netFile.type == FileType.DIR) {
                onClick(netFile)
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.width(16.dp))
        if (isDir) {
            ResImage(Modifier.width(24.dp), R.drawable.ic_folder, ContentScale.FillWidth)
        } else {
            // Plain files get a flat rounded square instead of an icon, at the folder icon's 24dp
            // size.
            Spacer(
                Modifier
                    .size(24.dp)
                    .background(secondColor2, RoundedCornerShape(2.dp))
                    .border(0.5.dp, secondColor2, RoundedCornerShape(2.dp))
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            text = netFile.name,
            modifier = Modifier.weight(1f),
            color = if (isDir) mainTextColor else secondTextColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        // Only folders get the forward arrow, since only they can be opened.
        if (isDir) {
            ResImage(
                Modifier
                    .padding(horizontal = 16.dp)
                    .size(width = 5.dp, height = 8.dp),
                R.drawable.ic_arrow_forward,
                tint = mainColor
            )
        }
    }
}

@Composable
fun FolderList(
    modifier: Modifier,
    currentDir: NetFile?,
) {
    // A safe cast that gives null when the context is not an Activity, which just skips the toast.
    val activity = LocalContext.current as? Activity
    val sharedVM = getViewModel<NetFileViewModel>()
    val client = sharedVM?.client
    // "DIR_STATE_SCANNING" is the initial value before the flow emits, so the first frame shows
    // the empty box. A null currentDir gives a null state and falls to the else branch.
    val scanState = currentDir?.dirState?.collectAsState("DIR_STATE_SCANNING")?.value

    // show toast when error occur
    LaunchedEffect(currentDir) {
        // LaunchedEffect is keyed on currentDir, so switching directories cancels this collection
        // and starts one for the new directory.
        currentDir?.dirStateChannel
            ?.onEach {
                if (it == "DIR_STATE_ERROR") {
                    val msg = "获取文件列表失败"
                    activity?.toast(msg)
                }
            }?.collect()
    }

    when (scanState) {
        "DIR_STATE_SCANNING" -> {
            Box(modifier = modifier)
        }
        "DIR_STATE_ERROR" -> {
            // Tapping anywhere on the hint asks the client to scan again; nothing happens if the
            // view model is absent.
            ErrorHint(
                modifier = modifier
                    .click { client?.scanFiles() },
                error = "获取文件列表失败"
            )
        }
        else -> {
            val files = currentDir?.filesInDir?.collectAsState()?.value
            val data = files
                ?.sortedWith { o1, o2 -> compareValues(o2.type, o1.type) }
            // This runs on every recomposition of this branch and logs the path, the file names
            // and the state.
            LoggerFactory.getLogger("WEBDAV_UI").e("currentDir = ${currentDir?.path}, [${files?.joinToString { it.name }}], dirState = $scanState")

            // Both a null list (no directory or no data) and an empty list show the empty-folder
            // hint.
            if (data != null && data.isNotEmpty()) LazyColumn(modifier = modifier) {
                items(data.size) {
                    FolderItem(Modifier.height(62.dp), data[it]) {
                        // Here it is the NetFile handed back by FolderItem, not the list index of
                        // the outer lambda.
                        client?.openDir(it)
                    }
                }
            } else {
                ErrorHint(modifier, "此文件夹内暂无项目")
            }
        }
    }
}
