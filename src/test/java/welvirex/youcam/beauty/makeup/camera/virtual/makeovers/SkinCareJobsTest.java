package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.AcneCamActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.SkinCareActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.SkinCareDailyActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.AcneDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.PointValue;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.view.LineChartView;

/** Skin care from the launcher: the analysis camera, the skin diary's chart, and the acne diary. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinCareJobsTest {
    private final UnitsJobsTest server = new UnitsJobsTest();

    @After
    public void stop() {
        server.stopServer();
    }

    /** The skin camera, opened by the launcher's skin care tile once the camera may be used. */
    private Activity skinCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        server.serve();
        Activity launcher = UnitsJobsTest.launcher();
        launcher.findViewById(R.id.launcherSkinCareTile).performClick();
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SkinCareActivity.class.getName(), open.getComponent().getClassName());
        Activity camera = Robolectric.buildActivity(SkinCareActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    /** The diary the skin camera opens, on the given record. */
    private static SkinCareDailyActivity diary(Activity from, boolean acne) {
        ActivityLauncher.openSkinCareDaily(from, false, SkinCareDaily.Score.ALL, false, null, acne);
        Intent open = shadowOf(from).getNextStartedActivity();
        SkinCareDailyActivity diary = Robolectric.buildActivity(SkinCareDailyActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return diary;
    }

    private static List<PointValue> points(LineChartView chart) {
        return chart.getLineChartData().getLines().get(0).getValues();
    }

    @Test
    public void skinScoresSavedByTheCameraAreChartedInTheDiary() throws Exception {
        Activity camera = skinCamera();
        for (int id : new int[]{R.id.score_all, R.id.score_spot, R.id.score_wrinkle, R.id.score_texture, R.id.score_dark_circle}) {
            assertTrue(camera.findViewById(id) != null);
        }
        SkinCareDaily.SkinRecord record = new SkinCareDaily.SkinRecord(); // as the camera saves an analysis
        record.date = record.time = new Date();
        record.avatarUrl = Uri.fromFile(new File(SkinCareDaily.getAvatarPath(SkinCareDaily.getRecordName(record.date))));
        record.totalScore = 72;
        record.spot = 64;
        SkinCareDaily.saveRecord(record);

        SkinCareDailyActivity diary = diary(camera, false);
        List<PointValue> points = points(diary.findViewById(R.id.line_chart_view));
        assertEquals(72f, points.get(points.size() - 1).getY(), 0f);
    }

    @Test
    public void acneDiagnosisSavedIsChartedInTheDiary() throws Exception {
        Activity skinCamera = skinCamera();
        skinCamera.findViewById(R.id.dectecAcneBtn).performClick(); // the skin camera's acne button
        Intent open = shadowOf(skinCamera).getNextStartedActivity();
        assertEquals(AcneCamActivity.class.getName(), open.getComponent().getClassName());
        Activity camera = Robolectric.buildActivity(AcneCamActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AcneDaily.AcneRecord record = new AcneDaily.AcneRecord(); // as the acne camera saves a diagnosis
        record.date = record.time = new Date();
        record.geaGrade = 3;
        record.frontFacePimple = 4;
        AcneDaily.addRecord(record);

        SkinCareDailyActivity diary = diary(camera, true);
        List<PointValue> points = points(diary.findViewById(R.id.acne_line_chart_view));
        assertEquals(30f, points.get(points.size() - 1).getY(), 0f); // grade 3 on the chart's ring scale
    }
}
