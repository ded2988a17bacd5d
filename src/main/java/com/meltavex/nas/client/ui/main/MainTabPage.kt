/*
 * Base type for main tabs; unSelectedIcon reuses selectedIcon unless another drawable is passed.
 */
package com.meltavex.nas.client.ui.main

import androidx.annotation.DrawableRes

abstract class MainTabPage(
    val title: String,
    @DrawableRes val selectedIcon: Int,
    @DrawableRes val unSelectedIcon: Int = selectedIcon
)
