/*
 * Supplies the app's shared infrastructure through Hilt: the app-wide Room database, a Ktor client
 * and an OkHttp client, and the per-account user database. Both HTTP clients read the token from
 * DeviceAPHolder on every request, so a token set after a client is built still takes effect. The
 * user database is cached in one field and is rebuilt only when the current device/account name
 * changes.
 */
package com.telvevel.client.base.di

import android.content.Context
import androidx.room.Room
import com.google.gson.Gson
import com.telvevel.client.base.data.data_source.AppDataBase
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.data.data_source.UserDataBase
import com.telvevel.client.base.data.data_source.merge.MIGRATION_APP_1_2
import com.telvevel.client.base.data.data_source.merge.MIGRATION_USER_1_2
import com.telvevel.client.base.util.GsonSerializer
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.defaultRequest
import io.ktor.client.features.json.Json
import io.ktor.client.features.logging.Logging
import io.ktor.client.features.websocket.WebSockets
import io.ktor.client.request.header
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
class AppModule {
    // Last opened user database, keyed by its "<deviceId>_<account>" name
    private var pair: Pair<String, UserDataBase?> = Pair("", null)

    /**
     * Singleton-scoped, so one "app" database serves the whole component. Registering
     * MIGRATION_APP_1_2 lets Room upgrade existing version 1 files instead of throwing on the
     * version mismatch.
     */
    @Provides
    @Singleton
    fun provideAppDataBase(
        context: Context,
    ): AppDataBase {
        return Room.databaseBuilder(
            context,
            AppDataBase::class.java,
            "app"
        ).addMigrations(
            MIGRATION_APP_1_2
        ).build()
    }

    /**
     * Unscoped, so each injection builds a new HttpClient.
     */
    @Provides
    fun provideHttpClient(gson: Gson, deviceAPHolder: DeviceAPHolder): HttpClient {
        return HttpClient(OkHttp) {
            install(WebSockets)
            install(HttpTimeout)
            // Ktor JSON bodies are (de)serialized with the injected Gson through GsonSerializer.
            Json {
                serializer = GsonSerializer(gson)
            }
            defaultRequest {
                // Runs while each request is built. A null token adds no header. Otherwise the raw
                // token is sent, without the "Bearer " prefix that the OkHttp interceptor adds.
                deviceAPHolder.token?.let {
                    header("Authorization", deviceAPHolder.token)
                }
            }
            Logging()
        }
    }

    /**
     * Connect attempts time out after 1000 ms, and every request passes through the token
     * interceptor.
     */
    @Provides
    fun provideOkHttpClient(tokenInterceptor: Interceptor): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(1000L, TimeUnit.MILLISECONDS)
            .addInterceptor(tokenInterceptor)
            .build()
    }

    @Provides
    fun provideTokenInterceptor(deviceAPHolder: DeviceAPHolder): Interceptor {
        return Interceptor { chain ->
            val token = deviceAPHolder.token
            val originalRequest = chain.request()
            // With no token, the original request goes out untouched.
            chain.proceed(
                token?.let {
                    originalRequest
                        .newBuilder()
                        .addHeader("Authorization", "Bearer $token")
                        .build()
                } ?: originalRequest
            )
        }
    }

    /**
     * Not scoped; reuse depends on the pair field instead. For example, deviceId "d1" and account
     * "bob" give the name "d1_bob". A second call with the same account returns the cached
     * instance, while switching accounts opens a different database file.
     */
    @Provides
    fun provideUserDataBase(
        context: Context,
        deviceAPHolder: DeviceAPHolder,
    ): UserDataBase {
        val deviceAccount = deviceAPHolder.currentAccount
        val userDataBaseName = "${deviceAccount?.deviceId}_${deviceAccount?.account}"
        return if (pair.first == userDataBaseName && pair.second != null) {
            pair.second!!
        } else {
            // Throws only when there is no current account and no cached database under the
            // computed name. A null account produces the name "null_null".
            deviceAccount ?: throw Exception("当前无用户登录")
            val userDataBase = Room.databaseBuilder(
                context,
                UserDataBase::class.java,
                userDataBaseName
            ).addMigrations(
                MIGRATION_USER_1_2
            ).build()
            // Overwrites the cache, so only the most recently opened account's database is kept.
            pair = Pair(userDataBaseName, userDataBase)
            userDataBase
        }
    }
}
