package com.syrino.ringtone.database.dao;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.syrino.ringtone.database.Converter;
import com.syrino.ringtone.database.entities.UploadMediaFile;
import com.syrino.ringtone.module.upload.view.PickFileType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ExtractedAudioDao_Impl implements ExtractedAudioDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<UploadMediaFile> __insertionAdapterOfUploadMediaFile;

  public ExtractedAudioDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUploadMediaFile = new EntityInsertionAdapter<UploadMediaFile>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `extracted_audio` (`uri`,`name`,`author`,`duration`,`size`,`type`,`checked`,`style`,`tags`,`cover_uri`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final UploadMediaFile value) {
        final String _tmp = Converter.fromUri(value.getUri());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getAuthor() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAuthor());
        }
        stmt.bindLong(4, value.getDuration());
        stmt.bindLong(5, value.getSize());
        final int _tmp_1 = Converter.fromPickFileType(value.getType());
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2 = value.getChecked() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        if (value.getStyle() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getStyle());
        }
        final String _tmp_3 = Converter.fromTags(value.getTags());
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_3);
        }
        final String _tmp_4 = Converter.fromUri(value.getCoverUri());
        if (_tmp_4 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_4);
        }
      }
    };
  }

  @Override
  public Object insertExtractedFile(final UploadMediaFile[] file,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfUploadMediaFile.insert(file);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object getAllExtractedFiles(final Continuation<? super List<UploadMediaFile>> continuation) {
    final String _sql = "SELECT * FROM extracted_audio";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(__db, false, new Callable<List<UploadMediaFile>>() {
      @Override
      @NonNull
      public List<UploadMediaFile> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfChecked = CursorUtil.getColumnIndexOrThrow(_cursor, "checked");
          final int _cursorIndexOfStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "style");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCoverUri = CursorUtil.getColumnIndexOrThrow(_cursor, "cover_uri");
          final List<UploadMediaFile> _result = new ArrayList<UploadMediaFile>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final UploadMediaFile _item;
            final Uri _tmpUri;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfUri)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfUri);
            }
            _tmpUri = Converter.toUri(_tmp);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpAuthor;
            if (_cursor.isNull(_cursorIndexOfAuthor)) {
              _tmpAuthor = null;
            } else {
              _tmpAuthor = _cursor.getString(_cursorIndexOfAuthor);
            }
            final int _tmpDuration;
            _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
            final int _tmpSize;
            _tmpSize = _cursor.getInt(_cursorIndexOfSize);
            final PickFileType _tmpType;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfType);
            _tmpType = Converter.toPickFileType(_tmp_1);
            final boolean _tmpChecked;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfChecked);
            _tmpChecked = _tmp_2 != 0;
            final String _tmpStyle;
            if (_cursor.isNull(_cursorIndexOfStyle)) {
              _tmpStyle = null;
            } else {
              _tmpStyle = _cursor.getString(_cursorIndexOfStyle);
            }
            final List<String> _tmpTags;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = Converter.toTags(_tmp_3);
            final Uri _tmpCoverUri;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfCoverUri)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfCoverUri);
            }
            _tmpCoverUri = Converter.toUri(_tmp_4);
            _item = new UploadMediaFile(_tmpUri,_tmpName,_tmpAuthor,_tmpDuration,_tmpSize,_tmpType,_tmpChecked,_tmpStyle,_tmpTags,_tmpCoverUri);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
