/*
 * Stores and loads PepperProfile rows in the pepper_profile SQLite table through Room, flattening
 * each profile's optional PepperAccount into eleven nested_account_ columns. The constructor
 * builds an insert-or-replace adapter, a delete-by-profile_id adapter and a reusable
 * delete-by-account_id statement once, all on the same RoomDatabase. The three direct writes each
 * run begin, setTransactionSuccessful and end, so a thrown exception rolls them back. Both reads
 * bind one argument, take at most the first matching row and rebuild the profile column by column.
 * updateCurrentProfile runs the interface's default body inside one transaction.
 */
package com.syrino.ringtone.database.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.syrino.ringtone.database.entities.PepperProfile;
import com.syrino.ringtone.model.account.PepperAccount;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProfileDao_Impl implements ProfileDao {
  // The single database handle shared by both adapters, the shared statement and every query; all
  // transactions below begin and end on it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insertProfile call, so the INSERT text is
  // compiled against this database rather than per call.
  private final EntityInsertionAdapter<PepperProfile> __insertionAdapterOfPepperProfile;

  // Removes rows by primary key only, so the other fields of the passed profiles play no part in
  // which rows go.
  private final EntityDeletionOrUpdateAdapter<PepperProfile> __deletionAdapterOfPepperProfile;

  // Holds one compiled DELETE that is acquired and released around each use, letting repeated
  // calls reuse the statement instead of recompiling it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteProfileByAccountId;

  // Only wires up the adapters; no SQL runs until one of the DAO methods executes.
  public ProfileDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPepperProfile = new EntityInsertionAdapter<PepperProfile>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The placeholders are filled by position, so the 21 columns listed here must stay in the
        // same order as the bind indices below. OR REPLACE, from the DAO's onConflict, makes a row
        // with the same profile_id replace the stored one.
        return "INSERT OR REPLACE INTO `pepper_profile` (`profile_id`,`account_id`,`signature`,`created_at`,`updated_at`,`follower_count`,`followed_count`,`personality_code`,`level_name`,`producer_level_name`,`nested_account_account_id`,`nested_account_phone_number`,`nested_account_avatar`,`nested_account_name`,`nested_account_email`,`nested_account_created_at`,`nested_account_updated_at`,`nested_account_birthday`,`nested_account_gender`,`nested_account_pendant_url`,`nested_account_bg_url`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills all 21 placeholders for one profile. Nullable strings get bindNull instead of
      // bindString, and longs are bound directly, so every index from 1 to 21 is set on every
      // call.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final PepperProfile value) {
        // Index 1 is profile_id, the key that OR REPLACE and the delete adapter both match on.
        stmt.bindLong(1, value.getProfileId());
        stmt.bindLong(2, value.getAccountId());
        // A null signature is stored as SQL NULL, which the readers below turn back into null
        // through their isNull check.
        if (value.getSignature() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSignature());
        }
        stmt.bindLong(4, value.getCreatedAt());
        stmt.bindLong(5, value.getUpdatedAt());
        stmt.bindLong(6, value.getFollowerCount());
        stmt.bindLong(7, value.getFollowedCount());
        if (value.getPersonalityCode() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPersonalityCode());
        }
        if (value.getLevelName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getLevelName());
        }
        if (value.getProducerLevelName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getProducerLevelName());
        }
        // The nested account has no table of its own; its fields go into columns 11 to 21 of the
        // same row.
        final PepperAccount _tmpAccount = value.getAccount();
        // With an account present, its two timestamps and its id are bound as longs and the rest
        // may still be NULL one by one.
        if (_tmpAccount != null) {
          stmt.bindLong(11, _tmpAccount.getAccountId());
          if (_tmpAccount.getPhoneNumber() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpAccount.getPhoneNumber());
          }
          if (_tmpAccount.getAvatar() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpAccount.getAvatar());
          }
          if (_tmpAccount.getName() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpAccount.getName());
          }
          if (_tmpAccount.getEmail() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpAccount.getEmail());
          }
          stmt.bindLong(16, _tmpAccount.getCreatedAt());
          stmt.bindLong(17, _tmpAccount.getUpdatedAt());
          if (_tmpAccount.getBirthday() == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmpAccount.getBirthday());
          }
          if (_tmpAccount.getGender() == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindString(19, _tmpAccount.getGender());
          }
          if (_tmpAccount.getPendantUrl() == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindString(20, _tmpAccount.getPendantUrl());
          }
          if (_tmpAccount.getBgUrl() == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmpAccount.getBgUrl());
          }
        } else {
          // With no account, all eleven nested columns are NULL. Traced through a read, the isNull
          // test then finds every nested column NULL and yields a null account, so a profile saved
          // without an account comes back without one.
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
          stmt.bindNull(20);
          stmt.bindNull(21);
        }
      }
    };
    // The same adapter type can also update, but here createQuery is a DELETE, so handleMultiple
    // only removes rows.
    this.__deletionAdapterOfPepperProfile = new EntityDeletionOrUpdateAdapter<PepperProfile>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `pepper_profile` WHERE `profile_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final PepperProfile value) {
        // Only the key is bound; a profile whose profile_id matches no row deletes nothing and
        // raises no error.
        stmt.bindLong(1, value.getProfileId());
      }
    };
    // Unlike the adapter above, this statement matches the top-level account_id column, not the
    // primary key.
    this.__preparedStmtOfDeleteProfileByAccountId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Every row with that account_id is removed, not just one, since account_id is not the
        // table's key as far as this code shows.
        final String _query = "DELETE FROM pepper_profile WHERE account_id = ?";
        return _query;
      }
    };
  }

  // Inserts every profile in the array, replacing any stored row with the same profile_id; an
  // empty array commits an empty transaction.
  @Override
  public Object insertProfile(final PepperProfile[] profile, final Continuation<? super Unit> continuation) {
    // The true flag asks Room to run the callable as a transaction-bound write off the caller's
    // thread and to resume the continuation with Unit when it ends.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter binds and runs the INSERT once per array element within this one
          // transaction, so a failure partway leaves none of the array saved.
          __insertionAdapterOfPepperProfile.insert(profile);
          // Marking success must come before endTransaction; if insert throws, this line is
          // skipped and the finally block rolls the whole batch back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Deletes each given profile by its profile_id inside one transaction, so either all matched
  // rows go or none do.
  @Override
  public Object deleteProfile(final PepperProfile[] profile, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handleMultiple binds each element's key in turn and runs the DELETE; profiles with no
          // stored row simply affect zero rows.
          __deletionAdapterOfPepperProfile.handleMultiple(profile);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Takes the previous id and the new profile and hands both, unchanged, to the interface's
  // default implementation.
  @Override
  public Object updateCurrentProfile(final long prevId, final PepperProfile profile,
      final Continuation<? super Unit> continuation) {
    // withTransaction opens one database transaction around the block and commits it only if the
    // block finishes without throwing.
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> innerContinuation) {
        // This instance is passed as the receiver, so any DAO calls the default body makes come
        // back into these methods and join the surrounding transaction.
        return ProfileDao.DefaultImpls.updateCurrentProfile(ProfileDao_Impl.this, prevId, profile, innerContinuation);
      }
    }, continuation);
  }

  // Removes all profiles for one account id in a single transaction; with no matching rows it
  // completes quietly.
  @Override
  public Object deleteProfileByAccountId(final long accountId,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire hands back the shared compiled statement, so it must be paired with the release
        // in the finally block below.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteProfileByAccountId.acquire();
        int _argIndex = 1;
        // The account id is bound before the transaction opens; binding does not touch the table,
        // so the order has no effect on what is deleted.
        _stmt.bindLong(_argIndex, accountId);
        __db.beginTransaction();
        try {
          // The count of removed rows is returned by this call but discarded, so callers cannot
          // tell whether anything matched.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Release comes after endTransaction and inside finally, so the shared statement goes
          // back for reuse even when the delete throws.
          __preparedStmtOfDeleteProfileByAccountId.release(_stmt);
        }
      }
    }, continuation);
  }

  // Looks up a profile by the phone number stored in its nested account, resuming with the first
  // matching row or null.
  @Override
  public Object getProfileByPhone(final String phoneNumber,
      final Continuation<? super PepperProfile> continuation) {
    // The filter is on the flattened nested_account_phone_number column, so profiles saved without
    // an account never match.
    final String _sql = "SELECT * FROM pepper_profile WHERE nested_account_phone_number = ?";
    // The query object is sized for one argument and filled here, before the callable runs on
    // Room's executor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null phone is bound as SQL NULL; since NULL = NULL is never true in SQL, the query then
    // returns no rows and the result is null.
    if (phoneNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, phoneNumber);
    }
    // false means no transaction is opened for this read.
    return CoroutinesRoom.execute(__db, false, new Callable<PepperProfile>() {
      @Override
      @Nullable
      public PepperProfile call() throws Exception {
        // The false flag leaves the cursor as SQLite returns it, and the null argument passes no
        // cancellation signal to the query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so their order in SELECT * does not matter here, unlike the
          // positional INSERT; a missing column makes getColumnIndexOrThrow throw.
          final int _cursorIndexOfProfileId = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_id");
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_id");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfFollowerCount = CursorUtil.getColumnIndexOrThrow(_cursor, "follower_count");
          final int _cursorIndexOfFollowedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "followed_count");
          final int _cursorIndexOfPersonalityCode = CursorUtil.getColumnIndexOrThrow(_cursor, "personality_code");
          final int _cursorIndexOfLevelName = CursorUtil.getColumnIndexOrThrow(_cursor, "level_name");
          final int _cursorIndexOfProducerLevelName = CursorUtil.getColumnIndexOrThrow(_cursor, "producer_level_name");
          final int _cursorIndexOfAccountAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_account_id");
          final int _cursorIndexOfAccountPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_phone_number");
          final int _cursorIndexOfAccountAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_avatar");
          final int _cursorIndexOfAccountName = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_name");
          final int _cursorIndexOfAccountEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_email");
          final int _cursorIndexOfAccountCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_created_at");
          final int _cursorIndexOfAccountUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_updated_at");
          final int _cursorIndexOfAccountBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_birthday");
          final int _cursorIndexOfAccountGender = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_gender");
          final int _cursorIndexOfAccountPendantUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_pendant_url");
          final int _cursorIndexOfAccountBgUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_bg_url");
          final PepperProfile _result;
          // Only the first row is read; if several profiles share a phone number, which one comes
          // back depends on the row order SQLite returns, as no ORDER BY is given.
          if (_cursor.moveToFirst()) {
            final long _tmpProfileId;
            _tmpProfileId = _cursor.getLong(_cursorIndexOfProfileId);
            final long _tmpAccountId;
            _tmpAccountId = _cursor.getLong(_cursorIndexOfAccountId);
            final String _tmpSignature;
            // Each nullable text column is checked with isNull first so that SQL NULL becomes Java
            // null rather than being read with getString.
            if (_cursor.isNull(_cursorIndexOfSignature)) {
              _tmpSignature = null;
            } else {
              _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpFollowerCount;
            _tmpFollowerCount = _cursor.getLong(_cursorIndexOfFollowerCount);
            final long _tmpFollowedCount;
            _tmpFollowedCount = _cursor.getLong(_cursorIndexOfFollowedCount);
            final String _tmpPersonalityCode;
            if (_cursor.isNull(_cursorIndexOfPersonalityCode)) {
              _tmpPersonalityCode = null;
            } else {
              _tmpPersonalityCode = _cursor.getString(_cursorIndexOfPersonalityCode);
            }
            final String _tmpLevelName;
            if (_cursor.isNull(_cursorIndexOfLevelName)) {
              _tmpLevelName = null;
            } else {
              _tmpLevelName = _cursor.getString(_cursorIndexOfLevelName);
            }
            final String _tmpProducerLevelName;
            if (_cursor.isNull(_cursorIndexOfProducerLevelName)) {
              _tmpProducerLevelName = null;
            } else {
              _tmpProducerLevelName = _cursor.getString(_cursorIndexOfProducerLevelName);
            }
            final PepperAccount _tmpAccount;
            // The account is rebuilt unless all eleven nested columns are NULL. For example, a row
            // with only nested_account_name set still produces an account, while a row written
            // with a null account produces null.
            if (!(_cursor.isNull(_cursorIndexOfAccountAccountId) && _cursor.isNull(_cursorIndexOfAccountPhoneNumber) && _cursor.isNull(_cursorIndexOfAccountAvatar) && _cursor.isNull(_cursorIndexOfAccountName) && _cursor.isNull(_cursorIndexOfAccountEmail) && _cursor.isNull(_cursorIndexOfAccountCreatedAt) && _cursor.isNull(_cursorIndexOfAccountUpdatedAt) && _cursor.isNull(_cursorIndexOfAccountBirthday) && _cursor.isNull(_cursorIndexOfAccountGender) && _cursor.isNull(_cursorIndexOfAccountPendantUrl) && _cursor.isNull(_cursorIndexOfAccountBgUrl))) {
              final long _tmpAccountId_1;
              // The nested id is read with getLong without its own isNull check, so a row where
              // this column alone is NULL still builds an account.
              _tmpAccountId_1 = _cursor.getLong(_cursorIndexOfAccountAccountId);
              final String _tmpPhoneNumber;
              if (_cursor.isNull(_cursorIndexOfAccountPhoneNumber)) {
                _tmpPhoneNumber = null;
              } else {
                _tmpPhoneNumber = _cursor.getString(_cursorIndexOfAccountPhoneNumber);
              }
              final String _tmpAvatar;
              if (_cursor.isNull(_cursorIndexOfAccountAvatar)) {
                _tmpAvatar = null;
              } else {
                _tmpAvatar = _cursor.getString(_cursorIndexOfAccountAvatar);
              }
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfAccountName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfAccountName);
              }
              final String _tmpEmail;
              if (_cursor.isNull(_cursorIndexOfAccountEmail)) {
                _tmpEmail = null;
              } else {
                _tmpEmail = _cursor.getString(_cursorIndexOfAccountEmail);
              }
              final long _tmpCreatedAt_1;
              _tmpCreatedAt_1 = _cursor.getLong(_cursorIndexOfAccountCreatedAt);
              final long _tmpUpdatedAt_1;
              _tmpUpdatedAt_1 = _cursor.getLong(_cursorIndexOfAccountUpdatedAt);
              final String _tmpBirthday;
              if (_cursor.isNull(_cursorIndexOfAccountBirthday)) {
                _tmpBirthday = null;
              } else {
                _tmpBirthday = _cursor.getString(_cursorIndexOfAccountBirthday);
              }
              final String _tmpGender;
              if (_cursor.isNull(_cursorIndexOfAccountGender)) {
                _tmpGender = null;
              } else {
                _tmpGender = _cursor.getString(_cursorIndexOfAccountGender);
              }
              final String _tmpPendantUrl;
              if (_cursor.isNull(_cursorIndexOfAccountPendantUrl)) {
                _tmpPendantUrl = null;
              } else {
                _tmpPendantUrl = _cursor.getString(_cursorIndexOfAccountPendantUrl);
              }
              final String _tmpBgUrl;
              if (_cursor.isNull(_cursorIndexOfAccountBgUrl)) {
                _tmpBgUrl = null;
              } else {
                _tmpBgUrl = _cursor.getString(_cursorIndexOfAccountBgUrl);
              }
              // The constructor arguments follow the account's column order from id through
              // background URL.
              _tmpAccount = new PepperAccount(_tmpAccountId_1,_tmpPhoneNumber,_tmpAvatar,_tmpName,_tmpEmail,_tmpCreatedAt_1,_tmpUpdatedAt_1,_tmpBirthday,_tmpGender,_tmpPendantUrl,_tmpBgUrl);
            } else {
              _tmpAccount = null;
            }
            // The account is the eighth constructor argument, placed before personalityCode, level
            // name and producer level name, which differs from the column order used by the
            // INSERT.
            _result = new PepperProfile(_tmpProfileId,_tmpAccountId,_tmpSignature,_tmpCreatedAt,_tmpUpdatedAt,_tmpFollowerCount,_tmpFollowedCount,_tmpAccount,_tmpPersonalityCode,_tmpLevelName,_tmpProducerLevelName);
          } else {
            // No matching row yields null, which is why call is marked Nullable.
            _result = null;
          }
          return _result;
        } finally {
          // Both cleanups run in finally, so the cursor closes and the pooled query object is
          // returned even if a column lookup throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Looks up a profile by the top-level account_id column, resuming with the first matching row or
  // null.
  @Override
  public Object getProfileByAccountId(final long accountId,
      final Continuation<? super PepperProfile> continuation) {
    // This filters on account_id, the profile's own column, not on nested_account_account_id, so a
    // profile saved with no nested account can still be found.
    final String _sql = "SELECT * FROM pepper_profile WHERE account_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // accountId is a primitive long, so no null branch is needed before binding.
    _statement.bindLong(_argIndex, accountId);
    return CoroutinesRoom.execute(__db, false, new Callable<PepperProfile>() {
      @Override
      @Nullable
      public PepperProfile call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The row mapping from here to the return repeats the one in getProfileByPhone line for
          // line; a change to the columns or to either entity constructor must be made in both
          // places.
          final int _cursorIndexOfProfileId = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_id");
          final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "account_id");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfFollowerCount = CursorUtil.getColumnIndexOrThrow(_cursor, "follower_count");
          final int _cursorIndexOfFollowedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "followed_count");
          final int _cursorIndexOfPersonalityCode = CursorUtil.getColumnIndexOrThrow(_cursor, "personality_code");
          final int _cursorIndexOfLevelName = CursorUtil.getColumnIndexOrThrow(_cursor, "level_name");
          final int _cursorIndexOfProducerLevelName = CursorUtil.getColumnIndexOrThrow(_cursor, "producer_level_name");
          final int _cursorIndexOfAccountAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_account_id");
          final int _cursorIndexOfAccountPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_phone_number");
          final int _cursorIndexOfAccountAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_avatar");
          final int _cursorIndexOfAccountName = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_name");
          final int _cursorIndexOfAccountEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_email");
          final int _cursorIndexOfAccountCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_created_at");
          final int _cursorIndexOfAccountUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_updated_at");
          final int _cursorIndexOfAccountBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_birthday");
          final int _cursorIndexOfAccountGender = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_gender");
          final int _cursorIndexOfAccountPendantUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_pendant_url");
          final int _cursorIndexOfAccountBgUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "nested_account_bg_url");
          final PepperProfile _result;
          // As with the phone lookup, at most one row is mapped even when several share the
          // account id.
          if (_cursor.moveToFirst()) {
            final long _tmpProfileId;
            _tmpProfileId = _cursor.getLong(_cursorIndexOfProfileId);
            final long _tmpAccountId;
            _tmpAccountId = _cursor.getLong(_cursorIndexOfAccountId);
            final String _tmpSignature;
            if (_cursor.isNull(_cursorIndexOfSignature)) {
              _tmpSignature = null;
            } else {
              _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpFollowerCount;
            _tmpFollowerCount = _cursor.getLong(_cursorIndexOfFollowerCount);
            final long _tmpFollowedCount;
            _tmpFollowedCount = _cursor.getLong(_cursorIndexOfFollowedCount);
            final String _tmpPersonalityCode;
            if (_cursor.isNull(_cursorIndexOfPersonalityCode)) {
              _tmpPersonalityCode = null;
            } else {
              _tmpPersonalityCode = _cursor.getString(_cursorIndexOfPersonalityCode);
            }
            final String _tmpLevelName;
            if (_cursor.isNull(_cursorIndexOfLevelName)) {
              _tmpLevelName = null;
            } else {
              _tmpLevelName = _cursor.getString(_cursorIndexOfLevelName);
            }
            final String _tmpProducerLevelName;
            if (_cursor.isNull(_cursorIndexOfProducerLevelName)) {
              _tmpProducerLevelName = null;
            } else {
              _tmpProducerLevelName = _cursor.getString(_cursorIndexOfProducerLevelName);
            }
            final PepperAccount _tmpAccount;
            // Same all-NULL test as in the phone lookup: any single non-NULL nested column is
            // enough to build an account.
            if (!(_cursor.isNull(_cursorIndexOfAccountAccountId) && _cursor.isNull(_cursorIndexOfAccountPhoneNumber) && _cursor.isNull(_cursorIndexOfAccountAvatar) && _cursor.isNull(_cursorIndexOfAccountName) && _cursor.isNull(_cursorIndexOfAccountEmail) && _cursor.isNull(_cursorIndexOfAccountCreatedAt) && _cursor.isNull(_cursorIndexOfAccountUpdatedAt) && _cursor.isNull(_cursorIndexOfAccountBirthday) && _cursor.isNull(_cursorIndexOfAccountGender) && _cursor.isNull(_cursorIndexOfAccountPendantUrl) && _cursor.isNull(_cursorIndexOfAccountBgUrl))) {
              final long _tmpAccountId_1;
              _tmpAccountId_1 = _cursor.getLong(_cursorIndexOfAccountAccountId);
              final String _tmpPhoneNumber;
              if (_cursor.isNull(_cursorIndexOfAccountPhoneNumber)) {
                _tmpPhoneNumber = null;
              } else {
                _tmpPhoneNumber = _cursor.getString(_cursorIndexOfAccountPhoneNumber);
              }
              final String _tmpAvatar;
              if (_cursor.isNull(_cursorIndexOfAccountAvatar)) {
                _tmpAvatar = null;
              } else {
                _tmpAvatar = _cursor.getString(_cursorIndexOfAccountAvatar);
              }
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfAccountName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfAccountName);
              }
              final String _tmpEmail;
              if (_cursor.isNull(_cursorIndexOfAccountEmail)) {
                _tmpEmail = null;
              } else {
                _tmpEmail = _cursor.getString(_cursorIndexOfAccountEmail);
              }
              final long _tmpCreatedAt_1;
              _tmpCreatedAt_1 = _cursor.getLong(_cursorIndexOfAccountCreatedAt);
              final long _tmpUpdatedAt_1;
              _tmpUpdatedAt_1 = _cursor.getLong(_cursorIndexOfAccountUpdatedAt);
              final String _tmpBirthday;
              if (_cursor.isNull(_cursorIndexOfAccountBirthday)) {
                _tmpBirthday = null;
              } else {
                _tmpBirthday = _cursor.getString(_cursorIndexOfAccountBirthday);
              }
              final String _tmpGender;
              if (_cursor.isNull(_cursorIndexOfAccountGender)) {
                _tmpGender = null;
              } else {
                _tmpGender = _cursor.getString(_cursorIndexOfAccountGender);
              }
              final String _tmpPendantUrl;
              if (_cursor.isNull(_cursorIndexOfAccountPendantUrl)) {
                _tmpPendantUrl = null;
              } else {
                _tmpPendantUrl = _cursor.getString(_cursorIndexOfAccountPendantUrl);
              }
              final String _tmpBgUrl;
              if (_cursor.isNull(_cursorIndexOfAccountBgUrl)) {
                _tmpBgUrl = null;
              } else {
                _tmpBgUrl = _cursor.getString(_cursorIndexOfAccountBgUrl);
              }
              _tmpAccount = new PepperAccount(_tmpAccountId_1,_tmpPhoneNumber,_tmpAvatar,_tmpName,_tmpEmail,_tmpCreatedAt_1,_tmpUpdatedAt_1,_tmpBirthday,_tmpGender,_tmpPendantUrl,_tmpBgUrl);
            } else {
              _tmpAccount = null;
            }
            // Same argument order as the other reader, with the account before the three trailing
            // string fields.
            _result = new PepperProfile(_tmpProfileId,_tmpAccountId,_tmpSignature,_tmpCreatedAt,_tmpUpdatedAt,_tmpFollowerCount,_tmpFollowedCount,_tmpAccount,_tmpPersonalityCode,_tmpLevelName,_tmpProducerLevelName);
          } else {
            // An account id with no stored profile resumes the caller with null.
            _result = null;
          }
          return _result;
        } finally {
          // The query object is released only after the cursor is closed, mirroring the cleanup in
          // the phone lookup.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns no converter classes, matching the mapping above, where every column is read and
  // written as a long or a String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
