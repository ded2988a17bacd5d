/*
 * Returns a copy of user with only its name replaced by rep.
 */
package com.meltavex.nas.client.viewmodel

import com.telvevel.protocol.model.StoreUser

internal inline fun updateNameUser(user:StoreUser,rep:String): StoreUser {
    return user.copy(name = rep)
}
