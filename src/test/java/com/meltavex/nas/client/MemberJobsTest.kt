/*
 * Tests of the member pages as admin: adding a member, renaming yourself and resetting another
 * member's password. The UI steps run through the harness, and the results are read from
 * h.nas.state. Passwords there are stored as MD5 hashes, so assertions compare hashes.
 */
package com.meltavex.nas.client

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvevel.protocol.model.StoreUser
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stub.nas.NasApi

/** The member pages, reached from the Mine tab as the NAS's admin. */
@RunWith(AndroidJUnit4::class)
class MemberJobsTest {
    @get:Rule
    val h = AppHarness()

    /**
     * Hashes the same way the NAS stores passwords, so stored values can be compared.
     */
    private fun md5(s: String) = NasApi.md5(s.toByteArray())

    @Test
    fun theAdminAddsAMemberThroughTheInputDialog() {
        h.onMineTab()
        h.tap("成员管理")
        // The list starts with the admin alone.
        h.waitForText("共1名成员")
        // The add action is the right-most clickable in the row of that label.
        h.tapRightOf("成员")
        h.type("成员姓名", "Bob")
        h.type("成员账号", "bob")
        h.type("设置密码", "pw-bob")
        h.tap("添加")
        h.waitForToast("添加成功")
        h.waitForText("共2名成员")
        h.waitForText("Bob")
        assertEquals("Bob", h.nas.state.users.first { it.account == "bob" }.name)
        assertEquals(md5("pw-bob"), h.nas.state.passwords["bob"])
    }

    @Test
    fun youRenameYourselfButNotToAnEmptyName() {
        h.onMineTab()
        h.tap("成员管理")
        h.tap("alice")
        h.tap("姓名")
        // Confirming with the field still empty must be refused, leaving the name as it was.
        h.tap("确定")
        h.waitForToast("名字不能为空")
        assertEquals("alice", h.nas.state.users.single().name)

        h.tap("姓名")
        // The field is found by the text it currently shows, the old name.
        h.type("alice", "Alice Wu")
        h.tap("确定")
        h.waitForToast("修改成功")
        h.waitForText("Alice Wu")
        assertEquals("Alice Wu", h.nas.state.users.single().name)
    }

    @Test
    fun theAdminResetsAnotherMembersPassword() {
        // Seeds a second member and their hashed old password directly in the NAS state.
        h.nas.state.users += StoreUser(id = 7, account = "bob", name = "Bob")
        h.nas.state.passwords["bob"] = md5("old-bob")
        h.onMineTab()
        h.tap("成员管理")
        h.tap("Bob")
        h.tap("重置密码")
        h.type("新密码", "new-bob")
        // The same label appears again on the dialog's confirm button.
        h.tap("重置密码")
        h.waitForToast("修改成功")
        assertEquals(md5("new-bob"), h.nas.state.passwords["bob"])
    }
}
