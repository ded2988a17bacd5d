/*
 * Extension functions on AlertDialog that each suspend while one fixed confirmation prompt is
 * shown, and return the Int that show yields. Most pair the cancel-style preset on the option
 * button with a default or delete preset on the confirm button. showDeleteNas builds its own
 * confirm text style instead. showNoDeviceFound and showNoWifiConnect build an AnnotatedString
 * message that ends in coloured link text. Their click handler calls the caller's callback only
 * for taps at or past the offset where that link starts. No state is kept between calls.
 */
package com.meltavex.nas.client.ui.dialog

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import com.meltavex.app_ui_base.dialog.AlertDialog
import com.meltavex.app_ui_base.dialog.DialogButtonStyle

/**
 * The message always puts a fixed "+86 " before phoneNumber, so the number is shown exactly as
 * passed after that prefix.
 */
suspend fun AlertDialog.showSendSmsCode(phoneNumber: String): Int {
    return show(
        title = "确认手机号码",
        message = "我们将发送短信到这个号码：\n\n+86 $phoneNumber",
        optionButton = "取消",
        confirmButton = "好",
        optionButtonStyle = AlertDialog.BUTTON_DEFAULT_CANCEL,
        confirmButtonStyle = AlertDialog.BUTTON_DEFAULT
    )
}

/**
 * Title and message are passed as AnnotatedString, and confirmButtonStyle is left out, so the
 * confirm button gets whatever show applies when no style is given.
 */
suspend fun AlertDialog.showAuthDialog(): Int {
    return show(
        title = AnnotatedString("提示"),
        message = AnnotatedString("该设备需要向管理员申请授权才能访问\n是否现在发送申请？\n"),
        optionButton = "取消",
        confirmButton = "申请授权",
        optionButtonStyle = AlertDialog.BUTTON_DEFAULT_CANCEL
    )
}

suspend fun AlertDialog.showPrivacyProtectHint(): Int {
    return show(
        title = "隐私保护提示",
        message = "上传到共享空间的数据，可被NAS设备成员查看和使用\n使用时请注意保护个人隐私",
        optionButton = "取消",
        confirmButton = "启用",
        optionButtonStyle = AlertDialog.BUTTON_DEFAULT_CANCEL,
        confirmButtonStyle = AlertDialog.BUTTON_DEFAULT
    )
}

/**
 * The confirm style is built inline with its own colour and a 17sp size rather than taken from a
 * shared preset.
 */
suspend fun AlertDialog.showDeleteNas(): Int {
    return show(
        title = "提示",
        message = "此操作仅从我的私有云列表中移除，\n不会删除私有云中的文件，后续仍可重新搜索登录",
        optionButton = "取消",
        confirmButton = "移除",
        optionButtonStyle = AlertDialog.BUTTON_DEFAULT_CANCEL,
        confirmButtonStyle = DialogButtonStyle(
            textStyle = TextStyle(
                color = Color(0xFFD0021B),
                fontSize = 17.sp
            )
        )
    )
}

suspend fun AlertDialog.showDeleteAlbum(): Int {
    return show(
        title = "删除相册",
        message = "此操作仅删除相册，你的照片仍会保留在照片库",
        optionButton = "取消",
        confirmButton = "删除相册",
        optionButtonStyle = AlertDialog.BUTTON_DEFAULT_CANCEL,
        confirmButtonStyle = AlertDialog.BUTTON_DEFAULT_DELETE
    )
}

suspend fun AlertDialog.showDeleteRemoteFileFromAlbum(): Int {
    return show(
        title = "删除确认",
        message = "确定要从相册中删除？删除后该项目仍会保留在照片库中。",
        optionButton = "取消",
        confirmButton = "确定删除",
        optionButtonStyle = AlertDialog.BUTTON_DEFAULT_CANCEL,
        confirmButtonStyle = AlertDialog.BUTTON_DEFAULT_DELETE
    )
}

suspend fun AlertDialog.showDeleteRemoteFile(): Int {
    return show(
        title = "删除确认",
        message = "确定要从闲云NAS中删除这张照片？",
        optionButton = "取消",
        confirmButton = "确定删除",
        optionButtonStyle = AlertDialog.BUTTON_DEFAULT_CANCEL,
        confirmButtonStyle = AlertDialog.BUTTON_DEFAULT_DELETE
    )
}

suspend fun AlertDialog.showNoDeviceFound(onKnowClick: () -> Unit): Int {
    val appendString = "了解如何搭建闲云NAS？"

    val builder = AnnotatedString.Builder()
    builder.append("未检测到附近的闲云NAS设备，请确保当前手机与闲云NAS设备连接了同一WIFI")
    builder.append("\n\n")
    // Offset where the styled link text begins
    val start = builder.length
    val link = appendString
    // withStyle applies the span only to text appended inside the block, so exactly the range from
    // start to the end of the message is coloured.
    builder.withStyle(
        style = SpanStyle(
            color = Color(0xFF4284EE),
        )
    ) {
        append(link)
    }
    val buildAnnotatedString = builder.toAnnotatedString()

    return show(
        title = AnnotatedString("提示"),
        message = buildAnnotatedString,
        onClick = { offset ->
            if (offset >= start) {
                onKnowClick()
            }
        },
        optionButton = "取消",
        confirmButton = "继续搜索",
        optionButtonStyle = AlertDialog.BUTTON_DEFAULT_CANCEL,
    )
}

/**
 * The message is built the same way as in showNoDeviceFound. Worked numbers: the first line has 9
 * characters and the two newlines add 2, so start is 11. The 12-character link then covers offsets
 * 11 to 22, and a tap at offset 5 does nothing.
 */
suspend fun AlertDialog.showNoWifiConnect(onKnowClick: () -> Unit): Int {
    val appendString = "了解如何搭建闲云NAS？"

    val builder = AnnotatedString.Builder()
    builder.append("当前未连接WIFI")
    builder.append("\n\n")
    // Offset where the styled link text begins
    val start = builder.length
    val link = appendString
    builder.withStyle(
        style = SpanStyle(
            color = Color(0xFF4284EE),
        )
    ) {
        append(link)
    }
    val buildAnnotatedString = builder.toAnnotatedString()

    return show(
        title = AnnotatedString("提示"),
        message = buildAnnotatedString,
        onClick = { offset ->
            if (offset >= start) {
                onKnowClick()
            }
        },
        optionButton = "取消",
        confirmButton = "去设置",
        optionButtonStyle = AlertDialog.BUTTON_DEFAULT_CANCEL,
    )
}

/**
 * This follows the same pattern, and its confirm button uses the delete preset.
 */
suspend fun AlertDialog.stopAutoBackup(): Int {
    return show(
        title = "提示",
        message = "停用自动备份，未上传成功的数据将自动停止上传，可在停用后手动选择上传",
        optionButton = "取消",
        confirmButton = "停用",
        optionButtonStyle = AlertDialog.BUTTON_DEFAULT_CANCEL,
        confirmButtonStyle = AlertDialog.BUTTON_DEFAULT_DELETE
    )
}
