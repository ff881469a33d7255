package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The records of one diary (skin or acne), kept by date in a JSON file of the app's files folder,
 * with the listeners that are told when a period's records are (re)loaded.
 */
abstract class DiaryStore<R, L> {
    private static final String TAG = "DiaryStore";
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Uri.class, (JsonSerializer<Uri>) (uri, type, context) -> new JsonPrimitive(uri.toString()))
            .registerTypeHierarchyAdapter(Uri.class, (JsonDeserializer<Uri>) (json, type, context) -> Uri.parse(json.getAsString()))
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .create();

    private final String name;
    private final Class<R> type;
    private final List<L> listeners = new CopyOnWriteArrayList<>();
    private TreeMap<Date, R> records;
    private final AtomicBoolean uploading = new AtomicBoolean();

    DiaryStore(String name, Class<R> type) {
        this.name = name;
        this.type = type;
    }

    abstract Date dateOf(R record);

    abstract boolean isDeleted(R record);

    abstract void notify(L listener, SkinCareDaily.Period period, TreeMap<Date, R> records);

    /** The server's id of the record; null while it is kept only here. */
    abstract String uidOf(R record);

    abstract void setUid(R record, String uid);

    File folder() {
        return new File(AppContext.getContext().getFilesDir(), name);
    }

    private File file() {
        return new File(folder(), name + ".json");
    }

    /** Reads the file once; later calls use the records in memory. */
    synchronized TreeMap<Date, R> all() {
        if (records == null) {
            records = new TreeMap<>();
            File file = file();
            if (file.exists()) {
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    @SuppressWarnings("unchecked")
                    R[] saved = (R[]) GSON.fromJson(reader, Array.newInstance(type, 0).getClass());
                    if (saved != null) {
                        for (R record : saved) {
                            records.put(dateOf(record), record);
                        }
                    }
                } catch (Exception e) {
                    Log.error(TAG, "read " + file, e);
                    // Keep the unreadable file aside so that the next save does not overwrite it.
                    if (!file.renameTo(new File(file.getPath() + ".bad"))) {
                        Log.error(TAG, "keep " + file, e);
                    }
                }
            }
        }
        return records;
    }

    synchronized void put(R record) {
        all().put(dateOf(record), record);
    }

    synchronized void save() {
        File file = file();
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            return;
        }
        File temp = new File(file.getPath() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(temp);
            try (Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                GSON.toJson(new ArrayList<>(all().values()), writer);
                writer.flush();
                out.getFD().sync();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("rename " + temp);
            }
        } catch (Exception e) {
            Log.error(TAG, "write " + file, e);
        }
    }

    synchronized void release() {
        records = null;
    }

    /**
     * The records of a period's view: every record for the one-day view, else the latest record of
     * each day. Deleted records stay in (see {@link #prepare(TreeMap)}).
     */
    synchronized TreeMap<Date, R> load(SkinCareDaily.Period period) {
        TreeMap<Date, R> result = new TreeMap<>();
        Date lastDay = null;
        for (Map.Entry<Date, R> entry : all().entrySet()) {
            Date day = startOfDay(entry.getKey());
            if (period != SkinCareDaily.Period.TITLE_1D && day.equals(lastDay)) {
                result.remove(result.lastKey());
            }
            result.put(entry.getKey(), entry.getValue());
            lastDay = day;
        }
        return result;
    }

    Single<TreeMap<Date, R>> query(SkinCareDaily.Period period) {
        return Single.fromCallable(() -> load(period)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** Loads the period's records and hands them to every listener on the main thread. */
    void refresh(SkinCareDaily.Period period) {
        query(period).subscribe(map -> {
            for (L listener : listeners) {
                notify(listener, period, map);
            }
        }, e -> Log.error(TAG, "refresh", e));
    }

    void addListener(L listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(L listener) {
        listeners.remove(listener);
    }

    synchronized TreeMap<Date, R> deleted() {
        TreeMap<Date, R> result = new TreeMap<>();
        for (Map.Entry<Date, R> entry : all().entrySet()) {
            if (isDeleted(entry.getValue())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /** The records kept only here (no server id) and not deleted. */
    synchronized List<R> pending() {
        List<R> result = new ArrayList<>();
        for (R record : all().values()) {
            if (uidOf(record) == null && !isDeleted(record)) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * Sends each record kept only here to the signed-in account's diary on the community server
     * (as the server's type of record), off the main thread; the id it answers is kept with the
     * record and the diary written. Without an account, or while sending, nothing is sent; a record
     * that fails stays pending for the next try.
     */
    void uploadPending(String serverType) {
        String token = AccountManager.getAccountToken();
        if (token == null || !uploading.compareAndSet(false, true)) {
            return;
        }
        Single.fromCallable(() -> {
            try {
                for (R record : pending()) {
                    NetworkUser.UserData kept = NetworkUser.uploadUserData(token, serverType, GSON.toJson(record)).get();
                    synchronized (this) {
                        setUid(record, kept.uid);
                    }
                }
            } finally {
                save();
            }
            return true;
        }).subscribeOn(Schedulers.io()).doFinally(() -> uploading.set(false)).subscribe((done, e) -> {
            if (e != null) {
                Log.error(TAG, "upload", e);
            }
        });
    }

    /** Drops deleted records from a map that is about to be shown. */
    void prepare(TreeMap<Date, R> map) {
        if (map != null) {
            map.values().removeIf(record -> record == null || isDeleted(record));
        }
    }

    /**
     * The records of the period that ends at the day of {@code end}: oldest first when
     * {@code ascending}, else newest first.
     */
    static <R> TreeMap<Date, R> filterByPeriod(Date end, TreeMap<Date, R> map, SkinCareDaily.Period period, boolean ascending) {
        TreeMap<Date, R> result = ascending ? new TreeMap<>() : new TreeMap<>(Collections.reverseOrder());
        if (map == null) {
            return result;
        }
        Calendar to = Calendar.getInstance();
        to.setTime(startOfDay(end));
        to.add(Calendar.DATE, 1);
        Calendar from = (Calendar) to.clone();
        from.add(Calendar.DATE, -period.days);
        for (Map.Entry<Date, R> entry : map.entrySet()) {
            if (!entry.getKey().before(from.getTime()) && entry.getKey().before(to.getTime())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /** The shortest period, from one week up, that still holds the day of the date. */
    static SkinCareDaily.Period periodFor(Date date) {
        long days = Math.round((startOfDay(new Date()).getTime() - startOfDay(date).getTime()) / (double) TimeUnit.DAYS.toMillis(1));
        SkinCareDaily.Period[] periods = SkinCareDaily.Period.values();
        for (SkinCareDaily.Period period : periods) {
            if (period != SkinCareDaily.Period.TITLE_1D && days < period.days) {
                return period;
            }
        }
        return periods[periods.length - 1];
    }

    static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** A square of the image around the face (or its middle), scaled to {@code size} pixels. */
    static Bitmap crop(Bitmap image, Rect face, int size) {
        Rect box = face != null && !face.isEmpty() ? new Rect(face) : new Rect(0, 0, image.getWidth(), image.getHeight());
        int side = Math.min(Math.max(box.width(), box.height()), Math.min(image.getWidth(), image.getHeight()));
        int left = Math.max(0, Math.min(box.centerX() - side / 2, image.getWidth() - side));
        int top = Math.max(0, Math.min(box.centerY() - side / 2, image.getHeight() - side));
        Bitmap square = Bitmap.createBitmap(image, left, top, side, side);
        Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);
        if (square != scaled && square != image) {
            square.recycle();
        }
        return scaled;
    }
}
