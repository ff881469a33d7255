package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import appserver.AppServer;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDbTransaction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.wig.WigPanel;

/**
 * The wig panel on the edit screen, entered as the makeup menu enters the wig room (the status
 * manager's modes, then replacePanel), on a photo put in place as EditPanelsTest does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a sandbox of its own
public class WigPanelTest {

    private AppServer server;
    private ActivityController<EditViewActivity> screen;

    @Before
    public void startServer() throws Exception {
        server = AppStartTest.serveApp();
    }

    @After
    public void stopServer() throws InterruptedException {
        screen.pause().stop().destroy();
        YMKNetworkAPI.setInitResponse(null);
        AppStartTest.stopServing(server);
    }

    /** A wig style with one colour, imported as a downloaded template is. */
    private static void importWig() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "template-wig-1");
        folder.mkdirs();
        Files.write(new File(folder, "makeup_template.xml").toPath(), ("<template><pattern guid=\"wig-1\" feature=\"WIG\" sku_guid=\"\">"
                + "<palettes><palette_guid>wig-c1</palette_guid></palettes></pattern>"
                + "<palette guid=\"wig-c1\" feature=\"WIG\" sku_guid=\"\" color=\"603020\"/></template>").getBytes(StandardCharsets.UTF_8));
        assertNull(PanelDataCenter.insertTemplateToDb(folder.getPath(), "makeup_template.xml",
                YMKPrimitiveData.SourceType.DEFAULT, YMKDbTransaction.Source.CONSTRUCT_DATA).getError());
    }

    @Test
    public void pickedWigStyleReachesTheEditsAndNoneTakesItOff() throws Exception {
        importWig();
        screen = Robolectric.buildActivity(EditViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)).setup();
        StatusManager status = StatusManager.getInstance();
        status.setImageId(11L, null);
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        ViewEngine.getInstance().putBuffer(11L, new ViewBuffer(photo));
        status.saveImageState(ImageStateInfo.builder().setImageId(11L).setImageWidth(64).setImageHeight(64)
                .setDataEditHolder(new DataEditHolder()).setTag("").build(), new ViewBuffer(photo));
        status.setBeautyMode(BeautyMode.WIG);
        status.setItemSubType(ItemSubType.NONE);
        status.setMakeupMode(BeautyMode.WIG.getMakeupMode(), true);
        WigPanel panel = new WigPanel();
        screen.get().replacePanel(panel).commitAllowingStateLoss();
        ShadowLooper.idleMainLooper();

        View root = panel.getView().getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        RecyclerView styles = panel.getView().findViewById(R.id.patternGridView);
        UnitsJobsTest.await(() -> styles.getAdapter() != null && styles.getAdapter().getItemCount() == 2);
        root.layout(0, 0, 1080, 1920);
        styles.findViewHolderForAdapterPosition(1).itemView.performClick(); // item 0 is "no wig"

        UnitsJobsTest.await(() -> StatusManager.getInstance().getDataEditCenter().getWig() != null);
        DataEditCenter.DataEditItem wig = StatusManager.getInstance().getDataEditCenter().getWig();
        assertEquals("wig-1", wig.getPatternGuid());
        assertEquals("wig-c1", wig.getPaletteGuid());

        styles.findViewHolderForAdapterPosition(0).itemView.performClick(); // "no wig" takes the wig off
        UnitsJobsTest.await(() -> StatusManager.getInstance().getDataEditCenter().getWig() == null);
    }
}

