/*
 * Binds NasDeviceRepository to NasDeviceRepositoryImpl in the singleton component, making it
 * injectable app-wide, including outside ViewModels.
 */
package com.telvevel.client.base.di

import com.telvevel.client.base.data.repository.NasDeviceRepositoryImpl
import com.telvevel.client.base.domain.repository.NasDeviceRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
class SingleRepositoryModule {
    @Provides
    fun provideNasDeviceRepository(
        impl: NasDeviceRepositoryImpl,
    ): NasDeviceRepository {
        return impl
    }
}
