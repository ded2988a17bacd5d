/*
 * Builds server URLs from the system property app.server, falling back to a fixed default.
 */
package com.meltavex.app_ui_base.util

/**
 * 本库用到的服务端(版本更新, 协议/反馈等网页)地址, 可用系统属性 "app.server" 指定
 */
object AppServer {
    val baseUrl: String
        get() = System.getProperty("app.server") ?: "http://mapi.example"

    fun webPage(page: String) = "$baseUrl/web/$page.html"
}
