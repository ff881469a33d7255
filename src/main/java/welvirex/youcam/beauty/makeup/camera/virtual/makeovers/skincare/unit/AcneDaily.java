package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.youcammakeup.jniproxy.FaceInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import io.reactivex.Single;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Period;

/** The acne diary: the acne diagnoses (front, right and left photos) saved on this device, by date. */
public final class AcneDaily {
    private static final int THUMBNAIL_SIZE = 256;

    private static final DiaryStore<AcneRecord, Listener> STORE = new DiaryStore<AcneRecord, Listener>("acne_diary", AcneRecord.class) {
        @Override
        Date dateOf(AcneRecord record) {
            return record.date;
        }

        @Override
        boolean isDeleted(AcneRecord record) {
            return record.isDeleted;
        }

        @Override
        void notify(Listener listener, Period period, TreeMap<Date, AcneRecord> records) {
            listener.onAcneRecordsUpdated(period, records);
        }

        @Override
        String uidOf(AcneRecord record) {
            return record.uid;
        }

        @Override
        void setUid(AcneRecord record, String uid) {
            record.uid = uid;
        }
    };

    private AcneDaily() {
    }

    public enum Score {GEA, PIMPLE, BLACKHEAD, PIGMENTEDMARK}

    public static final class DeviceInfo {
        public String manufacture;
        public String model;
    }

    public static final class AcneRecord {
        /** The server's id; null while the record is kept only here. */
        public String uid;
        public Date date;
        public Date time;
        public DeviceInfo deviceInfo;
        public boolean doctor;
        public boolean tight;
        public int geaGrade;
        public int frontFacePimple;
        public int frontFaceBlackhead;
        public int frontFacePigmentedMark;
        public int rightFacePimple;
        public int rightFaceBlackhead;
        public int rightFacePigmentedMark;
        public int leftFacePimple;
        public int leftFaceBlackhead;
        public int leftFacePigmentedMark;
        public String frontFaceOriImg;
        public String frontFaceThumbnail;
        public String frontFaceResultImg;
        public String rightFaceOriImg;
        public String rightFaceThumbnail;
        public String rightFaceResultImg;
        public String leftFaceOriImg;
        public String leftFaceThumbnail;
        public String leftFaceResultImg;
        public boolean isDeleted;
    }

    public interface Listener {
        void onAcneRecordsUpdated(Period period, TreeMap<Date, AcneRecord> records);
    }

    /** The acne diagnosis is part of this build's skin care. */
    public static boolean isEnabled() {
        return true;
    }

    public static void addListener(Listener listener) {
        STORE.addListener(listener);
    }

    public static void removeListener(Listener listener) {
        STORE.removeListener(listener);
    }

    /** Reads the diary from disk off the main thread, so that later loads find it in memory. */
    public static void prepare() {
        Single.fromCallable(STORE::all).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe((all, e) -> {
        });
    }

    /** Lets go of the records in memory; the next load reads the file again. */
    public static void release() {
        STORE.release();
    }

    public static TreeMap<Date, AcneRecord> loadRecords(Period period) {
        return STORE.load(period);
    }

    public static Single<TreeMap<Date, AcneRecord>> queryRecords(Period period) {
        return STORE.query(period);
    }

    /** Hands the period's records to the listeners; {@code force} re-reads the file. */
    public static void refresh(Period period, boolean force) {
        if (force) {
            STORE.release();
        }
        STORE.refresh(period);
    }

    public static TreeMap<Date, AcneRecord> filterByPeriod(Date end, TreeMap<Date, AcneRecord> records, Period period, boolean ascending) {
        return DiaryStore.filterByPeriod(end, records, period, ascending);
    }

    public static Period periodFor(AcneRecord record) {
        return DiaryStore.periodFor(record.date);
    }

    /** The records deleted here, kept so that their dates are not shown again. */
    public static TreeMap<Date, AcneRecord> getDeletedRecords() {
        return STORE.deleted();
    }

    /** Adds the record, writes the diary and tells the listeners of the day and week views. */
    public static void addRecord(AcneRecord record) {
        STORE.put(record);
        STORE.save();
        STORE.refresh(Period.TITLE_1D);
        STORE.refresh(Period.TITLE_1W);
    }

    public static void updateRecord(AcneRecord record) {
        STORE.put(record);
    }

    public static void saveRecords() {
        STORE.save();
    }

    /** Tells the listeners of the record's day that it changed. */
    public static void syncRecord(AcneRecord record) {
        STORE.refresh(Period.TITLE_1D);
    }

    /** Deletes the server's copy of a record of the signed-in account. */
    public static void deleteRecord(String uid) {
        NetworkUser.deleteUserData(AccountManager.getAccountToken(), "Acne", uid);
    }

    /** Sends the records kept only here to the signed-in account's diary (see DiaryStore.uploadPending). */
    public static void uploadPending() {
        STORE.uploadPending("Acne");
    }

    /** The pimples of the three photos, which the product query takes as the severity. */
    public static int getAcneSeverity(AcneRecord record) {
        return record.frontFacePimple + record.rightFacePimple + record.leftFacePimple;
    }

    /** The blackheads of the three photos, which the product query takes as the spread. */
    public static int getAcneSpread(AcneRecord record) {
        return record.frontFaceBlackhead + record.rightFaceBlackhead + record.leftFaceBlackhead;
    }

    public static String getDateKey(Date date) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(date);
    }

    private static String path(String dateKey, String name) {
        return new File(STORE.folder(), dateKey + "_" + name + ".jpg").getPath();
    }

    public static String getFrontOriginalPath(String dateKey) {
        return path(dateKey, "front");
    }

    public static String getFrontThumbnailPath(String dateKey) {
        return path(dateKey, "front_thumb");
    }

    public static String getFrontResultPath(String dateKey) {
        return path(dateKey, "front_result");
    }

    public static String getLeftOriginalPath(String dateKey) {
        return path(dateKey, "left");
    }

    public static String getLeftThumbnailPath(String dateKey) {
        return path(dateKey, "left_thumb");
    }

    public static String getLeftResultPath(String dateKey) {
        return path(dateKey, "left_result");
    }

    public static String getRightOriginalPath(String dateKey) {
        return path(dateKey, "right");
    }

    public static String getRightThumbnailPath(String dateKey) {
        return path(dateKey, "right_thumb");
    }

    public static String getRightResultPath(String dateKey) {
        return path(dateKey, "right_result");
    }

    /** A square thumbnail of the photo's middle (the engine's face carries no box here). */
    public static Bitmap createThumbnail(Bitmap image, FaceInfo face) {
        return DiaryStore.crop(image, null, THUMBNAIL_SIZE);
    }

    /** One acne score of the camera's result panel. */
    public static class ScoreView {
        private final View view;
        private final TextView valueView;
        private final boolean grade;

        public ScoreView(View view, boolean grade) {
            this.view = view;
            this.grade = grade;
            this.valueView = view == null ? null : (TextView) view.findViewById(R.id.score_value);
        }

        public View getView() {
            return view;
        }

        public void setScore(int score) {
            if (valueView != null) {
                valueView.setText(grade && score <= 0 ? "-" : String.valueOf(score));
            }
        }

        public void setTextSize(float size) {
            if (valueView != null) {
                valueView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }
}
