/*
 * Migrates a Room database from version 1 to 2 by adding a nullable nas_id text column to
 * nas_net_info; existing rows get NULL.
 */
package com.telvevel.client.base.data.data_source.merge

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_APP_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE nas_net_info ADD COLUMN nas_id TEXT DEFAULT NULL")
    }
}
