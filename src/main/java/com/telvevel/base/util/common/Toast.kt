package com.telvevel.base.util.common

import android.content.Context
import android.widget.Toast

/**
 * Shows msg as a short toast; nothing for an empty message. Call on the main thread.
 */
fun Context.toast(msg: String?) {
    if (msg.isNullOrEmpty()) return
    Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
}

@JvmName("toastOn")
fun toast(context: Context, msg: String?) = context.toast(msg)
