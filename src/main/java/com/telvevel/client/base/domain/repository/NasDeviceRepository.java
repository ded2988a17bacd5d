package com.telvevel.client.base.domain.repository;

import com.telvevel.client.base.domain.model.NasDeviceInfoInClient;
import com.telvevel.client.base.domain.model.NasNetInfoInClient;
import com.telvevel.client.base.domain.model.StorageInfoInClient;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suspend functions deliver results through the Continuation. getNasInfoFlow instead returns a
 * Flow of the device info for one nasId.
 */
public interface NasDeviceRepository {

    @NotNull
    Flow<NasDeviceInfoInClient> getNasInfoFlow(@NotNull String nasId);

    @Nullable
    Object getAllNasInfo(@NotNull Continuation<? super List<NasDeviceInfoInClient>> continuation);

    @Nullable
    Object getAllStorageInfo(@NotNull String nasId, @NotNull Continuation<? super List<StorageInfoInClient>> continuation);

    @Nullable
    Object getNasInfo(@NotNull String nasId, @NotNull Continuation<? super NasDeviceInfoInClient> continuation);

    /**
     * Storage and network updates and removals take arrays, so several entries can be written in
     * one call.
     */
    @Nullable
    Object removeNasStorageInfo(@NotNull StorageInfoInClient[] storageInfos, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object updateNasNetInfo(@NotNull NasNetInfoInClient[] netInfos, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object updateNasStorageInfo(@NotNull StorageInfoInClient[] storageInfos, @NotNull Continuation<? super Unit> continuation);
}
