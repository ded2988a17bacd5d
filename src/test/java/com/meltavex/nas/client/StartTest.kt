package com.meltavex.nas.client

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meltavex.nas.client.app.ClientApplication
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // Started from the manifest with no device saved, the app goes from the splash to the device
    // list.
    @Test
    fun startsAtTheSplashAndMovesOnToTheDeviceList() {
        assertTrue(rule.activity.application is ClientApplication)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("添加闲云").fetchSemanticsNodes().isNotEmpty() }
    }
}
