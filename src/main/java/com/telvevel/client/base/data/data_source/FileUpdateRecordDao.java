/*
 * Room DAO over the update_record table, declared as Kotlin suspend functions seen from Java. Each
 * takes a Continuation and returns Object, so calls are made from coroutines. Records are looked
 * up by file hash, by remote device and user, or by local or remote path.
 */
package com.telvevel.client.base.data.data_source;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.telvevel.client.base.domain.model.FileUpdateRecord;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Dao
public interface FileUpdateRecordDao {

    /**
     * REPLACE overwrites an existing row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    @NotNull
    Object insert(@NotNull FileUpdateRecord[] statics, @NotNull Continuation<? super Unit> continuation);

    @Delete
    @NotNull
    Object delete(@NotNull FileUpdateRecord[] statics, @NotNull Continuation<? super Unit> continuation);

    @Query("SELECT * FROM update_record WHERE file_md5=:md5")
    @Nullable
    Object getFileRecord(@NotNull String md5, @NotNull Continuation<? super FileUpdateRecord> continuation);

    /**
     * Only rows with upload_time above zero are returned, so records with a zero or negative time
     * are left out.
     */
    @Query("SELECT * FROM update_record WHERE remote_device_id=:deviceId AND remote_device_user=:user AND upload_time>0")
    @NotNull
    Object getFileRecordBy(@NotNull String deviceId, @NotNull String user,
            @NotNull Continuation<? super List<FileUpdateRecord>> continuation);

    /**
     * Resolves to null when no row matches all three values. remote_ptah is the column name as
     * spelled in the table.
     */
    @Query("SELECT * FROM update_record WHERE remote_device_id=:deviceId AND remote_ptah=:remotePath AND remote_device_user=:user")
    @Nullable
    Object getFileRecordByRemotePath(@NotNull String deviceId, @NotNull String remotePath, @NotNull String user,
            @NotNull Continuation<? super FileUpdateRecord> continuation);

    @Query("SELECT * FROM update_record WHERE remote_device_id=:deviceId AND path=:filePath AND remote_device_user=:user")
    @NotNull
    Object getFileRecordByPath(@NotNull String deviceId, @NotNull String filePath, @NotNull String user,
            @NotNull Continuation<? super List<FileUpdateRecord>> continuation);

    @Query("DELETE FROM update_record")
    @NotNull
    Object deleteAll(@NotNull Continuation<? super Unit> continuation);

    /**
     * Sorts by upload_time, highest first, and keeps one row, giving null when the table is empty.
     */
    @Query("SELECT * FROM update_record ORDER BY upload_time DESC LIMIT 1")
    @Nullable
    Object getRecentestFileRecord(@NotNull Continuation<? super FileUpdateRecord> continuation);
}
