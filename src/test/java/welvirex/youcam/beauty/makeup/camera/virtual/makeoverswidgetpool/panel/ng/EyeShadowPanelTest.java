package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import appserver.AppServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PlainPanelsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow.EyeShadowPanel;

/**
 * The eye shadow panel on the edit screen, entered as the makeup menu enters a feature room (the
 * status manager's modes, then replacePanel; see EditPanelsTest): a palette of the eye shadow SKU
 * that the app downloaded at start is picked and reaches the edit session.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (the app's database helper keeps the context of the first test that opens it).
@Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow")
public class EyeShadowPanelTest {

    private AppServer server;
    private ActivityController<EditViewActivity> screen;

    @After
    public void stopServer() throws InterruptedException {
        settle();
        screen.pause().stop().destroy();
        YMKNetworkAPI.setInitResponse(null);
        AppStartTest.stopServing(server);
    }

    /** Lets the panel's background loads and the style applies end and their results reach the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lays the screen out and taps the list's item. */
    private static void tap(EyeShadowPanel panel, int listId, int position) throws InterruptedException {
        View root = panel.getView().getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        RecyclerView list = panel.getView().findViewById(listId);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    @Test
    public void pickedPaletteReachesTheEditSession() throws Exception {
        server = AppStartTest.serveApp();
        JsonObject sku = new JsonObject();
        sku.addProperty("skuGUID", "E1");
        sku.addProperty("type", "eye_shadow");
        sku.addProperty("vendor", "Brand");
        sku.addProperty("lastModified", 5);
        sku.addProperty("endDate", 4102444800000L);
        sku.add("items", JsonParser.parseString("[{\"itemGUID\":\"EP1\",\"name\":\"Dusk\"}]"));
        PlainPanelsTest.serveZip(server, sku, "contentZipUrl", "contentZipMd5", "makeup_template.xml", "<template><pattern guid=\"EP1\" feature=\"EYE_SHADOW\" sku_guid=\"E1\">"
                + "<palettes><palette_guid>EC1</palette_guid></palettes></pattern>"
                + "<palette guid=\"EC1\" feature=\"EYE_SHADOW\" sku_guid=\"E1\" color=\"806040,C0A080\"/></template>");
        PlainPanelsTest.serveZip(server, sku, "imageZipUrl", "imageZipMd5", "thumb.png", "png");
        PlainPanelsTest.serveZip(server, sku, "dfpUrl", "dfpZipMd5", "dfp.txt", "none");
        server.put("skus", sku);
        Application app = RuntimeEnvironment.getApplication();
        AppStartTest.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).onWindowFocusChanged(true);
        UnitsJobsTest.await(() -> !SkuManager2.getInstance().getItemName("E1", "EP1", true).isEmpty());

        screen = Robolectric.buildActivity(EditViewActivity.class, new Intent(app, EditViewActivity.class)).setup();
        StatusManager status = StatusManager.getInstance();
        status.setImageId(11L, null);
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        ViewEngine.getInstance().putBuffer(11L, new ViewBuffer(photo));
        status.saveImageState(ImageStateInfo.builder().setImageId(11L).setImageWidth(64).setImageHeight(64)
                .setDataEditHolder(new DataEditHolder()).setTag("").build(), new ViewBuffer(photo));
        status.setBeautyMode(BeautyMode.EYE_SHADOW);
        status.setItemSubType(ItemSubType.NONE);
        status.setMakeupMode(BeautyMode.EYE_SHADOW.getMakeupMode(), true);
        EyeShadowPanel panel = new EyeShadowPanel();
        screen.get().replacePanel(panel).commitAllowingStateLoss();
        ShadowLooper.idleMainLooper();
        settle();

        tap(panel, R.id.paletteRecyclerView, 1); // item 0 is "no eye shadow"
        panel.getView().findViewById(R.id.room_tab_pattern).performClick();
        tap(panel, R.id.patternRecyclerView, 0);

        DataEditCenter.EyeShadowData eyeShadow = StatusManager.getInstance().getDataEditCenter().getEyeShadow();
        assertEquals("EC1", eyeShadow.getPaletteGuid());
        assertEquals("EP1", eyeShadow.getPatternGuid());
    }
}
