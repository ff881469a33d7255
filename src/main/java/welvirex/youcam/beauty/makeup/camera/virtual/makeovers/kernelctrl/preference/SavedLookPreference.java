/*
 * Keeps a JSON array of look ids for each advisor in a private shared-preferences file, keyed by
 * the advisor id as a decimal string. Storage reads and removes ids and SavedLooks appends them.
 * Both hold the Storage class monitor around their read-modify-write, so two updates to one
 * advisor's list can't overwrite each other. clearSavedLooks wipes the whole file on a background
 * pool and returns a future that completes once that wipe has been committed.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

/** The looks saved during video consultations, listed under the beauty advisor's id. */
public final class SavedLookPreference {

    private static final Gson GSON = new Gson();

    private SavedLookPreference() {
    }

    private static SharedPreferences preferences() {
        // Every caller reaches the same named file through Globals, so all three parts read and
        // write one store.
        return Globals.getInstance().getSharedPreferences("SavedLookPreference", Context.MODE_PRIVATE);
    }

    public static final class Storage {

        private Storage() {
        }

        /** The saved look ids under the advisor, oldest first. */
        public static synchronized List<String> getLookIds(long advisorId) {
            // Advisor 42 reads key "42". A missing key falls back to "[]" and yields an empty
            // list, while a stored JSON null makes Gson return null, which the next line handles.
            List<String> ids = GSON.fromJson(preferences().getString(String.valueOf(advisorId), "[]"),
                    new TypeToken<List<String>>() {}.getType());
            // Each call returns a new mutable list, so callers can change it before writing it
            // back.
            return ids != null ? ids : new ArrayList<String>();
        }

        public static synchronized void removeLookId(long advisorId, String lookId) {
            List<String> ids = getLookIds(advisorId);
            // remove drops only the first match, and the write happens only when something was
            // removed. apply() updates the in-memory values at once, so a later read under the
            // same lock already sees the change.
            if (ids.remove(lookId))
                preferences().edit().putString(String.valueOf(advisorId), GSON.toJson(ids)).apply();
        }
    }

    public static final class SavedLooks {

        private SavedLooks() {
        }

        /** Adds the look id under the advisor, once. */
        public static void put(long advisorId, String lookId) {
            // This is the same monitor the static synchronized methods of Storage use, so put and
            // removeLookId take turns, and getLookIds re-enters the lock already held.
            synchronized (Storage.class) {
                List<String> ids = Storage.getLookIds(advisorId);
                // Putting "a" twice leaves ["a"]. New ids go at the end, which keeps the list
                // oldest first.
                if (!ids.contains(lookId)) {
                    ids.add(lookId);
                    preferences().edit().putString(String.valueOf(advisorId), GSON.toJson(ids)).apply();
                }
            }
        }
    }

    /** Forgets every saved look, in the background. */
    public static ListenableFuture<Void> clearSavedLooks() {
        ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
            @Override
            public Void call() {
                // commit() writes synchronously on the pool thread, so the future completes only
                // after the file is empty.
                preferences().edit().clear().commit();
                return null;
            }
        });
        // The task is both the runnable handed to the pool and the returned future, and it
        // completes when call() returns.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task;
    }
}
