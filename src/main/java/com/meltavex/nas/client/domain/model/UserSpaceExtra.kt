/*
 * Treats a UserSpace as shared only when its name matches the shared-space name, and picks the
 * visibility hint text from that.
 */
package com.meltavex.nas.client.domain.model

import com.telvevel.client.base.domain.model.UserSpace

// 用 extension property（扩展属性），相当于在 UserSpace 上“加一个 hint 字段”，但实际是静态方法实现的
val UserSpace.hint: String
    get() {
        return if (isShareSpace()) {
            "家庭或团队成员均可查看"
        } else {
            "仅自己可以查看"
        }
    }

fun UserSpace.isShareSpace(): Boolean {
    return name == "共享空间"
}
