package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest.layOut;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.GpuBenchmarkActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.HairCategoryPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PlainPanelsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.share.SharePhotoDialog;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The live makeup camera from the app's start: open it, pick the makeup tab, shoot, save the photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo is drawn and saved for real
public class LiveCameraJobTest extends WithAppServer {

    @Before
    public void haveACamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /** Starts the camera screen as on the device's first camera run: the device is rated first, then the camera comes back to the front. */
    public static CameraActivity startRated(Intent camIntent) {
        ActivityController<CameraActivity> cameraScreen = Robolectric.buildActivity(CameraActivity.class, camIntent).setup();
        CameraActivity camera = cameraScreen.get();
        Intent benchmark = shadowOf(camera).getNextStartedActivityForResult().intent;
        Activity rating = Robolectric.buildActivity(GpuBenchmarkActivity.class, benchmark).setup().get();
        cameraScreen.pause();
        shadowOf(camera).receiveResult(benchmark, shadowOf(rating).getResultCode(), null);
        cameraScreen.resume();
        layOut(camera);
        return camera;
    }

    /**
     * The window gives the camera's preview its surface (the GL renderer is a stand-in), so the camera
     * opens, and the device's camera hands the engine a preview frame; gives the camera's controller.
     */
    public static CameraCtrl showFrame(CameraActivity camera) {
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) camera.findViewById(R.id.cameraGLSurfaceView)).getFakeSurfaceHolder();
        CameraCtrl ctrl = null;
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            ctrl = callback instanceof CameraCtrl ? (CameraCtrl) callback : ctrl;
        }
        ctrl.surfaceCreated(surface);
        LiveMakeupCtrl.Frame frame = new LiveMakeupCtrl.Frame();
        frame.width = 64;
        frame.height = 48;
        frame.data = new byte[64 * 48 * 3 / 2];
        ctrl.getCameraController().getMakeupCtrl().processFrame(frame);
        return ctrl;
    }

    @Test
    public void makeupCamFromLauncherTakesAndSavesAPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity launcher = AppStartTest.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(LauncherActivity.class, launcher.getClass());
        layOut(launcher); // the home tiles are list headers: they join the window once laid out
        launcher.findViewById(R.id.launcherMakeupCamBtn).performClick();
        // The app asks for the camera (and optional storage, location): the user grants the camera.
        Intent asked = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.CAMERA, asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        launcher.getFragmentManager().findFragmentByTag("PermissionRequest").onRequestPermissionsResult(
                1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        Intent camIntent = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the makeup cam starts", camIntent);
        assertEquals(CameraActivity.class.getName(), camIntent.getComponent().getClassName());

        CameraActivity camera = startRated(camIntent);
        CameraCtrl ctrl = showFrame(camera);
        assertTrue("the camera opens", ctrl.isCameraReady());
        // The makeup tab lists the makeup categories to pick from (the category panels: livepanels' tests).
        click(camera, R.id.categoryRecyclerView, camera.getString(R.string.bottomToolBarTab_MAKEUP).toUpperCase());
        assertNotNull(withText(camera.findViewById(R.id.cameraPanelContainer), camera.getString(R.string.beautifier_lip_stick)));
        camera.findViewById(R.id.cameraShotButton).performClick();
        ShadowLooper.idleMainLooper();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue("the photo is shown to share", share instanceof SharePhotoDialog);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the screen's click guard lets one click a moment through
        share.findViewById(R.id.saveButton).performClick();
        for (int wait = 0; wait < 100 && Globals.getInstance().getLastExport() == null; wait++) {
            Thread.sleep(50); // the export runs in the background
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull("the photo is saved", Globals.getInstance().getLastExport());
        assertTrue(new File(Globals.getInstance().getLastExport()).length() > 0);
    }

    /** The makeup cam's HAIR tab opens the hair cam's panel; tapping a downloaded hair colour SKU dyes the hair. */
    @Test
    public void hairCamAppliesThePickedHairColour() throws Exception {
        PlainPanelsTest.serveSku(server, "hair_dye", "HAIR_DYE");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Activity launcher = AppStartTest.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        launcher.onWindowFocusChanged(true);
        UnitsJobsTest.await(() -> !SkuManager2.getInstance().getItemName("hair_dye", "hair_dye-item", true).isEmpty());
        layOut(launcher);
        launcher.findViewById(R.id.launcherMakeupCamBtn).performClick();
        ShadowLooper.idleMainLooper();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        layOut(camera);
        click(camera, android.R.id.content, camera.getString(R.string.bottomToolBarTab_HAIR).toUpperCase());
        android.support.v4.app.Fragment panel = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(String.valueOf(panel), panel instanceof HairCategoryPanel);
        assertTrue(panel.getView().isShown());

        RecyclerView palettes = panel.getView().findViewById(R.id.livePanelMainMenuRecyclerView);
        UnitsJobsTest.await(() -> palettes.getAdapter().getItemCount() == 2); // the none item, then the SKU's colour
        layOut(camera);
        palettes.findViewHolderForAdapterPosition(1).itemView.performClick();
        LiveLookManager engine = LiveLookManager.getInstance();
        UnitsJobsTest.await(() -> !engine.getColors(BeautyMode.HAIR_DYE).isEmpty());
        assertEquals(0xFFD02040, engine.getColor(BeautyMode.HAIR_DYE).getColor());
    }

    /** Clicks the view (or the list row) under this parent that shows this text. */
    public static void click(Activity activity, int parent, String text) {
        View view = withText(activity.findViewById(parent), text);
        assertNotNull(text + " is shown", view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
        layOut(activity);
    }

    /** The item view of a list that shows this text, or null. */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
