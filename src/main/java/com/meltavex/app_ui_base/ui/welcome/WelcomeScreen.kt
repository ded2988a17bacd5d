/*
 * Shows a logo and a single button near the bottom; the button either moves forward to a given
 * screen or goes back. Two equal weighted spacers split the free height, so the logo sits midway
 * between the top and the button. A 60dp spacer keeps the button above the navigation-bar padding.
 */
package com.meltavex.app_ui_base.ui.welcome

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.util.BaseScreen
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.telvevel.base.ui.widget.CommonButton

/**
 * 欢迎页: logo 与一个按钮; next 不为空时按钮进入 next, 否则返回上一页
 */
@Composable
fun WelcomeScreen(@DrawableRes logoRes: Int, next: BaseScreen?, buttonText: String) {
    // The controller is nullable, so both uses below tolerate null.
    val navController = getNavController()
    Column(
        Modifier.fillMaxSize().navigationBarsPadding(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.weight(1f))
        // The logo is fixed at 120dp whatever the drawable's own size.
        Image(painterResource(logoRes), contentDescription = null, modifier = Modifier.size(120.dp))
        Spacer(Modifier.weight(1f))
        CommonButton(
            modifier = Modifier.size(width = 280.dp, height = 44.dp),
            text = buttonText,
            fontSize = 16.sp,
            backgroundColor = mainColor,
            shape = RoundedCornerShape(3.dp)
        ) {
            // A null controller makes both branches do nothing: navigateTo returns at once on
            // null, and popBackStack is reached through a safe call.
            if (next != null) navController.navigateTo(next) else navController?.popBackStack()
        }
        Spacer(Modifier.height(60.dp))
    }
}
