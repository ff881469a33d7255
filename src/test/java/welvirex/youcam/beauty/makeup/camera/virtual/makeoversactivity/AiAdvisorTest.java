package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import com.pf.makeupcam.camera.LiveLookManager;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AiBaCache;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.AiBaTryLookTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.PromotionPageHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.PanZoomViewer;

/** The AI beauty advisor: a face photo is scanned, the server's similar looks listed and one tried on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AiAdvisorTest extends WithAppServer {
    @After
    public void forgetTheAnswer() {
        AiBaCache.instance.setCurrentResponse(AiBaCache.instance.getEmptyResponse());
    }

    /**
     * The brand's sample photos (a face, then a wall): images of its promotion page, which the
     * kiosk downloads when the brand is set up from the secret page.
     */
    private File samples() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>promotion</html>".getBytes(StandardCharsets.UTF_8));
            for (String name : new String[]{"look1.jpg", "look1s.jpg", "look2.jpg", "look2s.jpg"}) {
                zip.putNextEntry(new ZipEntry("assets/images/aiba/" + name));
                photo(640, 800, name.startsWith("look1")).compress(Bitmap.CompressFormat.JPEG, 95, zip);
            }
        }
        String page = "ymk://promotion/brand-ai";
        server.putSetting("ids", JsonParser.parseString("{\"pages\":[{\"id\":\"" + page + "\",\"downloadUrl\":\""
                + server.putFile(bytes.toByteArray()) + "\"}]}").getAsJsonObject());
        QuickLaunchPreferenceHelper.QuickLaunchFlags.setExpiryTime(System.currentTimeMillis() + 60_000L); // the kiosk's trial runs
        ConsultationJobsTest.kioskFromTheSecretPage(server, JsonParser.parseString("{\"brandId\":\"brand-ai\",\"brandUrl\":\"" + page + "\"}").getAsJsonObject());
        return new File(PromotionPageHelper.getPromotionPageFile(page).getParentFile(), "assets/images/aiba");
    }

    /** A photo: a skin-toned oval with two dark eyes on a dark grey wall, or the wall alone. */
    static Bitmap photo(int width, int height, boolean face) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 40, 40));
        if (face) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(224, 172, 140));
            canvas.drawOval(width * 0.2f, height * 0.2f, width * 0.8f, height * 0.8f, paint);
            paint.setColor(Color.rgb(30, 20, 20));
            canvas.drawCircle(width * 0.4f, height * 0.42f, width * 0.03f, paint);
            canvas.drawCircle(width * 0.6f, height * 0.42f, width * 0.03f, paint);
        }
        return bitmap;
    }

    /** The camera screen of the intent, the device rated first on a first camera run, as the screen asks. */
    public static Activity cameraScreen(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(activityClass(intent), intent).setup();
        ShadowActivity.IntentForResult rate = shadowOf(screen.get()).peekNextStartedActivityForResult();
        if (rate != null && rate.intent.getComponent().getClassName().equals(GpuBenchmarkActivity.class.getName())) {
            shadowOf(screen.get()).getNextStartedActivityForResult();
            Activity rating = Robolectric.buildActivity(GpuBenchmarkActivity.class, rate.intent).setup().get();
            screen.pause();
            ShadowLooper.idleMainLooper(); // the pause's posted work runs before the result comes back, as on a device
            shadowOf(screen.get()).receiveResult(rate.intent, shadowOf(rating).getResultCode(), null);
            screen.resume();
        }
        UnitsJobsTest.layOut(screen.get()); // the window lays the preview out and gives it its surface
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) screen.get().findViewById(R.id.cameraGLSurfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getCallbacks())) {
            if (!(callback instanceof SurfaceView)) { // the GL view's renderer is a stand-in
                callback.surfaceCreated(surface);
            }
        }
        return screen.get();
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The front camera, once the screen's camera control opened it, shows the face (as NV21 preview frames) until the condition holds. */
    public static void showFace(Activity screen, BooleanSupplier condition) throws InterruptedException {
        Object ctrl = null;
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) screen.findViewById(R.id.cameraGLSurfaceView)).getFakeSurfaceHolder().getCallbacks()) {
            ctrl = callback instanceof SurfaceView ? ctrl : callback;
        }
        Object control = ctrl;
        UnitsJobsTest.await(() -> ReflectionHelpers.getField(control, "camera") != null
                && shadowOf((Camera) ReflectionHelpers.getField(control, "camera")).isPreviewing());
        Camera camera = ReflectionHelpers.getField(control, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        int[] pixels = new int[size.width * size.height];
        photo(size.width, size.height, true).getPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < pixels.length; i++) {
            int r = Color.red(pixels[i]);
            int g = Color.green(pixels[i]);
            int b = Color.blue(pixels[i]);
            nv21[i] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
            if (i / size.width % 2 == 0 && i % size.width % 2 == 0) {
                int uv = pixels.length + i / size.width / 2 * size.width + i % size.width;
                nv21[uv] = (byte) Math.round(128 + 0.5 * r - 0.419 * g - 0.081 * b);
                nv21[uv + 1] = (byte) Math.round(128 - 0.169 * r - 0.331 * g + 0.5 * b);
            }
        }
        UnitsJobsTest.await(() -> {
            shadowOf(camera).invokePreviewCallback(nv21.clone());
            return condition.getAsBoolean();
        });
    }

    /** The next screen of the class that the screen starts (past the permission screen it asked for). */
    public static Intent started(Activity from, Class<? extends Activity> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        UnitsJobsTest.await(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The app started with two looks of one lipstick colour kept on the server as makeup items with their zips. */
    private Application startServingLooks() throws IOException {
        for (String[] look : new String[][]{{"7", "aiba-rose", "D02040"}, {"9", "aiba-plum", "602040"}}) {
            server.put("makeupItems", JsonParser.parseString("{\"id\":" + look[0] + ",\"guid\":\"" + look[1] + "\",\"categoryId\":5,\"lastModified\":1,\"downloadUrl\":\""
                    + AiBaTryLookTest.lookZip(server, look[1], look[1] + "-lip", look[2]) + "\"}").getAsJsonObject());
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        AppStartTest.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return app;
    }

    /** The sample photo at the position picked: the scan screen it opens. */
    private static Activity scanOf(Activity picker, int position, String photo) throws Exception {
        RecyclerView photos = picker.findViewById(R.id.photosDisplayRecyclerView);
        UnitsJobsTest.itemView(photos, position).performClick();
        Intent scan = shadowOf(picker).getNextStartedActivity();
        assertEquals(photo, scan.getStringExtra("AI_BA_IMAGE_PATH"));
        return Robolectric.buildActivity(AiBaPhotoScanActivity.class, scan).setup().get();
    }

    /** From the sample photos: the wall gets the face prompt; the face lists the server's looks, and a picked one is put on the photo the edit screen shows. */
    @Test
    public void sampleFaceIsScannedAndAPickedLookIsTriedOnTheEditScreen() throws Exception {
        Application app = startServingLooks();
        File folder = samples();
        Activity picker = Robolectric.buildActivity(AiBaPhotoPickerActivity.class, new Intent(app, AiBaPhotoPickerActivity.class)).setup().get();

        Activity wall = scanOf(picker, 1, new File(folder, "look2.jpg").getPath());
        String faceIncorrect = app.getString(R.string.ai_ba_face_incorrect_message);
        UnitsJobsTest.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && dialog.findViewById(android.R.id.message) instanceof TextView
                && faceIncorrect.contentEquals(((TextView) dialog.findViewById(android.R.id.message)).getText())));
        assertEquals(null, shadowOf(wall).getNextStartedActivity());

        Activity scan = scanOf(picker, 0, new File(folder, "look1.jpg").getPath());
        UnitsJobsTest.await(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent toResult = shadowOf(scan).getNextStartedActivity();
        assertEquals(AiBaResultPageActivity.class.getName(), toResult.getComponent().getClassName());

        Activity result = Robolectric.buildActivity(AiBaResultPageActivity.class, toResult).setup().get();
        RecyclerView looks = result.findViewById(R.id.similarResultRecyclerView);
        UnitsJobsTest.await(() -> looks.getAdapter() != null);
        UnitsJobsTest.itemView(looks, 2).performClick(); // the title row, then the server's two looks
        assertEquals(3, looks.getAdapter().getItemCount());
        Intent toEdit = shadowOf(result).getNextStartedActivity();
        assertEquals(AiBaEditViewActivity.class.getName(), toEdit.getComponent().getClassName());
        assertEquals("9", toEdit.getStringExtra("AI_BA_TRY_LOOK_ID"));

        Activity edit = Robolectric.buildActivity(AiBaEditViewActivity.class, toEdit).setup().get();
        UnitsJobsTest.await(() -> "9".equals(AiBaCache.instance.getLookIdValue()));
        Bitmap shown = ((PanZoomViewer) edit.findViewById(R.id.panZoomViewer)).getShownBuffer().getBitmap(); // the sample photo
        assertEquals(640, shown.getWidth());
        assertEquals(800, shown.getHeight());
    }
    /** Before the brand's sample photos are downloaded, the picker opens on an empty grid. */
    @Test
    @Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity") // a sandbox of its own: the picker keeps the folder it first read
    public void samplePickerOpensEmptyBeforeTheSamplesAreDownloaded() throws Exception {
        Application app = startServingLooks();
        QuickLaunchPreferenceHelper.QuickLaunchFlags.setExpiryTime(System.currentTimeMillis() + 60_000L); // the kiosk's trial runs
        ConsultationJobsTest.kioskFromTheSecretPage(server, JsonParser.parseString("{\"brandId\":\"brand-new\",\"brandUrl\":\"ymk://promotion/brand-new\"}").getAsJsonObject());
        Activity picker = Robolectric.buildActivity(AiBaPhotoPickerActivity.class, new Intent(app, AiBaPhotoPickerActivity.class)).setup().get();
        assertEquals(0, ((RecyclerView) picker.findViewById(R.id.photosDisplayRecyclerView)).getAdapter().getItemCount());
    }

    /** From the advisor's camera: its shot of the face lists the server's looks, and a picked one is put on the try-look camera. */
    @Test
    public void cameraShotIsScannedAndAPickedLookIsTriedOnTheTryLookCamera() throws Exception {
        Application app = startServingLooks();
        Activity camera = cameraScreen(new Intent(app, AiBaCameraActivity.class));
        View shot = camera.findViewById(R.id.cameraShotButton);
        showFace(camera, () -> shot.getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the screen's click guard lets one click a moment through
        shot.performClick();
        Intent toScan = started(camera, AiBaPhotoScanActivity.class);
        assertTrue(toScan.getBooleanExtra("AI_BA_BACK_TO_CAMERA", false));

        Activity scan = Robolectric.buildActivity(AiBaPhotoScanActivity.class, toScan).setup().get();
        UnitsJobsTest.await(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Activity result = Robolectric.buildActivity(AiBaResultPageActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
        RecyclerView looks = result.findViewById(R.id.similarResultRecyclerView);
        UnitsJobsTest.await(() -> looks.getAdapter() != null);
        UnitsJobsTest.itemView(looks, 2).performClick();
        Intent toTry = shadowOf(result).getNextStartedActivity();
        assertEquals(AiBaTryLookCameraActivity.class.getName(), toTry.getComponent().getClassName());

        Robolectric.buildActivity(AiBaTryLookCameraActivity.class, toTry).setup();
        // The look is put on, and the advisor keeps its id (the apply's callback, on the main thread).
        UnitsJobsTest.await(() -> "aiba-plum".equals(LiveLookManager.getInstance().getLookGuid()) && "9".equals(AiBaCache.instance.getLookIdValue()));
    }
}
