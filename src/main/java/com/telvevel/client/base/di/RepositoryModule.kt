/*
 * Binds three repository interfaces to their concrete implementations inside the ViewModel
 * component, so ViewModels can depend on the interfaces. Each provider hands back the injected
 * implementation unchanged.
 */
package com.telvevel.client.base.di

import com.telvevel.client.base.data.repository.FileUpdateRecordRepositoryImpl
import com.telvevel.client.base.data.repository.NasSettingRepositoryImpl
import com.telvevel.client.base.data.repository.RemotePathRepositoryImpl
import com.telvevel.client.base.domain.repository.FileUpdateRecordRepository
import com.telvevel.client.base.domain.repository.NasSettingRepository
import com.telvevel.client.base.domain.repository.RemotePathRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ViewModelComponent

/**
 * Installed in ViewModelComponent, these bindings can be injected only into ViewModel-scoped
 * graphs, not singletons.
 */
@Module
@InstallIn(ViewModelComponent::class)
class RepositoryModule {
    /**
     * No scope annotation, so Hilt builds a new implementation for each injection.
     */
    @Provides
    fun provideFileUpdateRecordRepository(impl: FileUpdateRecordRepositoryImpl): FileUpdateRecordRepository {
        return impl
    }

    @Provides
    fun provideRemotePathRepository(impl: RemotePathRepositoryImpl): RemotePathRepository {
        return impl
    }

    @Provides
    fun provideNasSettingRepository(impl: NasSettingRepositoryImpl): NasSettingRepository {
        return impl
    }
}
