package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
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
}
