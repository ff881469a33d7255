package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.google.gson.JsonObject;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import appserver.AppServer;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;

/**
 * The app's start asks the server stand-in for its init and SKU status, then downloads the SKU tree,
 * the SKUs' metadata and their files, and imports each SKU's template into the database.
 */
@RunWith(RobolectricTestRunner.class)
public class SkuDownloadJobTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppStartTest.serveApp();
    }

    @After
    public void stopServer() {
        AppStartTest.stopServing(server);
    }

    @Test
    public void appStartDownloadsSkusAndImportsTheirTemplates() throws Exception {
        JsonObject sku = new JsonObject();
        sku.addProperty("skuGUID", "S1");
        sku.addProperty("type", "lipstick");
        sku.addProperty("lastModified", 5);
        sku.addProperty("endDate", 4102444800000L);
        sku.add("items", com.google.gson.JsonParser.parseString("[{\"itemGUID\":\"P1\",\"name\":\"Ruby\"}]"));
        serveZip(sku, "contentZipUrl", "contentZipMd5", "makeup_template.xml", "<template><look guid=\"L1\" name=\"Red\"><effect feature=\"LIP_STICK\""
                + " pattern=\"P1\" palette=\"C1\" intensity=\"80\"/></look><pattern guid=\"P1\" feature=\"LIP_STICK\" sku_guid=\"S1\">"
                + "<palettes><palette_guid>C1</palette_guid></palettes></pattern>"
                + "<palette guid=\"C1\" feature=\"LIP_STICK\" sku_guid=\"S1\" color=\"ff0000\"/></template>");
        serveZip(sku, "imageZipUrl", "imageZipMd5", "thumb.png", "png");
        serveZip(sku, "dfpUrl", "dfpZipMd5", "dfp.txt", "none");
        server.put("skus", sku);
        Context context = RuntimeEnvironment.getApplication();

        AppStartTest.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).onWindowFocusChanged(true);
        UnitsJobsTest.await(() -> !SkuManager2.getInstance().getItemName("S1", "P1", true).isEmpty());

        assertEquals(server.url(), YMKInitDomainHandler.getInitResponse().getDomain());
        assertEquals("Ruby", SkuManager2.getInstance().getItemName("S1", "P1"));
        assertNotNull(SkuDao.SkuMetadataQueries.getValidSkuMetadata(YmkDatabaseHelper.getReadableDatabase2(), "S1",
                System.currentTimeMillis(), "en_US"));
        assertEquals(Collections.singletonList("P1"), PanelDataCenter.getPatternIds(BeautyMode.LIP_STICK, YMKPrimitiveData.SourceType.SKU));
        assertEquals("S1", PanelDataCenter.getPattern("P1").getSkuGuid());
        assertEquals("C1", PanelDataCenter.getEffectsOfLook(PanelDataCenter.getLook("L1")).get(0).getPaletteGuid());
    }

    /** Keeps a zip of one file on the server and names its url and MD5 in the SKU. */
    private void serveZip(JsonObject sku, String urlKey, String md5Key, String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        sku.addProperty(urlKey, server.putFile(bytes.toByteArray()));
        sku.addProperty(md5Key, String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes.toByteArray()))));
    }
}
