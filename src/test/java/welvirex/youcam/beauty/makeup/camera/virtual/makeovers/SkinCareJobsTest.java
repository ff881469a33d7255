package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.perfectcorp.model.network.account.UserInfo;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import appserver.AppServer;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.AcneCamActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.SkinCareActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.SkinCareDailyActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.AcneDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.GpuBenchmarkActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.PointValue;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.view.LineChartView;

/** Skin care from the launcher: the skin analysis and the acne diagnosis on the camera's face frames, saved to the diary and shown there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinCareJobsTest {
    private final UnitsJobsTest server = new UnitsJobsTest();
    private AppServer app;

    @After
    public void stop() {
        AccountManager.saveAccount(null, null, false);
        server.stopServer();
    }

    /** The skin camera, opened by the launcher's skin care tile once the camera may be used. */
    private Activity skinCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo front = new Camera.CameraInfo(); // the device's front camera
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        app = server.serve();
        UnitsJobsTest.await(() -> app.url().equals(BcLib.getServerName())); // the app took the init answer's community server
        Activity launcher = UnitsJobsTest.launcher();
        assertEquals(View.GONE, launcher.findViewById(R.id.launcherSkinCareCamBtn).getVisibility()); // the consultation mode's entry
        launcher.findViewById(R.id.launcherSkinCareTile).performClick();
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SkinCareActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<SkinCareActivity> screen = Robolectric.buildActivity(SkinCareActivity.class, open).setup();
        // The first camera run rates the device first, then the camera comes back to the front.
        Intent benchmark = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).clearNextStartedActivities();
        Activity rating = Robolectric.buildActivity(GpuBenchmarkActivity.class, benchmark).setup().get();
        screen.pause();
        shadowOf(screen.get()).receiveResult(benchmark, shadowOf(rating).getResultCode(), null);
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    private static List<PointValue> points(LineChartView chart) {
        return chart.getLineChartData().getLines().get(0).getValues();
    }

    /** The camera the screen opened once its preview surface is there. */
    private static Camera openedCamera(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView(); // the window lays the preview out: its GL surface takes the size
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) screen.findViewById(R.id.cameraGLSurfaceView)).getFakeSurfaceHolder();
        Object[] ctrl = new Object[1];
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            if (!(callback instanceof SurfaceView)) { // the GL view's renderer is a stand-in
                callback.surfaceCreated(surface);
                ctrl[0] = callback;
            }
        }
        UnitsJobsTest.await(() -> ReflectionHelpers.getField(ctrl[0], "camera") != null);
        Camera camera = ReflectionHelpers.getField(ctrl[0], "camera");
        UnitsJobsTest.await(() -> shadowOf(camera).isPreviewing()); // set up at the preview size the screen picked
        return camera;
    }

    /**
     * A camera preview frame (NV21) of a face: a skin-toned oval with two dark eyes on a dark grey
     * wall; the eyes shifted sideways (by a share of the face's half width) turn the head; red
     * dots on the cheeks are pimples.
     */
    private static byte[] faceFrame(Camera camera, float eyeShift, int pimples) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        float cx = width / 2f;
        float cy = height / 2f;
        float rx = width * 0.22f;
        float ry = height * 0.3f;
        float eyeR = rx * 0.12f;
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float dx = (x - cx) / rx;
                float dy = (y - cy) / ry;
                int color = dx * dx + dy * dy <= 1 ? Color.rgb(224, 172, 140) : Color.rgb(60, 60, 70);
                for (int side = -1; side <= 1; side += 2) {
                    if (Math.hypot(x - (cx + side * rx * 0.4f + eyeShift * rx), y - (cy - ry * 0.2f)) <= eyeR) {
                        color = Color.rgb(40, 30, 30);
                    }
                }
                for (int i = 0; i < pimples; i++) {
                    if (Math.hypot(x - (cx - rx * 0.5f + i * rx * 0.25f), y - (cy + ry * 0.35f)) <= 2) {
                        color = Color.rgb(200, 70, 70);
                    }
                }
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                nv21[y * width + x] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                if (x % 2 == 0 && y % 2 == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    nv21[uv] = (byte) Math.round(128 + 0.5 * r - 0.419 * g - 0.081 * b);
                    nv21[uv + 1] = (byte) Math.round(128 - 0.169 * r - 0.331 * g + 0.5 * b);
                }
            }
        }
        return nv21;
    }

    /** The camera hands the face frame on until the condition holds. */
    private static void showUntil(Camera camera, byte[] frame, BooleanSupplier condition) throws InterruptedException {
        UnitsJobsTest.await(() -> {
            shadowOf(camera).invokePreviewCallback(frame.clone());
            return condition.getAsBoolean();
        });
    }

    /** The skin camera showing its analysis of the face the camera sees (checked, counted down, shot). */
    private Activity analysedSkinCamera() throws Exception {
        Activity screen = skinCamera();
        Camera camera = openedCamera(screen);
        showUntil(camera, faceFrame(camera, 0f, 0), () -> screen.findViewById(R.id.skinDiaryBtn).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** The score's number in the diary's score panel. */
    private static String diaryScore(Activity diary, int scoreId) {
        return ((TextView) diary.findViewById(scoreId).findViewById(R.id.score_value)).getText().toString();
    }

    @Test
    public void skinAnalysisOfTheCameraFrameIsSavedAndShownInTheDiary() throws Exception {
        Activity screen = analysedSkinCamera();
        View diaryButton = screen.findViewById(R.id.skinDiaryBtn);
        String total = ((TextView) screen.findViewById(R.id.totalScore)).getText().toString();
        assertTrue(total, Integer.parseInt(total) > 0);

        diaryButton.performClick(); // saves the analysis to the diary and opens it
        UnitsJobsTest.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent open = shadowOf(screen).getNextStartedActivity();
        SkinCareDaily.SkinRecord saved = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).lastEntry().getValue();
        assertEquals(total, String.valueOf(saved.totalScore));
        assertTrue(new File(saved.avatarUrl.getPath()).length() > 0); // the face's picture
        SkinCareDailyActivity diary = Robolectric.buildActivity(SkinCareDailyActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(total, diaryScore(diary, R.id.score_all));
        assertEquals(String.valueOf(saved.spot), diaryScore(diary, R.id.score_spot));
        List<PointValue> points = points(diary.findViewById(R.id.line_chart_view));
        assertEquals(Float.parseFloat(total), points.get(points.size() - 1).getY(), 0f);
    }

    @Test
    public void skinAnalysisResultOffersTheBeforeAfterCompare() throws Exception {
        Activity screen = analysedSkinCamera();
        View compare = screen.findViewById(R.id.compareButton);
        assertEquals(View.VISIBLE, compare.getVisibility());
        compare.performClick();
        assertTrue(compare.isActivated()); // the photo before the analysis is shown
    }

    /** The diary of the skin analysis of the camera's face, saved by its diary button. */
    private SkinCareDailyActivity skinDiary() throws Exception {
        return diary(analysedSkinCamera(), R.id.skinDiaryBtn);
    }

    /** The diary the screen opens once its button has saved the screen's analysis. */
    private static SkinCareDailyActivity diary(Activity screen, int saveButton) throws Exception {
        screen.findViewById(saveButton).performClick();
        UnitsJobsTest.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        SkinCareDailyActivity diary = Robolectric.buildActivity(SkinCareDailyActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return diary;
    }

    /** User 42 is signed in. */
    private static void signIn() {
        UserInfo user = new UserInfo();
        user.id = 42L;
        AccountManager.saveAccount("token-42", user, false);
    }

    @Test
    public void diaryRecordOfASignedInUserIsKeptOnTheServerAndItsDetailDeletesItThereAndHere() throws Exception {
        signIn();
        SkinCareDailyActivity diary = skinDiary();
        UnitsJobsTest.await(() -> app.getDocuments("userData").size() == 1); // the diary sent the new record
        SkinCareDaily.SkinRecord saved = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).lastEntry().getValue();
        assertEquals(app.getDocuments("userData").keySet().iterator().next(), saved.uid);
        File avatar = new File(saved.avatarUrl.getPath());

        diary.findViewById(R.id.post_avatar).performClick(); // the record's detail
        Dialog detail = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && d.findViewById(R.id.skinCareDetailDeleteButton) != null).findFirst().get();
        TextView total = detail.findViewById(R.id.totalScore); // the detail analyses the record's photo and shows its scores
        UnitsJobsTest.await(() -> total.getText().toString().equals(String.valueOf(saved.totalScore)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.scorePanel).getVisibility());
        assertEquals(String.valueOf(saved.spot), ((TextView) detail.findViewById(R.id.score_spot).findViewById(R.id.score_value)).getText().toString());
        detail.findViewById(R.id.skinCareDetailDeleteButton).performClick();
        dialog(R.string.skin_care_delete_photo_dialog_title).findViewById(android.R.id.button1).performClick();
        UnitsJobsTest.await(() -> !detail.isShowing());
        assertTrue(app.getDocuments("userData").isEmpty());
        assertTrue(SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).get(saved.date).isDeleted);
        assertFalse(avatar.exists());
    }

    @Test
    public void diaryRecordDetailStillClosesByItsBackButtonAfterAnotherScoreIsShown() throws Exception {
        SkinCareDailyActivity diary = skinDiary();
        diary.findViewById(R.id.post_avatar).performClick(); // the record's detail
        Dialog detail = ShadowDialog.getLatestDialog();
        View back = detail.findViewById(R.id.skinCareDetailBackButton);
        UnitsJobsTest.await(() -> detail.findViewById(R.id.scorePanel).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.score_spot).performClick(); // the spots drawn on the photo
        UnitsJobsTest.await(back::isEnabled);
        back.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 1f, 1f, 0)); // a finger's tap
        back.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 1f, 1f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(detail.isShowing());
    }

    /** The dialog showing the message, or null. */
    private static Dialog dialog(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return text != null && text.getText().toString().equals(RuntimeEnvironment.getApplication().getString(message)) ? dialog : null;
    }

    /** The acne camera (from the skin camera) showing its diagnosis of three face frames, with the server's product for it. */
    private Activity acneResult() throws Exception {
        Activity skinCamera = analysedSkinCamera();
        String image = app.url() + "/files/gel.png";
        app.putSetting("product/acne", UnitsJobsTest.json("{\"products\": [{\"productId\": \"p1\", \"productName\": \"Clear Gel\", "
                + "\"brandName\": \"Rose\", \"imageUrl\": \"" + image + "\", \"brandImageUrl\": \"" + image + "\"}]}"));
        View acneButton = skinCamera.findViewById(R.id.dectecAcneBtn); // shown with the skin analysis
        assertEquals(View.VISIBLE, acneButton.getVisibility());
        acneButton.performClick();
        Intent open = shadowOf(skinCamera).getNextStartedActivity();
        assertEquals(AcneCamActivity.class.getName(), open.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AcneCamActivity.class, open).setup().get();
        Camera camera = openedCamera(screen);
        TextView hint = screen.findViewById(R.id.faceCenterWaringText);
        String turnRight = screen.getString(R.string.turn_right_and_hold_still);
        // The face, frontal, is shot after a countdown; the camera asks to turn left, then right.
        showUntil(camera, faceFrame(camera, 0f, 4), () -> dialog(R.string.open_sound_warning_message) != null);
        dialog(R.string.open_sound_warning_message).findViewById(android.R.id.button1).performClick();
        showUntil(camera, faceFrame(camera, -0.4f, 4), () -> turnRight.contentEquals(hint.getText()));
        showUntil(camera, faceFrame(camera, 0.4f, 4), () -> dialog(R.string.survey_question1) != null);
        dialog(R.string.survey_question1).findViewById(android.R.id.button2).performClick(); // no doctor
        View save = screen.findViewById(R.id.saveTodiary);
        UnitsJobsTest.await(() -> save.getVisibility() == View.VISIBLE); // the diagnosis is shown
        return screen;
    }

    @Test
    public void acneDiagnosisOfThreeFaceFramesIsSavedAndShownInTheDiary() throws Exception {
        Activity screen = acneResult();
        RecyclerView products = screen.findViewById(R.id.productGridView); // with the server's products for it
        UnitsJobsTest.await(() -> products.getAdapter() != null);
        TextView product = UnitsJobsTest.itemView(products, 0).findViewById(R.id.product_name);
        assertEquals("Clear Gel", product.getText().toString());

        SkinCareDailyActivity diary = diary(screen, R.id.saveTodiary);
        AcneDaily.AcneRecord saved = AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).lastEntry().getValue();
        assertEquals(4, saved.frontFacePimple); // the four red dots on each photo
        assertEquals(4, saved.leftFacePimple);
        assertEquals(2, saved.geaGrade); // mild
        assertTrue(new File(saved.frontFaceThumbnail).length() > 0);
        assertEquals("2", diaryScore(diary, R.id.score_acne));
        List<PointValue> points = points(diary.findViewById(R.id.acne_line_chart_view));
        assertEquals(50f, points.get(points.size() - 1).getY(), 0f); // grade 2 on the chart's ring scale (grade 0 at 90, 20 lower a grade)
    }

    @Test
    public void acneRecordOfASignedInUserDeletedFromItsDetailIsGoneFromTheAcneDiary() throws Exception {
        signIn();
        SkinCareDailyActivity diary = diary(acneResult(), R.id.saveTodiary);
        AcneDaily.AcneRecord saved = AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).lastEntry().getValue();
        UnitsJobsTest.await(() -> AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).get(saved.date).uid != null); // the diary sent the new record and keeps its server id

        diary.findViewById(R.id.frontFace).performClick(); // the record's detail
        Dialog detail = ShadowDialog.getLatestDialog();
        detail.findViewById(R.id.deleteBtn).performClick();
        dialog(R.string.delete_acne_photo).findViewById(android.R.id.button1).performClick();
        UnitsJobsTest.await(() -> !detail.isShowing());
        assertTrue(app.getDocuments("userData").isEmpty());
        assertTrue(AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).get(saved.date).isDeleted);
    }
}
