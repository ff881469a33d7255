package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDbTransaction;

/** Cursor and transaction helpers shared by the YMK database's DAOs. */
public final class CursorHelper {

    private CursorHelper() {
    }

    /** False for a null or empty cursor. */
    public static boolean moveToFirst(Cursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }

    /** The values quoted as SQL literals and joined by commas, for an IN (...) clause. */
    public static String toInClause(Collection<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0)
                builder.append(',');
            DatabaseUtils.appendEscapedSQLString(builder, value);
        }
        return builder.toString();
    }

    public static List<String> getTableNames(SQLiteDatabase database) {
        List<String> names = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type=?", new String[]{"table"});
        try {
            while (cursor.moveToNext())
                names.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return names;
    }

    public static long getRowCount(SQLiteDatabase database, String tableName) {
        return DatabaseUtils.queryNumEntries(database, tableName);
    }

    public static void runInTransaction(SQLiteDatabase database, final Runnable runnable, YMKDbTransaction.Source source) {
        callInTransaction(database, new Callable<Void>() {
            @Override
            public Void call() {
                runnable.run();
                return null;
            }
        }, source);
    }

    /**
     * Runs the call in one transaction, which is committed only when it returns, and reports the
     * transaction's timing as the given source.
     */
    public static <T> T callInTransaction(SQLiteDatabase database, Callable<T> callable, YMKDbTransaction.Source source) {
        long beginTime = System.currentTimeMillis();
        database.beginTransaction();
        long updateTime = System.currentTimeMillis();
        try {
            T result = callable.call();
            database.setTransactionSuccessful();
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            long endTransUsed = System.currentTimeMillis() - updateTime;
            database.endTransaction();
            long transUsed = System.currentTimeMillis() - beginTime;
            new YMKDbTransaction(source, "" + beginTime, "" + transUsed, "" + updateTime, "" + endTransUsed).send();
        }
    }

    /** The media store's image of this id, null when there is none. */
    public static MediaRecord getRecord(long mediaId) {
        return AlbumRepository.getMediaRecordDao().getRecord(mediaId);
    }

    /** Whether the media store still holds the image of this id. */
    public static boolean exists(Context context, long mediaId) {
        return getRecord(mediaId) != null;
    }

    /**
     * Stores one server JSON object of a kind (table CachedJson), replacing the row of the same
     * kind, group and item id; position orders the rows of a group.
     */
    public static void saveJson(SQLiteDatabase database, String kind, String group, long position, String itemId, String json) {
        String table = YmkDatabaseHelper.queryString(database, "CachedJson");
        database.delete(table, "Kind=? AND GroupKey=? AND ItemId=?", new String[]{kind, group, itemId});
        ContentValues values = new ContentValues();
        values.put("Kind", kind);
        values.put("GroupKey", group);
        values.put("Position", position);
        values.put("ItemId", itemId);
        values.put("Json", json);
        database.insert(table, null, values);
    }

    /** The JSON of a kind's rows of a group (all groups when null) whose column equals the value (any when null), by position. */
    public static List<String> queryJson(SQLiteDatabase database, String kind, String group, String column, String value) {
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder("Kind=?");
        args.add(kind);
        if (group != null) {
            where.append(" AND GroupKey=?");
            args.add(group);
        }
        if (column != null) {
            where.append(" AND ").append(column).append("=?");
            args.add(value);
        }
        List<String> rows = new ArrayList<>();
        Cursor cursor = database.query("CachedJson", new String[]{"Json"}, where.toString(), args.toArray(new String[0]),
                null, null, "CAST(Position AS INTEGER)");
        try {
            while (cursor.moveToNext())
                rows.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return rows;
    }

    /** Deletes a kind's rows of a group, or of every group when null. */
    public static void deleteJson(SQLiteDatabase database, String kind, String group) {
        database.delete(YmkDatabaseHelper.queryString(database, "CachedJson"), group == null ? "Kind=?" : "Kind=? AND GroupKey=?",
                group == null ? new String[]{kind} : new String[]{kind, group});
    }
}
