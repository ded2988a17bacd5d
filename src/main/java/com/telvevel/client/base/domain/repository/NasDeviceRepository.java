/*
 * Contract for NAS device data: device info, per-device storage entries and network info.
 * getNasInfoFlow returns a Flow that callers collect for one device. The Continuation-taking
 * methods are one-shot suspend calls whose Object return is the result or the suspension marker.
 */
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

public interface NasDeviceRepository {

    @NotNull
    Flow<NasDeviceInfoInClient> getNasInfoFlow(@NotNull String nasId);

    @NotNull
    Object getAllNasInfo(@NotNull Continuation<? super List<NasDeviceInfoInClient>> continuation);

    @NotNull
    Object getAllStorageInfo(@NotNull String nasId, @NotNull Continuation<? super List<StorageInfoInClient>> continuation);

    /**
     * May resolve to null, so callers must check the result before use.
     */
    @Nullable
    Object getNasInfo(@NotNull String nasId, @NotNull Continuation<? super NasDeviceInfoInClient> continuation);

    /**
     * Storage and network writes take arrays, so one call can update or remove several entries.
     */
    @NotNull
    Object removeNasStorageInfo(@NotNull StorageInfoInClient[] storageInfos, @NotNull Continuation<? super Unit> continuation);

    @NotNull
    Object updateNasNetInfo(@NotNull NasNetInfoInClient[] netInfos, @NotNull Continuation<? super Unit> continuation);

    @NotNull
    Object updateNasStorageInfo(@NotNull StorageInfoInClient[] storageInfos, @NotNull Continuation<? super Unit> continuation);
}
