/*
 * Room DAO for remote_folder rows, looked up by space name, space path and path, with every
 * operation a suspend call.
 */
package com.telvevel.client.base.data.data_source;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.telvevel.client.base.domain.model.RemoteFolder;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Dao
public interface RemotePathDao {

    /**
     * Folders with the most recent update_time come first.
     */
    @Query("SELECT * FROM remote_folder ORDER BY update_time DESC")
    @NotNull
    Object getAllRemotePath(@NotNull Continuation<? super List<RemoteFolder>> continuation);

    /**
     * All three values must match exactly; null when no row does.
     */
    @Query("SELECT * FROM remote_folder WHERE space_name=:space AND space_path=:spacePath AND path=:path")
    @Nullable
    Object getRemotePath(@NotNull String space, @NotNull String spacePath, @NotNull String path,
            @NotNull Continuation<? super RemoteFolder> continuation);

    /**
     * REPLACE overwrites a folder row with the same primary key rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    @NotNull
    Object insert(@NotNull RemoteFolder[] path, @NotNull Continuation<? super Unit> continuation);

    @Delete
    @NotNull
    Object delete(@NotNull RemoteFolder[] path, @NotNull Continuation<? super Unit> continuation);
}
