/*
 * Holds named deferred initializers in a map locked on itself. getAndRemoteLazyInit removes what
 * it returns, so taking the same name a second time gives null.
 */
package com.telvevel.base.app

import android.content.Context

/**
 * 延迟初始化：SDK 的初始化先登记在此，到允许时（如同意隐私指引后）取出执行，每项只取一次
 */
object BaseLauncher {
    private val lazyInits = HashMap<String, (Context) -> Unit>()

    /**
     * Registering a name again replaces an earlier initializer that has not been taken yet.
     */
    fun addLazyInit(name: String, init: (Context) -> Unit) = synchronized(lazyInits) {
        lazyInits[name] = init
    }

    /** 取出并移除名为 name 的初始化，没有时为 null */
    fun getAndRemoteLazyInit(name: String): ((Context) -> Unit)? = synchronized(lazyInits) {
        lazyInits.remove(name)
    }
}
