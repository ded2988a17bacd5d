package com.meltavex.app_ui_base.theme

// 同一调色板的另一套命名(单独成文件, 避免与 Color.kt 的 JVM getter 重名)
val MainColor = mainColor
val SecondColor2 = secondColor2
val BackgroundColor = backgroundColor
val DividerColor = dividerColor
val Blue500 = blue500
val MainTextColor = mainTextColor
val SecondTextColor = secondTextColor
val SecondTextColor2 = secondTextColor2
