/*
 * Checks MIGRATION_APP_1_2 on an in-memory SQLite database made at version 1 whose nas_net_info
 * table has only id and host. After one row is inserted and the migration is run directly on the
 * database, that row must keep its id and read null in nas_id.
 */
package com.telvevel.client.base.data.data_source.merge

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MigrationTest {
    @Test
    fun appMigrationAddsNullNasIdToExistingRows() {
        // Version 1 with a fresh database means only onCreate runs, so the empty onUpgrade is
        // never reached.
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) =
                db.execSQL("CREATE TABLE nas_net_info (id TEXT PRIMARY KEY NOT NULL, host TEXT)")
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        val config = SupportSQLiteOpenHelper.Configuration.builder(ApplicationProvider.getApplicationContext())
            .name(null).callback(callback).build()
        val db = FrameworkSQLiteOpenHelperFactory().create(config).writableDatabase
        db.execSQL("INSERT INTO nas_net_info (id, host) VALUES ('a', 'h')")
        // Called straight on the database, with no Room migration helper, so only the SQL of the
        // migration is under test.
        MIGRATION_APP_1_2.migrate(db)
        db.query("SELECT id, nas_id FROM nas_net_info").use {
            it.moveToFirst()
            assertEquals("a", it.getString(0))
            // getString gives null for a SQL NULL, so this fails if the migration fills a default
            // into rows that already exist.
            assertNull(it.getString(1))
        }
    }
}
