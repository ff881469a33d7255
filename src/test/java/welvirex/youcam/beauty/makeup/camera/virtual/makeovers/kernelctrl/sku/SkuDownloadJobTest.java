/*
 * Follows one lipstick SKU from the inherited server into the app's stores. The test fills the
 * server with an SKU record and its three zips and launches the app. It then waits for the
 * background downloads to make the item name known, and checks the init answer, the item name, the
 * stored metadata, and the template's pattern, palette and look.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.google.gson.JsonObject;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PlainPanelsTest;

/**
 * The app's start asks the server stand-in for its init and SKU status, then downloads the SKU tree,
 * the SKUs' metadata and their files, and imports each SKU's template into the database.
 */
@RunWith(RobolectricTestRunner.class)
public class SkuDownloadJobTest extends WithAppServer {
    @Test
    public void appStartDownloadsSkusAndImportsTheirTemplates() throws Exception {
        JsonObject sku = new JsonObject();
        sku.addProperty("skuGUID", "S1");
        sku.addProperty("type", "lipstick");
        sku.addProperty("lastModified", 5);
        // The metadata query at the end passes the current time, so this end date must lie after
        // it for the SKU to count as valid.
        sku.addProperty("endDate", 4102444800000L);
        // The item's name is what getItemName("S1", "P1") returns once the SKU is downloaded.
        sku.add("items", com.google.gson.JsonParser.parseString("[{\"itemGUID\":\"P1\",\"name\":\"Ruby\"}]"));
        // The template ties its pattern and palette to this SKU through sku_guid S1, and look L1's
        // one effect points at both; the last three assertions read these back.
        PlainPanelsTest.serveZip(server, sku, "contentZipUrl", "contentZipMd5", "makeup_template.xml", "<template><look guid=\"L1\" name=\"Red\"><effect feature=\"LIP_STICK\""
                + " pattern=\"P1\" palette=\"C1\" intensity=\"80\"/></look><pattern guid=\"P1\" feature=\"LIP_STICK\" sku_guid=\"S1\">"
                + "<palettes><palette_guid>C1</palette_guid></palettes></pattern>"
                + "<palette guid=\"C1\" feature=\"LIP_STICK\" sku_guid=\"S1\" color=\"ff0000\"/></template>");
        // The thumbnail and dfp zips go through the same helper with their own URL and checksum
        // property names, so all three downloads are served before the start.
        PlainPanelsTest.serveZip(server, sku, "imageZipUrl", "imageZipMd5", "thumb.png", "png");
        PlainPanelsTest.serveZip(server, sku, "dfpUrl", "dfpZipMd5", "dfp.txt", "none");
        server.put("skus", sku);
        Context context = RuntimeEnvironment.getApplication();

        AppStartTest.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).onWindowFocusChanged(true);
        // The downloads run off the test thread, so the assertions below would race them without
        // this wait, which polls until the name is non-empty.
        UnitsJobsTest.await(() -> !SkuManager2.getInstance().getItemName("S1", "P1", true).isEmpty());

        assertEquals(server.url(), YMKInitDomainHandler.getInitResponse().getDomain());
        assertEquals("Ruby", SkuManager2.getInstance().getItemName("S1", "P1"));
        // A non-null row means metadata was stored for S1 in the en_US locale and is valid at the
        // current time.
        assertNotNull(SkuDao.SkuMetadataQueries.getValidSkuMetadata(YmkDatabaseHelper.getReadableDatabase2(), "S1",
                System.currentTimeMillis(), "en_US"));
        assertEquals(Collections.singletonList("P1"), PanelDataCenter.getPatternIds(BeautyMode.LIP_STICK, YMKPrimitiveData.SourceType.SKU));
        assertEquals("S1", PanelDataCenter.getPattern("P1").getSkuGuid());
        assertEquals("C1", PanelDataCenter.getEffectsOfLook(PanelDataCenter.getLook("L1")).get(0).getPaletteGuid());
    }
}
