/*
 * Declares a Hilt entry point on the singleton component, so code outside injection can fetch the
 * app-wide OkHttpClient and token Interceptor; the component must bind both types.
 */
package com.telvevel.base.app

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * 应用级入口
 */
object AppDelegate {
    /** 应用组件实现此入口，基础库的应用级绑定经它取得 */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface AppModuleEntryPoint {
        fun okHttpClient(): OkHttpClient

        fun tokenInterceptor(): Interceptor
    }
}
