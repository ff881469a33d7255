/*
 * Tests the static stores SkinCareDaily and AcneDaily against their files. The setup makes Rx's io
 * and main-thread schedulers trampolines, so every save and load finishes on the test thread
 * before the next line runs. The teardown restores the default schedulers.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.AcneDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Period;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.SkinRecord;

/** The diaries' rules (saving into the diary screen: SkinCareJobsTest): one record a day by period, kept on disk, deletions hidden. */
@RunWith(RobolectricTestRunner.class)
public class SkinDiaryTest {

    @Before
    public void runRxInline() {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        SkinCareDaily.refresh(Period.TITLE_1D, true); // each test has new files: read them
        // AcneDaily's loaded records are released as well; the second test uses the same call
        // before reading its saved file back.
        AcneDaily.release();
    }

    @After
    public void reset() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    private static SkinRecord record(Date date, int total) {
        SkinRecord record = new SkinRecord();
        record.date = date;
        record.time = date;
        // Date and time share one value, and spot is fixed at 70 so that a field other than the
        // total can be checked after the reload.
        record.totalScore = total;
        record.spot = 70;
        return record;
    }

    /**
     * The current minutes and seconds are kept, so two records of one day differ only by the hour;
     * add with a negative count moves back across month boundaries.
     */
    private static Date daysAgo(int days, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTime();
    }

    @Test
    public void savedScoresAreGroupedByPeriodAndReadBackFromDisk() {
        // Four records: two from two days ago at 9 and 20 o'clock, one from today, and one from 40
        // days ago.
        SkinCareDaily.saveRecord(record(daysAgo(2, 9), 60));
        SkinCareDaily.saveRecord(record(daysAgo(2, 20), 65));
        SkinCareDaily.saveRecord(record(daysAgo(0, 8), 80));
        SkinCareDaily.saveRecord(record(daysAgo(40, 8), 50));

        SkinCareDaily.refresh(Period.TITLE_1D, true); // drops the memory copy: the file is read again
        assertEquals(4, SkinCareDaily.loadRecords(Period.TITLE_1D).size());
        TreeMap<Date, SkinRecord> days = SkinCareDaily.loadRecords(Period.TITLE_1W);
        // For the day two days ago, the 9 o'clock score 60 gives way to the 20 o'clock score 65.
        assertEquals(3, days.size()); // one a day, the day's latest
        TreeMap<Date, SkinRecord> week = SkinCareDaily.filterByPeriod(new Date(), days, Period.TITLE_1W, false);
        // A week back from now keeps today and two days ago; the record from 40 days ago falls
        // out.
        assertEquals(2, week.size());
        assertEquals(80, week.firstEntry().getValue().totalScore); // newest first
        assertEquals(65, week.lastEntry().getValue().totalScore);
        assertEquals(70, week.lastEntry().getValue().spot);
        assertEquals(Period.TITLE_3M, SkinCareDaily.periodFor(days.firstEntry().getValue()));
    }

    @Test
    public void deletedRecordsAreKeptAsTombstonesAndHiddenWhenShown() {
        AcneDaily.AcneRecord record = new AcneDaily.AcneRecord();
        record.date = daysAgo(1, 10);
        record.geaGrade = 3;
        record.frontFacePimple = 2;
        record.leftFacePimple = 1;
        AcneDaily.addRecord(record);
        // The severity computed for this record is 3, equal to its geaGrade.
        assertEquals(3, AcneDaily.getAcneSeverity(record));

        record.isDeleted = true;
        AcneDaily.updateRecord(record);
        AcneDaily.saveRecords();
        // After release, the load below reads the file that saveRecords wrote, so the deleted flag
        // is shown to survive on disk.
        AcneDaily.release();
        assertTrue(AcneDaily.loadRecords(Period.TITLE_1W).get(record.date).isDeleted);
        assertTrue(AcneDaily.getDeletedRecords().containsKey(record.date));

        SkinRecord skin = record(daysAgo(1, 10), 60);
        skin.isDeleted = true;
        SkinCareDaily.saveRecord(skin);
        TreeMap<Date, SkinRecord> shown = SkinCareDaily.loadRecords(Period.TITLE_1D);
        // prepareRecords edits the map in place; the one saved record is marked deleted, so
        // nothing is left to show.
        SkinCareDaily.prepareRecords(shown);
        assertTrue(shown.isEmpty());
    }
}
