package com.meltavex.nas.client

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stub.nas.NasApi

/** Settings > account and security, as the NAS's admin. */
@RunWith(AndroidJUnit4::class)
class AccountJobsTest {
    @get:Rule
    val h = AppHarness()

    private fun openAccountSettings() {
        h.onMineTab()
        h.tap("设置")
        h.tap("账号与安全")
    }

    private fun changePassword(confirm: String) {
        h.tap("修改密码")
        h.type("旧密码", "secret123")
        h.type("新密码", "n3w-pass")
        h.type("确认密码", confirm)
        h.tap("修改")
    }

    @Test
    fun youChangeYourOwnPassword() {
        openAccountSettings()
        // a confirmation that doesn't match sends nothing
        changePassword("n3w-pas")
        h.waitForToast("密码不一致")
        assertEquals(NasApi.md5("secret123".toByteArray()), h.nas.state.passwords["alice"])

        changePassword("n3w-pass")
        h.waitForToast("修改密码成功")
        assertEquals(NasApi.md5("n3w-pass".toByteArray()), h.nas.state.passwords["alice"])
    }

    @Test
    fun youChangeYourPhoneWithAnSmsCode() {
        openAccountSettings()
        // the item acts once the account's member has loaded (its number shows)
        h.waitForText("13800000000")
        h.tap("手机号")
        h.waitForText("你的手机号：13800000000")
        h.tap("更换手机号")
        h.type("输入手机号", "13912345678")
        h.tap("获取验证码")
        h.tap("好")
        // a gap near the bar's end: the slider follows the drag up to it
        h.slidePuzzle("13912345678", nearTheEnd = true)
        h.compose.waitUntil(10_000) { h.idle(); h.nas.smsCode("13912345678") != null }
        h.type("输入验证码", h.nas.smsCode("13912345678")!!)
        h.tap("绑定")
        h.waitForToast("绑定成功")
        h.waitForText("你的手机号：13912345678")
        assertEquals("13912345678", h.nas.state.users.single().phone)
    }
}
