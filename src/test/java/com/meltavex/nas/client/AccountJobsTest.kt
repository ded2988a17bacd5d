package com.meltavex.nas.client

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTouchInput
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

    @Test
    fun youChangeYourOwnPassword() {
        openAccountSettings()
        h.tap("修改密码")
        h.type("旧密码", "secret123")
        h.type("新密码", "n3w-pass")
        h.type("确认密码", "n3w-pass")
        h.tap("修改")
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
        slidePuzzle()
        h.compose.waitUntil(10_000) { h.idle(); h.nas.smsCode("13912345678") != null }
        h.type("输入验证码", h.nas.smsCode("13912345678")!!)
        h.tap("绑定")
        h.waitForToast("绑定成功")
        h.waitForText("你的手机号：13912345678")
        assertEquals("13912345678", h.nas.state.users.single().phone)
    }

    /**
     * Drags the verify screen's slider so its piece sits in the stand-in's gap; a gap the slider
     * can't reach (it stops short of the end, or snaps to it) gets a new picture.
     */
    private fun slidePuzzle() {
        val title = "拖动下方滑块完成拼图"
        var lastGap: Int? = null
        repeat(8) {
            h.compose.waitUntil(10_000) { h.idle(); h.nas.verifyGap().let { it != null && it != lastGap } }
            h.compose.mainClock.advanceTimeBy(500)
            h.idle()
            val gap = h.nas.verifyGap()!!
            lastGap = gap
            val density = h.compose.density.density
            val root = h.compose.onAllNodes(isRoot())[0].fetchSemanticsNode().boundsInRoot
            val row = h.compose.onAllNodesWithText(title)[0].fetchSemanticsNode().boundsInRoot
            val barWidth = root.width - 32 * density
            val barY = row.center.y + 12 * density + 15 * density + barWidth / 1.68f + 10 * density + 17.5f * density
            val startX = 16 * density + 30 * density
            // the piece moves by 3/4 of the picture per slider fraction; the stand-in's picture is 336 wide
            val fraction = gap / (0.75f * 336)
            val reach = 1 - 60 * density / barWidth - 0.01f
            val dx = when {
                fraction < reach -> fraction * barWidth
                fraction > 0.94f -> barWidth
                else -> null
            }
            if (dx == null) {
                h.tapRightOf(title)
            } else {
                h.compose.onAllNodes(isRoot())[0].performTouchInput {
                    down(Offset(startX, barY))
                    moveBy(Offset(viewConfiguration.touchSlop + dx, 0f))
                    up()
                }
                h.idle()
                if (runCatching { h.compose.waitUntil(5_000) { h.idle(); h.nas.smsCode("13912345678") != null } }.isSuccess) return
                h.tapRightOf(title)
            }
        }
    }
}
