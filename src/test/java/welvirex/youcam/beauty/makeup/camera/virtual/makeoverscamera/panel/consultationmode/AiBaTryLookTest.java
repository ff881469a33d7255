package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import appserver.AppServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RecommendationsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AiBaCache;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.AiBaTryLookCameraActivity;

/** The AI beauty advisor's try-look camera: its list of the advisor's looks, each downloaded and put on the live camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AiBaTryLookTest extends WithAppServer {
    @After
    public void forgetTheAnswer() {
        AiBaCache.instance.setCurrentResponse(AiBaCache.instance.getEmptyResponse());
    }

    @Test
    public void tryLookCameraPutsOnTheAdvisorsLooks() throws Exception {
        // The photo scan's answer (AiBaPhotoScanActivity keeps it in AiBaCache): two looks, each a template zip on the server.
        AiBaCache.instance.setCurrentResponse(new Gson().fromJson("{\"base_path\":\"\",\"recommendations\":["
                + recommendation(7, "0.87", lookZip(server, "aiba-rose", "aiba-lip-rose", "D02040")) + ","
                + recommendation(9, "0.65", lookZip(server, "aiba-plum", "aiba-lip-plum", "602040")) + "]}", RecommendationsResponse.class));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        AppStartTest.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        FragmentActivity camera = Robolectric.buildActivity(AiBaTryLookCameraActivity.class,
                new Intent(app, AiBaTryLookCameraActivity.class)).setup().get();
        // The first look is picked and put on the camera.
        // The look is put on, and the advisor keeps its id (the apply's callback, on the main thread).
        UnitsJobsTest.await(() -> "aiba-rose".equals(LiveLookManager.getInstance().getLookGuid()) && "7".equals(AiBaCache.instance.getLookIdValue()));
        assertEquals("aiba-lip-rose", LiveLookManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK));

        // A tap on the second look in the list puts that one on.
        RecyclerView looks = camera.findViewById(R.id.aiBaTryLookRecyclerView);
        assertEquals(2, looks.getAdapter().getItemCount());
        UnitsJobsTest.layOut(camera);
        // Each look shows how similar it is, as a whole percentage.
        assertEquals("65%", ((TextView) looks.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.similarPercentText)).getText().toString());
        looks.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The look is put on, and the advisor keeps its id (the apply's callback, on the main thread).
        UnitsJobsTest.await(() -> "aiba-plum".equals(LiveLookManager.getInstance().getLookGuid()) && "9".equals(AiBaCache.instance.getLookIdValue()));
        assertEquals("aiba-lip-plum", LiveLookManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK));
        UnitsJobsTest.await(() -> "aiba-plum".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("the camera names the look it put on", "aiba-plum", ShadowToast.getTextOfLatestToast());
    }

    private static String recommendation(int id, String similarity, String zipUrl) {
        return "{\"id\":" + id + ",\"similarity\":\"" + similarity + "\",\"small_thumbnail\":\"\",\"zip_url\":\"" + zipUrl + "\"}";
    }

    /** A look of one lipstick colour, as the advisor's server packs it, kept on the server; gives its url. */
    public static String lookZip(AppServer server, String lookGuid, String paletteGuid, String color) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("makeup_template.xml"));
            zip.write(("<makeup><look guid=\"" + lookGuid + "\" name=\"" + lookGuid + "\"><effect feature=\"LIP_STICK\" palette=\""
                    + paletteGuid + "\"/></look><palette guid=\"" + paletteGuid + "\" feature=\"LIP_STICK\" color=\"" + color
                    + "\"/></makeup>").getBytes(UTF_8));
        }
        return server.putFile(bytes.toByteArray());
    }
}
