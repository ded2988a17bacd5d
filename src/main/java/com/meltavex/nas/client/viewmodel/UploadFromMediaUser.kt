/*
 * Logs the new avatar path and returns a copy of user with its avatar set to that path, even when
 * it is null.
 */
package com.meltavex.nas.client.viewmodel

import com.telvevel.protocol.model.StoreUser
import logging.LoggerFactory

internal inline fun uploadFromMediaUser(user:StoreUser, path: String?): StoreUser {
    LoggerFactory.getLogger("MemberViewModel").logMessage("new user avatar: $path")
    return user.copy(avatar = path)
}
