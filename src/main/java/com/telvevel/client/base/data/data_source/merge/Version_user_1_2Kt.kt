/*
 * Migrates a Room database from version 1 to 2 by emptying the remote_folder table while leaving
 * its schema unchanged.
 */
package com.telvevel.client.base.data.data_source.merge

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_USER_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("DELETE FROM remote_folder")
    }
}
