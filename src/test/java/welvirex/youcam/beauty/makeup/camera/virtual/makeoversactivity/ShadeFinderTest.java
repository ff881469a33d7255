package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ShadeFinderUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.EditPanelsTest;

/** The shade finder camera and the shade group finder of the test settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadeFinderTest extends WithAppServer {
    /** The shade finder's match (camera mode, white-listed SKU) stays in the process: later tests start without it. */
    @After
    public void forgetTheMatch() {
        ShadeFinderUtils.resetAll();
        SkuUnit2.clearSkuWhiteList();
    }

    /** The camera measures the face's skin and opens the kiosk camera in shade finder mode on the foundation of the nearest shade. */
    @Test
    public void shadeFinderCameraMatchesTheFaceToAFoundation() throws Exception {
        EditPanelsTest.downloadSku(server, "sand", "sand", "skin_tone", "SKIN_TONER", "sand-item", "sand-colour", "E0AC8C"); // the face's skin colour (AiAdvisorTest.photo)
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No line of the app opens the shade finder camera: the intent its code reads (README).
        Activity camera = AiAdvisorTest.cameraScreen(new Intent(app, ShadeFinderCameraActivity.class));
        AiAdvisorTest.showFace(camera, camera::isFinishing);
        Intent kiosk = AiAdvisorTest.started(camera, CameraActivity.class);
        assertEquals("sand", kiosk.getStringExtra("SkuGuid"));
        assertTrue(ConsultationModeUnit.isShadeFinderMode());
    }

    /** The kiosk camera is given the skin colour measured (its shade finder panel shows it and matches the brand's shades to it). */
    @Test
    public void shadeFinderCameraHandsTheMeasuredSkinToTheKiosk() throws Exception {
        EditPanelsTest.downloadSku(server, "sand", "sand", "skin_tone", "SKIN_TONER", "sand-item", "sand-colour", "E0AC8C");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity camera = AiAdvisorTest.cameraScreen(new Intent(app, ShadeFinderCameraActivity.class));
        AiAdvisorTest.showFace(camera, camera::isFinishing);
        int skin = AiAdvisorTest.started(camera, CameraActivity.class).getIntExtra("SHADE_FINDER_PANTONE_COLOR", -1);
        double[] measured = new double[3], face = new double[3];
        ColorUtils.colorToLAB(skin, measured);
        ColorUtils.colorToLAB(0xFFE0AC8C, face); // the face's skin colour (AiAdvisorTest.photo)
        assertTrue(ColorUtils.distanceEuclidean(measured, face) <= 3);
    }

    @Test
    public void shadeGroupFinderFindsTheShadesNearAColour() throws Exception {
        EditPanelsTest.downloadSku(server, "violet", "violet", "lipstick", "LIP_STICK", "violet-item", "violet-colour", "5A1E8C"); // a violet lipstick of its own brand
        Activity finder = AppStartTest.start(LauncherJobsTest.clickInfoRow(LauncherJobsTest.testSettings(), R.string.test_setting_shade_group_finder));
        assertEquals(ShadeGroupFinderActivity.class, finder.getClass());
        EditText colour = finder.findViewById(R.id.colorCodeEditText);
        colour.setText("#5Azz1E8C"); // what is not a hex digit is kept out
        assertEquals("5A1E8C", colour.getText().toString());
        ((EditText) finder.findViewById(R.id.distanceThresholdEditText)).setText("10");
        TextView result = finder.findViewById(R.id.resultTextView);
        finder.findViewById(R.id.executeButton).performClick();
        UnitsJobsTest.await(() -> result.getText().length() > 0);
        assertEquals("1", result.getText().toString()); // the violet lipstick's own colour
        assertEquals(1, ((RecyclerView) finder.findViewById(R.id.paletteRecyclerView)).getAdapter().getItemCount());

        colour.setText("20D040"); // a green, far from every lipstick
        finder.findViewById(R.id.executeButton).performClick();
        UnitsJobsTest.await(() -> result.getText().length() > 0);
        assertEquals("No data.", result.getText().toString());
    }

}
