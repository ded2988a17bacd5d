/*
 * Toasts the exception's message, or a generic failure text when it is null.
 */
package com.meltavex.nas.client.viewmodel

import android.content.Context
import com.telvevel.base.util.common.toast

internal inline fun uploadFromMediaError (context: Context,e:Exception){
    context.toast(e.message ?: "请求失败")
}
