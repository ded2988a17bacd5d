package com.meltavex.nas.client

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class DiscoveryJobTest {
    @get:Rule
    val h = AppHarness(announce = true)

    // The stand-in announces itself on the LAN; found, the device has no admin yet, so tapping it
    // prompts to register and opens the sheet in its register form.
    @Test
    fun foundDeviceWithoutAdminLeadsToRegistration() {
        h.launch()
        h.click(h.nas.state.name)
        h.click("去注册")
        h.waitForText("完成注册")
        // a phone up for a while has no SMS countdown running
        h.waitForText("获取验证码")
        h.waitFor { h.input("输入手机号") != null }
        assertTrue(h.nas.state.admin.isEmpty())
    }
}
