/*
 * Wraps the shared UnionDatabaseHelper instance. Opening readable or writable handles, closing
 * with forced recreation, and exporting to external storage all hold one lock, so none of them run
 * at the same time; the async future and the table-name lookup do not take that lock. Open
 * failures are caught and logged together with diagnostics (helper state, version history, free
 * space on the data directory), and the caller gets a null handle, so callers must check for null.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.Log;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.DatabaseOpenHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SpaceLimitUnit;

public class YmkDatabaseHelper
{
    private static final Object databaseLock = new Object();
    /**
     * Two-thread query pool. queryScheduler wraps this same pool, so RxJava work scheduled on it
     * and tasks submitted directly share the same two threads.
     */
    public static final ExecutorService queryExecutor = Executors.newFixedThreadPool(2, NamedThreadFactory.create("QUERY_EXECUTOR"));
    public static final Scheduler queryScheduler = Schedulers.from(queryExecutor);

    public static SQLiteDatabase getReadableDatabase2() {
        synchronized(databaseLock) {
            SQLiteDatabase readableDatabase;
            try {
                readableDatabase = DatabaseOpenHelper.UnionDatabaseHelper.instance.getReadableDatabase();
            } catch (Throwable e) {
                // Throwable is caught, errors included, so the caller receives null rather than an
                // exception.
                logDiagnostics();
                Log.error("YMKDatabase", "getReadableDatabase()", e);
                return null;
            }

            return readableDatabase;
        }
    }

    public static SQLiteDatabase getWritableDatabase2() {
        synchronized(databaseLock) {
            SQLiteDatabase writableDatabase;
            try {
                writableDatabase = DatabaseOpenHelper.UnionDatabaseHelper.instance.getWritableDatabase();
            } catch (Throwable e) {
                logDiagnostics();
                Log.error("YMKDatabase", "getWritableDatabase()", e);
                return null;
            }

            return writableDatabase;
        }
    }

    public static ListenableFuture<SQLiteDatabase> getDatabaseFuture() {
        return DatabaseOpenHelper.UnionDatabaseHelper.instance.getDatabaseAsync();
    }

    public static void closeDatabase() {
        // Close and forceRecreate both run under the lock, so no open call can run between them.
        synchronized(databaseLock) {
            DatabaseOpenHelper.UnionDatabaseHelper.instance.close();
            DatabaseOpenHelper.UnionDatabaseHelper.instance.forceRecreate();
        }
    }

    public static void flushDatabase() {
        synchronized(databaseLock) {
            DatabaseOpenHelper.UnionDatabaseHelper.instance.exportToExternalStorage();
        }
    }

    public static String queryString(SQLiteDatabase database, String tableName) {
        return DatabaseOpenHelper.qualifyLiveTable(database, tableName);
    }

    public static void logDiagnostics() {
        DatabaseOpenHelper.UnionDatabaseHelper.instance.logDiagnostics();
        Log.debug("YMKDatabase", "version histories: " + QuickLaunchPreferenceHelper.getVersionHistory());
        // Free space on the internal data directory, reported in megabytes.
        Log.debug("YMKDatabase", "disk usable space: " + SpaceLimitUnit.availableSpace(Environment.getDataDirectory(), CapacityUnit.MBS) + " MB");
    }
}
