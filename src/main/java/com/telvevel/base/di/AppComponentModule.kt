/*
 * Dagger module of app-wide singletons. It binds the Application as Context, the private
 * SharedPreferences file "app" opened from that Context, and one shared Gson.
 */
package com.telvevel.base.di

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/**
 * 基础绑定：应用 Context、应用的 SharedPreferences、Gson
 */
@Module
class AppComponentModule {

    @Provides
    @Singleton
    fun provideContext(application: Application): Context = application

    @Provides
    @Singleton
    fun provideSp(context: Context): SharedPreferences =
        context.getSharedPreferences("app", Context.MODE_PRIVATE)

    @Provides
    @Singleton
    fun gson(): Gson = Gson()
}
