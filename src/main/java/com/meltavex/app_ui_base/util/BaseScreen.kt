package com.meltavex.app_ui_base.util

/**
 * 页面描述
 * @param path 路由, 可带 "?name={name}" 形式的参数占位
 * @param mode 预留
 * @param type 页面呈现方式: 0 普通页面(返回按钮), 1 弹出式页面(关闭按钮), 2 入口页面
 * @param darkIcons 状态栏是否使用深色图标
 * @param checkAgreement 进入页面时是否检查个人信息保护指引
 * @param checkDeviceOffline 进入页面时是否检查设备离线
 */
class BaseScreen(
    val path: String,
    val mode: Int = 0,
    val type: Int = 0,
    val darkIcons: Boolean = true,
    val checkAgreement: Boolean = true,
    val checkDeviceOffline: Boolean = true
) {
    /**
     * Java 侧调用的默认参数构造: mask 的第 n 位表示第 n 个参数取默认值, 与 Kotlin 默认参数约定一致
     */
    constructor(
        path: String,
        mode: Int,
        type: Int,
        darkIcons: Boolean,
        checkAgreement: Boolean,
        checkDeviceOffline: Boolean,
        mask: Int,
        marker: Any?
    ) : this(
        path,
        if (mask and 0x02 != 0) 0 else mode,
        if (mask and 0x04 != 0) 0 else type,
        mask and 0x08 != 0 || darkIcons,
        mask and 0x10 != 0 || checkAgreement,
        mask and 0x20 != 0 || checkDeviceOffline
    )
}
