/*
 * Suspend-function contract for remote folder history: folders are looked up by NAS id, storage id
 * and path, inserted or deleted in arrays, or listed in full.
 */
package com.telvevel.client.base.domain.repository;

import com.telvevel.client.base.domain.model.RemoteFolder;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 远程目录接口。
 */
public interface RemotePathRepository {

    @NotNull
    Object deleteRemotePath(@NotNull RemoteFolder[] folders, @NotNull Continuation<? super Unit> continuation);

    @NotNull
    Object getAllRemotePathHistory(@NotNull Continuation<? super List<RemoteFolder>> continuation);

    /**
     * May resolve to null, so callers must handle a missing history entry.
     */
    @Nullable
    Object getRemotePathHistory(@NotNull String nasId, @NotNull String storageId, @NotNull String path, @NotNull Continuation<? super RemoteFolder> continuation);

    @NotNull
    Object insertRemotePath(@NotNull RemoteFolder[] folders, @NotNull Continuation<? super Unit> continuation);
}
