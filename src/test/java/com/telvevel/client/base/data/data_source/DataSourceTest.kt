/*
 * Checks three storage layers. Saved device accounts go into shared preferences in a form that
 * hides the name and password, and a new holder reads them back. Device rows are joined with their
 * own storage rows in an in-memory Room database. The user database is upgraded through
 * MIGRATION_USER_1_2 from a version-1 file built by hand.
 */
package com.telvevel.client.base.data.data_source

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.telvevel.client.base.data.data_source.merge.MIGRATION_USER_1_2
import com.telvevel.client.base.domain.model.DeviceAccount
import com.telvevel.client.base.domain.model.NasNetInfoInClient
import com.telvevel.client.base.domain.model.StorageInfoInClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataSourceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun savedAccountsAreStoredEncryptedAndComeBackAfterARestart() = runBlocking {
        val prefs = context.getSharedPreferences("ap", 0)
        // Each field has a distinct marker value, so a plain-text copy of the name or password in
        // the stored string would be spotted.
        val account = DeviceAccount("d1", "pw-secret", "alice", "token-1", "http://d1.nas.example")
        DeviceAPHolder(context, prefs, Gson()).apply {
            init()
            appendDevice(account)
            setCurrentDevice("d1", "alice")
        }
        val stored = prefs.getString("KEY_REMOTE_CLIENT_AP", "")!!
        // The value stored under this key must be present, yet show neither the account name nor
        // the password as written.
        assertFalse(stored.isEmpty() || stored.contains("alice") || stored.contains("pw-secret"))

        // A second holder on the same preferences stands for a restart: init restores the account
        // list and the current account.
        val restarted = DeviceAPHolder(context, prefs, Gson()).apply { init() }
        assertEquals(listOf(account), restarted.bindDevices.value)
        assertEquals(account, restarted.currentAccount)
    }

    @Test
    fun aDeviceComesWithItsOwnStorageOnly() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(context, AppDataBase::class.java).build()
        val dao = db.deviceDao()
        // Device a has an address, while b keeps the defaults.
        dao.insert(arrayOf(NasNetInfoInClient(id = "a", address = "10.0.0.2"), NasNetInfoInClient(id = "b")))
        // Storage rows point at their device through owner: disk1 belongs to a and disk2 to b.
        dao.insert(arrayOf(StorageInfoInClient(owner = "a", name = "disk1", total = 9), StorageInfoInClient(owner = "b", name = "disk2")))

        val device = dao.getNasDevice("a")!!
        assertEquals("10.0.0.2", device.netInfo.address)
        // Only a's own storage, disk1, comes with it, not b's disk2.
        assertEquals(listOf("disk1"), device.storage.map { it.name })
        assertEquals(2, dao.getAllNasDevice().size)
        db.close()
    }

    @Test
    fun theUserDatabaseUpgradeDropsSavedFoldersAndKeepsTheRest() = runBlocking {
        val name = "d1_alice"
        // Version 1 with the same tables, one saved folder and one setting.
        val v1 = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                // A throwaway Room database named schema, opened only to read the CREATE
                // statements that Room generates for UserDataBase.
                Room.databaseBuilder(context, UserDataBase::class.java, "schema").build().run {
                    val schema = openHelper.readableDatabase
                    // Copies every table and index statement except SQLite's own entries and the
                    // room_master_table and android_metadata tables, so the new file gets the user
                    // tables but none of Room's bookkeeping.
                    schema.query("SELECT sql FROM sqlite_master WHERE name NOT LIKE 'sqlite%' AND name NOT IN ('room_master_table', 'android_metadata') AND sql IS NOT NULL").use {
                        while (it.moveToNext()) db.execSQL(it.getString(0))
                    }
                    close()
                }
                // One row goes into each table: the saved folder is expected to vanish on upgrade,
                // and the setting is expected to stay.
                db.execSQL("INSERT INTO remote_folder (path, create_time, update_time, space_name, space_path) VALUES ('/a', 1, 1, 's', '/s')")
                db.execSQL("INSERT INTO nas_setting (device_id, owner, autoBackup, shareSpaceEnable, autoBackupRule, autoBackupRuleTime, spaceName, spacePath, backupPath, backupFileType, conflictCover) VALUES ('d1', 'alice', 1, 0, 0, 0, 's', '/s', '/b', 'image', 'CONFLICT_STRATEGY_IGNORE')")
            }
            // Not reached, because the file is only opened at version 1.
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        // Opening the writable database creates the file, runs onCreate and stamps it as version
        // 1. It is then closed before Room opens it.
        FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(context).name(name).callback(v1).build()
        ).run { writableDatabase; close() }

        // Room sees version 1 on the file and runs MIGRATION_USER_1_2 when the first DAO call
        // opens it.
        val db = Room.databaseBuilder(context, UserDataBase::class.java, name).addMigrations(MIGRATION_USER_1_2).build()
        assertEquals(emptyList<Any>(), db.remotePathDao().getAllRemotePath())
        // The setting row survives the upgrade.
        assertNotNull(db.nasSettingDao().getNasSetting("d1", "alice"))
        db.close()
    }
}
