/*
 * Room DAO over nas_net_info and storage_info. NasNetInfoInClient rows are written and deleted
 * here, reads return NasDeviceInfoInClient from nas_net_info queries, and storage rows are stored
 * and fetched by owner. The two insert overloads differ only in the array element type.
 */
package com.telvevel.client.base.data.data_source;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import com.telvevel.client.base.domain.model.NasDeviceInfoInClient;
import com.telvevel.client.base.domain.model.NasNetInfoInClient;
import com.telvevel.client.base.domain.model.StorageInfoInClient;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Dao
public interface NasDeviceDao {

    // 插入 NAS
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    @NotNull
    public Object insert(@NotNull NasNetInfoInClient[] netInfoInClients, @NotNull Continuation<? super Unit> continuation);

    // 删除 NAS
    @Delete
    @NotNull
    public Object deleteNetInfo(@NotNull NasNetInfoInClient[] netInfoInClients, @NotNull Continuation<? super Unit> continuation);

    // 获取 NAS
    @Transaction
    @Query("SELECT * FROM nas_net_info WHERE id=:id")
    @Nullable
    public Object getNasDevice(@NotNull String id, @NotNull Continuation<? super NasDeviceInfoInClient> continuation);

    // 获取所有 NAS
    @Transaction
    @Query("SELECT * FROM nas_net_info")
    @NotNull
    public Object getAllNasDevice(@NotNull Continuation<? super List<NasDeviceInfoInClient>> continuation);

    @Transaction
    @Query("SELECT * FROM nas_net_info WHERE id=:id")
    @NotNull
    public Flow<NasDeviceInfoInClient> getNasDeviceFlow(@NotNull String id);

    // StorageInfoInClient
    // 插入
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    @NotNull
    public Object insert(@NotNull StorageInfoInClient[] stores, @NotNull Continuation<? super Unit> continuation);

    // 删除
    @Delete
    @NotNull
    public Object deleteStorageInfo(@NotNull StorageInfoInClient[] stores, @NotNull Continuation<? super Unit> continuation);

    /**
     * Matches owner exactly; an owner with no rows yields an empty list.
     */
    @Query("SELECT * FROM storage_info WHERE owner=:owner")
    @NotNull
    public abstract Object getAllStorageInfo(@NotNull String owner, @NotNull Continuation<? super List<StorageInfoInClient>> continuation);
}
