/*
 * Reads and writes rows of the EventTemplate table, which pairs an event id with a template GUID.
 * Lookups go either by event id or by template GUID. Insert takes an EventTemplateValues, and
 * delete removes one event/GUID pair. Each method uses the caller's open SQLiteDatabase and closes
 * any cursor it opens, but each method handles failures differently.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate;

import com.pf.common.utility.ExceptionUtils;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.ymk.template.Contract;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.CursorHelper;

public class EventTemplateDao {

  private static final String TAG = "EventTemplateDao";

  /**
   * Gathers the TemplateGUID of every row for eventId into a HashSet, so a repeated GUID appears
   * once. No matching row, or any thrown error, gives an empty set; the error is logged.
   */
  public static Collection<String> getTemplateGuids(
      SQLiteDatabase db, String eventId) {

    Cursor cursor = null;
    try {
      cursor = db.query(
          "EventTemplate",
          Contract.EventTemplateTable.getProjection(),
          "EventId=?",
          new String[] { eventId },
          null, null, null);

      if (!CursorHelper.moveToFirst(cursor)) {
        return Collections.emptySet();
      }

      final Collection<String> list = new HashSet<String>();

      do {
        list.add(cursor.getString(cursor.getColumnIndex("TemplateGUID")));
      } while (cursor.moveToNext());

      return list;
    } catch (Throwable e) {
      Log.error(TAG, e.getMessage(), e);
      return Collections.emptySet();
    } finally {
      IO.closeQuietly(cursor);
    }
  }

  /** The event template row of this template guid, null when there is none. */
  public static EventTemplateInfo query(SQLiteDatabase db, String templateGuid) {
    Cursor cursor = db.query("EventTemplate", Contract.EventTemplateTable.getProjection(), "TemplateGUID=?",
        new String[] { templateGuid }, null, null, null);
    try {
      // Only the first matching row is read, and columns 0 and 1 are read by position, so they
      // follow the projection's order. Unlike getTemplateGuids, errors thrown by the query are not
      // caught here.
      return CursorHelper.moveToFirst(cursor) ? new EventTemplateInfo(cursor.getString(0), cursor.getString(1)) : null;
    } finally {
      IO.closeQuietly(cursor);
    }
  }

  public static EventTemplateValues insert(SQLiteDatabase db, EventTemplateValues values) {
    ContentValues contentValues = values.toContentValues();

    try {
      Log.debug(TAG, "db.insert to EventTemplate: " + contentValues);
      long id = db.insert(
          YmkDatabaseHelper.queryString(db, "EventTemplate"),
          null,
          contentValues);

      // SQLiteDatabase.insert reports failure as -1, which becomes a null return. Success returns
      // the same values object that was passed in.
      if (id < 0) {
        Log.error(TAG, "db.insert failed. id: " + id);
        return null;
      }

      return values;
    } catch (Throwable e) {
      Log.error(TAG, "db.insert exception: " + e.getMessage());
      // Thrown errors are logged and rethrown, not turned into null.
      throw ExceptionUtils.propagate(e);
    }
  }

  public static boolean delete(SQLiteDatabase db, String eventId, String templateGUID) {
    try {
      final String[] args = new String[] { eventId, templateGUID };
      final int rowsAffected = db.delete(
        YmkDatabaseHelper.queryString(db, "EventTemplate"),
        "EventId=? AND TemplateGUID=?",
        args);

      // Zero rows counts as failure, and so do several rows for a duplicated pair. In that second
      // case the rows are already deleted even though false is returned.
      if (rowsAffected != 1) {
        Log.debug(TAG, "[delete]  delete event id: " + eventId + ", templateGUID: " + templateGUID +
          ", rowsAffected != 1, rowsAffected: " + rowsAffected);
        return false;
      }

      return true;
    } catch (Throwable e) {
        // Errors are logged and fall through to false instead of propagating.
        Log.error(TAG, e.getMessage(), e);
    }

    return false;
  }
}
