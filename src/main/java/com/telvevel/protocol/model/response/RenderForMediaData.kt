package com.telvevel.protocol.model.response

import androidx.compose.ui.text.AnnotatedString

/**
 * One row of a grouped media list: a title row or a row of files.
 */
data class RenderForMediaData(
    val title: AnnotatedString? = null,
    val data: GroupedRemoteFileData,
    val isTitle: Boolean = false
) {
    val displayTitle: AnnotatedString? get() = title
}
