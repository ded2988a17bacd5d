/*
 * Declares the Room database that holds the nas_net_info and storage_info tables at schema version
 * 2, with schema export on. Callers reach both tables through the one NasDeviceDao returned by
 * deviceDao().
 */
package com.telvevel.client.base.data.data_source;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.telvevel.client.base.domain.model.NasNetInfoInClient;
import com.telvevel.client.base.domain.model.StorageInfoInClient;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
@Database(
    entities = {NasNetInfoInClient.class, StorageInfoInClient.class},
    version = 2,
    exportSchema = true
)
public abstract class AppDataBase extends RoomDatabase {
    public static final int $stable = 0;

    @NotNull
    public abstract NasDeviceDao deviceDao();
}
