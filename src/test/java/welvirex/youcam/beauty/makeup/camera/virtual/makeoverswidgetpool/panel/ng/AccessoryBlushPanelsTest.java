package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import android.app.Application;

import appserver.AppServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDbTransaction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.accessory.EarringsPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.blush.BlushPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PlainPanelsTest;

/**
 * The blush and accessory panels on the edit screen, entered as EditPanelsTest enters a feature room:
 * the photo's first state in place, the status manager's modes, then the screen's replacePanel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng")
public class AccessoryBlushPanelsTest {

    private static long photoId = 70L;
    private AppServer server;
    private ActivityController<EditViewActivity> screen;

    @Before
    public void startServer() throws Exception {
        server = AppStartTest.serveApp();
    }

    @After
    public void stopServer() throws InterruptedException {
        settle();
        screen.pause().stop().destroy();
        YMKNetworkAPI.setInitResponse(null);
        AppStartTest.stopServing(server);
    }

    private <T extends Fragment> T open(BeautyMode mode, Class<T> panelClass) throws Exception {
        screen = Robolectric.buildActivity(EditViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)).setup();
        StatusManager status = StatusManager.getInstance();
        final long photo = ++photoId;
        status.setImageId(photo, null);
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        ViewEngine.getInstance().putBuffer(photo, new ViewBuffer(bitmap));
        status.saveImageState(ImageStateInfo.builder().setImageId(photo).setImageWidth(64).setImageHeight(64)
                .setDataEditHolder(new DataEditHolder()).setTag("").build(), new ViewBuffer(bitmap));
        status.setBeautyMode(mode);
        status.setItemSubType(ItemSubType.NONE);
        status.setMakeupMode(mode.getMakeupMode(), true);
        T panel = panelClass.newInstance();
        screen.get().replacePanel(panel).commitAllowingStateLoss();
        ShadowLooper.idleMainLooper();
        return panel;
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Imports a template as a downloaded one is imported. */
    private static void importTemplate(String name, String xml) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "template-" + name);
        folder.mkdirs();
        Files.write(new File(folder, "makeup_template.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        assertNull(PanelDataCenter.insertTemplateToDb(folder.getPath(), "makeup_template.xml",
                YMKPrimitiveData.SourceType.DEFAULT, YMKDbTransaction.Source.CONSTRUCT_DATA).getError());
    }

    /** Lays the screen out and taps the list's item. */
    private static void tapItem(Fragment panel, int listId, int position) throws InterruptedException {
        View root = panel.getView().getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        RecyclerView list = panel.getView().findViewById(listId);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /** Tapping a blush colour (after the "none" cell) puts its palette, colour and pattern in the edit session. */
    @Test
    public void blushPanelAppliesAColour() throws Exception {
        JsonObject sku = new JsonObject();
        sku.addProperty("skuGUID", "B1");
        sku.addProperty("type", "blush");
        sku.addProperty("vendor", "Brand");
        sku.addProperty("lastModified", 5);
        sku.addProperty("endDate", 4102444800000L);
        sku.add("items", JsonParser.parseString("[{\"itemGUID\":\"BP1\",\"name\":\"Rose\"}]"));
        PlainPanelsTest.serveZip(server, sku, "contentZipUrl", "contentZipMd5", "makeup_template.xml", "<template><pattern guid=\"BP1\" feature=\"BLUSH\" sku_guid=\"B1\">"
                + "<palettes><palette_guid>BC1</palette_guid></palettes></pattern>"
                + "<palette guid=\"BC1\" feature=\"BLUSH\" sku_guid=\"B1\" color=\"F06080\"/></template>");
        PlainPanelsTest.serveZip(server, sku, "imageZipUrl", "imageZipMd5", "thumb.png", "png");
        PlainPanelsTest.serveZip(server, sku, "dfpUrl", "dfpZipMd5", "dfp.txt", "none");
        server.put("skus", sku);
        Application app = RuntimeEnvironment.getApplication();
        AppStartTest.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).onWindowFocusChanged(true);
        UnitsJobsTest.await(() -> !SkuManager2.getInstance().getItemName("B1", "BP1", true).isEmpty());

        BlushPanel panel = open(BeautyMode.BLUSH, BlushPanel.class);
        settle();
        tapItem(panel, R.id.colorGridView, 1);
        UnitsJobsTest.await(() -> "BC1".equals(StatusManager.getInstance().getDataEditCenter().getBlush().getPaletteGuid()));
        DataEditCenter.DataEditItem blush = StatusManager.getInstance().getDataEditCenter().getBlush();
        assertEquals("BC1", blush.getPaletteGuid());
        assertEquals("BP1", blush.getPatternGuid());
        assertEquals(0xFFF06080, blush.getPrimaryColor().getColor());
    }

    /** Tapping an earrings pattern (after the "none" cell) puts the earrings of that pattern in the edit session. */
    @Test
    public void earringsPanelPutsOnAPattern() throws Exception {
        importTemplate("earrings", "<template><pattern guid=\"E1\" feature=\"EARRINGS\"><pattern_mask>"
                + "<mask src=\"m1.png\"/></pattern_mask></pattern></template>");
        EarringsPanel panel = open(BeautyMode.EARRINGS, EarringsPanel.class);
        settle();
        tapItem(panel, R.id.patternRecyclerView, 1);
        UnitsJobsTest.await(() -> panel.getEditCenter().getEarrings() != null
                && "E1".equals(panel.getEditCenter().getEarrings().getPatternGuid()));
    }
}
