/*
 * Value type pairing a title and drawable icon with an ApplicationScreen that may be null.
 */
package com.meltavex.nas.client.ui.main

import androidx.annotation.DrawableRes
import com.meltavex.app_ui_base.ui.ApplicationScreen

data class NasApplication(
    val title: String,
    @DrawableRes val icon: Int,
    val screen: ApplicationScreen?
)
