package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PlainPanelsTest;

/** The shade group finder of the test settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadeFinderTest extends WithAppServer {

    @Test
    public void shadeGroupFinderFindsTheShadesNearAColour() throws Exception {
        // A violet lipstick of its own brand, downloaded at the app's start.
        JsonObject lipstick = JsonParser.parseString("{\"skuGUID\":\"violet\",\"type\":\"lipstick\",\"vendor\":\"Violet\",\"lastModified\":5,"
                + "\"endDate\":4102444800000,\"items\":[{\"itemGUID\":\"violet-item\",\"name\":\"Violet\"}]}").getAsJsonObject();
        PlainPanelsTest.serveZip(server, lipstick, "contentZipUrl", "contentZipMd5", "makeup_template.xml",
                "<template><pattern guid=\"violet-item\" feature=\"LIP_STICK\" sku_guid=\"violet\"><palettes><palette_guid>violet-colour</palette_guid>"
                + "</palettes></pattern><palette guid=\"violet-colour\" feature=\"LIP_STICK\" sku_guid=\"violet\" color=\"5A1E8C\"/></template>");
        PlainPanelsTest.serveZip(server, lipstick, "imageZipUrl", "imageZipMd5", "thumb.png", "png");
        PlainPanelsTest.serveZip(server, lipstick, "dfpUrl", "dfpZipMd5", "dfp.txt", "none");
        server.put("skus", lipstick);
        Application app = RuntimeEnvironment.getApplication();
        AppStartTest.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).onWindowFocusChanged(true);
        UnitsJobsTest.await(() -> !SkuManager2.getInstance().getItemName("violet", "violet-item", true).isEmpty());
        // The intent the test settings' shade group finder row sends (TestSettingActivity.openShadeGroupFinder).
        Activity finder = Robolectric.buildActivity(ShadeGroupFinderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShadeGroupFinderActivity.class)).setup().get();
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
