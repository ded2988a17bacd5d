/*
 * Declares a second Room database, separate from AppDataBase, holding file update records,
 * per-device NAS settings and remote folders at schema version 2, with schema export on. Each
 * entity is reached through its own DAO accessor.
 */
package com.telvevel.client.base.data.data_source;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.telvevel.client.base.domain.model.FileUpdateRecord;
import com.telvevel.client.base.domain.model.NasSetting;
import com.telvevel.client.base.domain.model.RemoteFolder;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
@Database(
    entities = {
        FileUpdateRecord.class,
        NasSetting.class,
        RemoteFolder.class,
    },
    version = 2,
    exportSchema = true
)
public abstract class UserDataBase extends RoomDatabase {
    public static final int $stable = 0;

    @NotNull
    public abstract FileUpdateRecordDao fileUpdateRecordDao();

    @NotNull
    public abstract NasSettingDao nasSettingDao();

    @NotNull
    public abstract RemotePathDao remotePathDao();

}
