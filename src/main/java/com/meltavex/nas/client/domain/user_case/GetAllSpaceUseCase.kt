/*
 * Builds a fixed two-entry list: first a personal space whose path depends on the username, then
 * the common shared space.
 */
package com.meltavex.nas.client.domain.user_case

import com.telvevel.client.base.domain.model.UserSpace

class GetAllSpaceUseCase {
    operator fun invoke(username: String? = null): List<UserSpace> {
        // For example, "bob" gives "/share_bob", while null or empty gives just "/".
        val personalSpace = UserSpace(
            name = "个人空间",
            remotePath = "/" + if (username.isNullOrEmpty()) "" else "share_${username}"
        )
        val commonShareSpace = UserSpace(
            name = "共享空间",
            remotePath = "/common_share"
        )
        return listOf(personalSpace, commonShareSpace)
    }
}
