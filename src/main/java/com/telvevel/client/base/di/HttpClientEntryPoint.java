/*
 * Hilt entry point on the singleton component that lets code outside injection fetch the Ktor
 * HttpClient.
 */
package com.telvevel.client.base.di;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;

import io.ktor.client.HttpClient;

import org.jetbrains.annotations.NotNull;

@EntryPoint
@InstallIn(SingletonComponent.class)
public interface HttpClientEntryPoint {
    @NotNull
    HttpClient httpClient();
}
