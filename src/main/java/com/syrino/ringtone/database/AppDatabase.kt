package com.syrino.ringtone.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.syrino.ringtone.database.dao.ExtractedAudioDao
import com.syrino.ringtone.database.dao.ProfileDao
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.database.entities.UploadMediaFile

/**
 * This is the file name on disk; changing it opens a new, empty database.
 */
private const val DATABASE_NAME = "storm_breaker"

/**
 * Raising the version needs a matching Migration, or Room fails to open an existing database.
 */
@Database(entities = [PepperProfile::class, UploadMediaFile::class], version = 5, exportSchema = false)
@TypeConverters(Converter::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun extractedAudioDao(): ExtractedAudioDao

    abstract fun profileDao(): ProfileDao

    companion object {
        /**
         * Cached instance, assigned under the class lock in getInstance.
         */
        private var instance: AppDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `extracted_audio` (`uri` TEXT NOT NULL, `name` TEXT NOT NULL, `author` TEXT NOT NULL, `duration` INTEGER NOT NULL, `size` INTEGER NOT NULL, `type` INTEGER NOT NULL, `checked` INTEGER NOT NULL, `tags` TEXT NOT NULL, PRIMARY KEY(`uri`))")
            }

        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `extracted_audio` (`uri` TEXT NOT NULL, `name` TEXT NOT NULL, `author` TEXT NOT NULL, `duration` INTEGER NOT NULL, `size` INTEGER NOT NULL, `type` INTEGER NOT NULL, `checked` INTEGER NOT NULL, `style` TEXT NOT NULL`tags` TEXT NOT NULL, 'cover_uri' TEXT, PRIMARY KEY(`uri`))")
            }

        }

        /**
         * Each column needs DEFAULT '' because SQLite rejects adding a NOT NULL column without a
         * default.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE pepper_profile ADD nested_account_birthday TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE pepper_profile ADD nested_account_gender TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE pepper_profile ADD nested_account_pendant_url TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE pepper_profile ADD personality_code TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE pepper_profile ADD level_name TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE pepper_profile ADD producer_level_name TEXT NOT NULL DEFAULT ''")
            }

        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE pepper_profile ADD nested_account_bg_url TEXT NOT NULL DEFAULT ''")
            }

        }

        /**
         * Only 3→4 and 4→5 are registered, so upgrades start from version 3 or higher.
         */
        fun getInstance(context: Context): AppDatabase {
            if (instance == null) {
                synchronized(AppDatabase::class) {
                    // The application context keeps the cached instance from holding an Activity.
                    instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        DATABASE_NAME
                    ).addMigrations(
                        MIGRATION_3_4, MIGRATION_4_5
                    ).build()
                }
            }

            // This is non-null here, since it was either set earlier or just built.
            return instance!!
        }

        /**
         * This only clears the cached reference, and the next getInstance builds a new one. The
         * file is neither closed nor deleted.
         */
        fun destroyDatabase() {
            instance = null
        }
    }
}
