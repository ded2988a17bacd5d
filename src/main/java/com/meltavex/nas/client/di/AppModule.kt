/*
 * Binds WebDavClient for the app-wide Hilt component, building it from the OkHttpClient and Ktor
 * HttpClient bound elsewhere in the graph.
 */
package com.meltavex.nas.client.di

import com.telvevel.client.base.client.webdav.WebDavClient
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.ktor.client.HttpClient
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
class AppModule {

    /**
     * With no scope annotation, each injection point gets a new WebDavClient.
     */
    @Provides
    fun provideNFClient(
        okHttpClient: OkHttpClient,
        client: HttpClient
    ): WebDavClient {
        return WebDavClient(okHttpClient, client)
    }
}
