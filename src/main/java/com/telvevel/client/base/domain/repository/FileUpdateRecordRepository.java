/*
 * Suspend-function contract for storing and querying file update records, keyed by NAS id, storage
 * id and a local or remote path. Each method takes a Kotlin Continuation and returns Object, which
 * is either the result or the coroutine suspension marker, so Java callers must run it as a
 * coroutine.
 */
package com.telvevel.client.base.domain.repository;

import com.telvevel.client.base.domain.model.FileUpdateRecord;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileUpdateRecordRepository {

    @NotNull
    Object addFileRecord(@NotNull FileUpdateRecord[] records, @NotNull Continuation<? super Unit> continuation);

    @NotNull
    Object deleteAllFileRecord(@NotNull Continuation<? super Unit> continuation);

    @NotNull
    Object deleteFileRecord(@NotNull FileUpdateRecord[] records, @NotNull Continuation<? super Unit> continuation);

    /**
     * Record writes and removals take arrays, so one call can handle several records.
     */
    @NotNull
    Object getAllUploadedFileRecord(@NotNull String nasId, @NotNull String storageId, @NotNull Continuation<? super List<FileUpdateRecord>> continuation);

    @NotNull
    Object getFileRecord(@NotNull String nasId, @NotNull String storageId, @NotNull String localPath, @NotNull Continuation<? super List<FileUpdateRecord>> continuation);

    /**
     * Unlike the local-path lookup, which yields a list, this resolves to a single record or null.
     */
    @Nullable
    Object getFileRecordByRemotePath(@NotNull String nasId, @NotNull String storageId, @NotNull String remotePath, @NotNull Continuation<? super FileUpdateRecord> continuation);

    @NotNull
    Object getRecentestFileRecordTime(@NotNull Continuation<? super Long> continuation);
}
