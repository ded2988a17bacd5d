/*
 * Fixed opaque ARGB colors. Theme.kt maps several of them into Material roles, and Colors.kt
 * exposes most of them under other names.
 */
package com.meltavex.app_ui_base.theme

import androidx.compose.ui.graphics.Color

// 全局调色板
val mainColor = Color(0xFF2F6BFF)
val secondColor = Color(0xFF86A9FF)
val secondColor2 = Color(0xFFD8D8D8)
val backgroundColor = Color(0xFFF9F9F9)
val dividerColor = Color(0xFFEBEBEB)
val blue500 = Color(0xFF4284EE)
/**
 * Serves as the Material error color in MainTheme.
 */
val RED500 = Color(0xFFD0021B)
val mainTextColor = Color(0xFF333333)
val secondTextColor = Color(0xFF959595)
val secondTextColor2 = Color(0xFFA7A7A7)
