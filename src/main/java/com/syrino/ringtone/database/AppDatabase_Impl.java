package com.syrino.ringtone.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.syrino.ringtone.database.dao.ExtractedAudioDao;
import com.syrino.ringtone.database.dao.ExtractedAudioDao_Impl;
import com.syrino.ringtone.database.dao.ProfileDao;
import com.syrino.ringtone.database.dao.ProfileDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  private volatile ExtractedAudioDao _extractedAudioDao;

  private volatile ProfileDao _profileDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `pepper_profile` (`profile_id` INTEGER NOT NULL, `account_id` INTEGER NOT NULL, `signature` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `follower_count` INTEGER NOT NULL, `followed_count` INTEGER NOT NULL, `personality_code` TEXT NOT NULL, `level_name` TEXT NOT NULL, `producer_level_name` TEXT NOT NULL, `nested_account_account_id` INTEGER NOT NULL, `nested_account_phone_number` TEXT NOT NULL, `nested_account_avatar` TEXT NOT NULL, `nested_account_name` TEXT NOT NULL, `nested_account_email` TEXT NOT NULL, `nested_account_created_at` INTEGER NOT NULL, `nested_account_updated_at` INTEGER NOT NULL, `nested_account_birthday` TEXT NOT NULL, `nested_account_gender` TEXT NOT NULL, `nested_account_pendant_url` TEXT NOT NULL, `nested_account_bg_url` TEXT NOT NULL, PRIMARY KEY(`profile_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `extracted_audio` (`uri` TEXT NOT NULL, `name` TEXT NOT NULL, `author` TEXT NOT NULL, `duration` INTEGER NOT NULL, `size` INTEGER NOT NULL, `type` INTEGER NOT NULL, `checked` INTEGER NOT NULL, `style` TEXT NOT NULL, `tags` TEXT NOT NULL, `cover_uri` TEXT, PRIMARY KEY(`uri`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '584870ef3bd4470c835d3dbd9cc28c4f')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `pepper_profile`");
        db.execSQL("DROP TABLE IF EXISTS `extracted_audio`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsPepperProfile = new HashMap<String, TableInfo.Column>(21);
        _columnsPepperProfile.put("profile_id", new TableInfo.Column("profile_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("account_id", new TableInfo.Column("account_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("signature", new TableInfo.Column("signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("follower_count", new TableInfo.Column("follower_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("followed_count", new TableInfo.Column("followed_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("personality_code", new TableInfo.Column("personality_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("level_name", new TableInfo.Column("level_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("producer_level_name", new TableInfo.Column("producer_level_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("nested_account_account_id", new TableInfo.Column("nested_account_account_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("nested_account_phone_number", new TableInfo.Column("nested_account_phone_number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("nested_account_avatar", new TableInfo.Column("nested_account_avatar", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("nested_account_name", new TableInfo.Column("nested_account_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("nested_account_email", new TableInfo.Column("nested_account_email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("nested_account_created_at", new TableInfo.Column("nested_account_created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("nested_account_updated_at", new TableInfo.Column("nested_account_updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("nested_account_birthday", new TableInfo.Column("nested_account_birthday", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("nested_account_gender", new TableInfo.Column("nested_account_gender", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("nested_account_pendant_url", new TableInfo.Column("nested_account_pendant_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPepperProfile.put("nested_account_bg_url", new TableInfo.Column("nested_account_bg_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPepperProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPepperProfile = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPepperProfile = new TableInfo("pepper_profile", _columnsPepperProfile, _foreignKeysPepperProfile, _indicesPepperProfile);
        final TableInfo _existingPepperProfile = TableInfo.read(db, "pepper_profile");
        if (!_infoPepperProfile.equals(_existingPepperProfile)) {
          return new RoomOpenHelper.ValidationResult(false, "pepper_profile(com.syrino.ringtone.database.entities.PepperProfile).\n"
                  + " Expected:\n" + _infoPepperProfile + "\n"
                  + " Found:\n" + _existingPepperProfile);
        }
        final HashMap<String, TableInfo.Column> _columnsExtractedAudio = new HashMap<String, TableInfo.Column>(10);
        _columnsExtractedAudio.put("uri", new TableInfo.Column("uri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedAudio.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedAudio.put("author", new TableInfo.Column("author", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedAudio.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedAudio.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedAudio.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedAudio.put("checked", new TableInfo.Column("checked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedAudio.put("style", new TableInfo.Column("style", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedAudio.put("tags", new TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtractedAudio.put("cover_uri", new TableInfo.Column("cover_uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysExtractedAudio = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesExtractedAudio = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoExtractedAudio = new TableInfo("extracted_audio", _columnsExtractedAudio, _foreignKeysExtractedAudio, _indicesExtractedAudio);
        final TableInfo _existingExtractedAudio = TableInfo.read(db, "extracted_audio");
        if (!_infoExtractedAudio.equals(_existingExtractedAudio)) {
          return new RoomOpenHelper.ValidationResult(false, "extracted_audio(com.syrino.ringtone.database.entities.UploadMediaFile).\n"
                  + " Expected:\n" + _infoExtractedAudio + "\n"
                  + " Found:\n" + _existingExtractedAudio);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "584870ef3bd4470c835d3dbd9cc28c4f", "b1c0b3c7e6a99db57ecbda12999908a2");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "pepper_profile","extracted_audio");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `pepper_profile`");
      _db.execSQL("DELETE FROM `extracted_audio`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ExtractedAudioDao.class, ExtractedAudioDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProfileDao.class, ProfileDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public ExtractedAudioDao extractedAudioDao() {
    if (_extractedAudioDao != null) {
      return _extractedAudioDao;
    } else {
      synchronized(this) {
        if(_extractedAudioDao == null) {
          _extractedAudioDao = new ExtractedAudioDao_Impl(this);
        }
        return _extractedAudioDao;
      }
    }
  }

  @Override
  public ProfileDao profileDao() {
    if (_profileDao != null) {
      return _profileDao;
    } else {
      synchronized(this) {
        if(_profileDao == null) {
          _profileDao = new ProfileDao_Impl(this);
        }
        return _profileDao;
      }
    }
  }
}
