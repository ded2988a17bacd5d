/*
 * Room DAO for nas_setting rows keyed in lookups by device id and owner. insert replaces rows that
 * collide on primary key, and a row can be read once or watched.
 */
package com.telvevel.client.base.data.data_source;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.telvevel.client.base.domain.model.NasSetting;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Dao
public interface NasSettingDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    @NotNull
    Object insert(@NotNull NasSetting[] settings, @NotNull Continuation<? super Unit> continuation);

    /**
     * Null when no setting exists for that device and owner.
     */
    @Query("SELECT * FROM nas_setting WHERE device_id=:id AND owner=:user")
    @Nullable
    Object getNasSetting(@NotNull String id, @NotNull String user, @NotNull Continuation<? super NasSetting> continuation);

    /**
     * Returns at once; the Flow queries again and emits each time nas_setting changes.
     */
    @Query("SELECT * FROM nas_setting WHERE device_id=:id AND owner=:user")
    @NotNull
    Flow<NasSetting> getNasSettingFlow(@NotNull String id, @NotNull String user);
}
