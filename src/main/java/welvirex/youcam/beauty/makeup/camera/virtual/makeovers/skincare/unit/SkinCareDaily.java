/*
 * A static facade over one DiaryStore of SkinRecords kept under "skin_diary". It adds and removes
 * listeners, loads or queries records by period, saves records and tells listeners, and uploads
 * records that have no server uid yet. The files for each record are named after its date: an
 * original photo and an avatar cropped to AVATAR_SIZE. Records added with updateRecord reach disk
 * only at the next saveRecords, while saveRecord writes at once. The last shopping cart is also
 * held in a static field, and two view holder classes fill the score views.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.store.BaseQueryShoppingCartResponse;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import io.reactivex.Single;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/** The skin diary: the skin analysis records saved on this device, by date. */
public final class SkinCareDaily {
    /** The score views of a score panel, by {@link Score} ordinal. */
    public static final int[] SCORE_VIEW_IDS = {R.id.score_all, R.id.score_spot, R.id.score_wrinkle, R.id.score_texture, R.id.score_dark_circle, R.id.score_acne};
    /**
     * The size handed to DiaryStore.crop for every avatar, both in createAvatar and in reprocess.
     */
    private static final int AVATAR_SIZE = 256;
    /**
     * Shared across all callers; null until setShoppingCart is called.
     */
    private static BaseQueryShoppingCartResponse shoppingCart;

    /**
     * Tells the generic store how to read the date, deleted flag and uid of a SkinRecord, how to
     * write the uid back, and how to call a Listener.
     */
    private static final DiaryStore<SkinRecord, Listener> STORE = new DiaryStore<SkinRecord, Listener>("skin_diary", SkinRecord.class) {
        @Override
        Date dateOf(SkinRecord record) {
            return record.date;
        }

        @Override
        boolean isDeleted(SkinRecord record) {
            return record.isDeleted;
        }

        @Override
        void notify(Listener listener, Period period, TreeMap<Date, SkinRecord> records) {
            listener.onSkinRecordsUpdated(period, records);
        }

        @Override
        String uidOf(SkinRecord record) {
            return record.uid;
        }

        @Override
        void setUid(SkinRecord record, String uid) {
            record.uid = uid;
        }
    };

    private SkinCareDaily() {
    }

    /**
     * The ordinals line up with SCORE_VIEW_IDS: ALL is index 0 (score_all) and ACNE is index 5
     * (score_dark_circle is 4).
     */
    public enum Score {ALL, SPOT, WRINKLE, TEXTURE, DARK_CIRCLE, ACNE}

    /** The diary's periods, by the days they span. */
    public enum Period {
        /**
         * Periods are counted in days, so TITLE_1M spans 30 days and TITLE_6M spans 180, not
         * calendar months.
         */
        TITLE_1D(1), TITLE_1W(7), TITLE_1M(30), TITLE_3M(90), TITLE_6M(180);

        final int days;

        Period(int days) {
            this.days = days;
        }

        public int getDays() {
            return days;
        }
    }

    public static final class DeviceInfo {
        public String manufacture;
        public String model;
    }

    public static final class SkinRecord {
        /** The server's id; null while the record is kept only here. */
        public String uid;
        public Date date;
        public Date time;
        public Uri originalUrl;
        public Uri avatarUrl;
        /**
         * A score of 0 or less is shown as a dash by ScoreBarHolder.setScore and
         * ScoreViewHolder.showScore.
         */
        public int spot;
        public int texture;
        public int wrinkle;
        public int darkCircle;
        public int totalScore;
        public int skinAge;
        public DeviceInfo deviceInfo;
        public boolean isDeleted;
    }

    /** A product the server suggests for an acne diagnosis, as its JSON gives it. */
    public static final class Product extends Model {
        public String routineId;
        public String productId;
        public String productName;
        public String brandId;
        public String brandName;
        public String brandImageUrl;
        public String imageUrl;
        public String postUrl;
        public String findStoreUrl;
        public String productDetailUrl;
        public String formattedSellingPrice;
        public boolean isSoldOut;
        public boolean isBuyable;
    }

    public interface Listener {
        void onSkinRecordsUpdated(Period period, TreeMap<Date, SkinRecord> records);
    }

    public static void addListener(Listener listener) {
        STORE.addListener(listener);
    }

    public static void removeListener(Listener listener) {
        STORE.removeListener(listener);
    }

    /** Reads the diary from disk off the main thread, so that later loads find it in memory. */
    public static void prepare() {
        // Run only for its effect of reading the store into memory; the subscriber ignores both
        // the result and any error.
        Single.fromCallable(STORE::all).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe((all, e) -> {
        });
    }

    public static TreeMap<Date, SkinRecord> loadRecords(Period period) {
        return STORE.load(period);
    }

    public static Single<TreeMap<Date, SkinRecord>> queryRecords(Period period) {
        return STORE.query(period);
    }

    /** Hands the period's records to the listeners; {@code force} re-reads the file. */
    public static void refresh(Period period, boolean force) {
        if (force) {
            STORE.release();
        }
        STORE.refresh(period);
    }

    public static TreeMap<Date, SkinRecord> filterByPeriod(Date end, TreeMap<Date, SkinRecord> records, Period period, boolean ascending) {
        return DiaryStore.filterByPeriod(end, records, period, ascending);
    }

    public static Period periodFor(SkinRecord record) {
        return DiaryStore.periodFor(record.date);
    }

    public static void prepareRecords(TreeMap<Date, SkinRecord> records) {
        STORE.prepare(records);
    }

    /** Adds the record, writes the diary and tells the listeners of the day and week views. */
    public static void saveRecord(SkinRecord record) {
        // The put comes before the save so that the written diary holds the new record. Only the
        // day and week periods are refreshed here, so listeners of longer periods are not told by
        // this call.
        STORE.put(record);
        STORE.save();
        STORE.refresh(Period.TITLE_1D);
        STORE.refresh(Period.TITLE_1W);
    }

    public static void updateRecord(SkinRecord record) {
        // Changes only the in-memory store; saveRecords writes it out.
        STORE.put(record);
    }

    public static void saveRecords() {
        STORE.save();
    }

    /** Makes the record's avatar anew from its original photo. */
    public static void reprocess(SkinRecord record) {
        // Does nothing unless the record has both an original photo and an avatar location.
        if (record == null || record.originalUrl == null || record.avatarUrl == null) {
            return;
        }
        // Decodes from the Uri's path. A null bitmap, for a missing or unreadable file, skips
        // everything below, the refresh included.
        Bitmap original = BitmapFactory.decodeFile(record.originalUrl.getPath());
        if (original != null) {
            Bitmap avatar = DiaryStore.crop(original, null, AVATAR_SIZE);
            // Only an UncheckedIOException from the save is caught and logged. Both bitmaps are
            // still recycled and the day view is still refreshed afterwards.
            try {
                Bitmaps.Saver.DEFAULT.save(avatar, new File(record.avatarUrl.getPath()));
            } catch (UncheckedIOException e) {
                Log.error("SkinCareDaily", "reprocess", e);
            }
            avatar.recycle();
            original.recycle();
            STORE.refresh(Period.TITLE_1D);
        }
    }

    /** Sends the records kept only here to the signed-in account's diary (see DiaryStore.uploadPending). */
    public static void uploadPending() {
        STORE.uploadPending("SkinCare");
    }

    /** Some record is kept only here, not yet on the server. */
    public static boolean hasPendingUpload() {
        return !STORE.pending().isEmpty();
    }

    public static String getRecordName(Date date) {
        // Names are 19 fixed-width characters (8 date digits, 6 time digits, 3 millisecond digits,
        // two underscores), so they sort in time order as strings. Locale.US keeps the digits
        // ASCII whatever the device language, and a new formatter each call avoids sharing
        // SimpleDateFormat across threads.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(date);
    }

    public static String getOriginalPath(String recordName) {
        // A record name N gives N.jpg here and N_avatar.jpg from getAvatarPath, both in the
        // store's folder.
        return new File(STORE.folder(), recordName + ".jpg").getPath();
    }

    public static String getAvatarPath(String recordName) {
        return new File(STORE.folder(), recordName + "_avatar.jpg").getPath();
    }

    public static Bitmap createAvatar(Bitmap image, FaceRect face) {
        // The face must be non-null; its bounds become the crop region. reprocess passes null
        // instead because it has no face rectangle.
        return DiaryStore.crop(image, new Rect(face.getLeft(), face.getTop(), face.getRight(), face.getBottom()), AVATAR_SIZE);
    }

    public static BaseQueryShoppingCartResponse getShoppingCart() {
        return shoppingCart;
    }

    public static void setShoppingCart(BaseQueryShoppingCartResponse cart) {
        shoppingCart = cart;
    }

    public static void deleteCartItem(String id) {
        // Only the cart currently held is touched, and only when the ids match. Its quantity is
        // zeroed while the cart object is kept.
        if (shoppingCart != null && id != null && id.equals(shoppingCart.cartId)) {
            shoppingCart.totalQuantity = 0;
        }
    }

    /** A score bar of the skin camera: the score's number and its label. */
    public static class ScoreBarHolder {
        protected final View view;
        protected final TextView textView;
        protected final TextView valueView;

        public ScoreBarHolder(View view) {
            this.view = view;
            // A null view is accepted; every method below then does nothing.
            this.textView = view == null ? null : (TextView) view.findViewById(R.id.score_text);
            this.valueView = view == null ? null : (TextView) view.findViewById(R.id.score_value);
        }

        public View getView() {
            return view;
        }

        /** Shows the score; a score of 0 (not measured) shows a dash. */
        public void setScore(int score, boolean allScores) {
            if (valueView != null) {
                // Negative scores also show a dash, not only 0.
                valueView.setText(score > 0 ? String.valueOf(score) : "-");
            }
        }

        public void setActive(boolean active) {
            if (view != null) {
                view.setEnabled(active);
                // An inactive bar is disabled and drawn at 40% opacity.
                view.setAlpha(active ? 1f : 0.4f);
            }
        }

        public void setSelected(boolean selected, boolean animate) {
            if (textView != null) {
                textView.setSelected(selected);
            }
        }
    }

    /** A score row of a report: the number and a bar of the score. */
    public static class ScoreViewHolder {
        protected final View view;
        protected final ProgressBar progressBar;
        protected final View selectView;
        protected final TextView valueView;

        public ScoreViewHolder(View view) {
            this.view = view;
            this.progressBar = view == null ? null : (ProgressBar) view.findViewById(R.id.score_progress);
            // The selected state is shown on the score's label view.
            this.selectView = view == null ? null : view.findViewById(R.id.score_text);
            this.valueView = view == null ? null : (TextView) view.findViewById(R.id.score_value);
        }

        public View getView() {
            return view;
        }

        /**
         * Sets the number and then the bar; setScore alone moves only the bar and leaves the
         * number as it was.
         */
        public void showScore(int score, boolean animation) {
            if (valueView != null) {
                valueView.setText(score > 0 ? String.valueOf(score) : "-");
            }
            setScore(score, animation);
        }

        public void setScore(int score, boolean animation) {
            if (progressBar != null) {
                // The raw score becomes the progress; the bar's maximum comes from the layout. A
                // score of 0 shows an empty bar.
                progressBar.setProgress(score);
            }
        }

        public void setAvailable(boolean available) {
            if (view != null) {
                view.setEnabled(available);
                view.setAlpha(available ? 1f : 0.4f);
            }
        }

        public void setSelectedState(boolean selected, boolean animation) {
            if (selectView != null) {
                selectView.setSelected(selected);
            }
        }
    }
}
