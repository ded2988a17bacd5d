package com.telvevel.base.ui.widget.navgator

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.navigation.NavHostController

/** 页面导航，由 AppPage 提供 */
val localNavigator: ProvidableCompositionLocal<NavHostController?> = compositionLocalOf { null }
