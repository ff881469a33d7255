/*
 * A Robolectric test that opens the eyelashes panel on the edit screen and switches to its mascara
 * tab. It builds the edit screen, then fills the shared StatusManager and ViewEngine singletons
 * with a blank 64 by 64 photo under image id 71 and the eyelashes beauty mode. Only after that
 * state is set does it put an EyelashesPanel into the edit panel container. It pumps the main
 * looper between steps and checks the fragment, its beauty mode and the category flipper's current
 * page.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyelashes.EyelashesPanel;

/** The eyelashes panel (eyelashes and mascara tabs) opens on the edit screen as the makeup menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class EyelashesPanelTest extends WithAppServer {
    @Test
    public void eyelashesPanelOpensOnThePhoto() throws Exception {
        ActivityController<EditViewActivity> screen = Robolectric.buildActivity(EditViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)).setup();
        EditViewActivity activity = screen.get();
        StatusManager status = StatusManager.getInstance();
        status.setImageId(71L, null);
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // The same id 71 keys the view buffer, the current image id and the saved image state, so
        // each lookup by the current image finds this bitmap.
        ViewEngine.getInstance().putBuffer(71L, new ViewBuffer(photo));
        status.saveImageState(ImageStateInfo.builder().setImageId(71L).setImageWidth(64).setImageHeight(64)
                .setDataEditHolder(new DataEditHolder()).setTag("").build(), new ViewBuffer(photo));
        // Beauty mode, sub type and makeup mode are set together before the panel is added; the
        // panel's getBeautyMode is later checked against this same mode.
        status.setBeautyMode(BeautyMode.EYE_LASHES);
        status.setItemSubType(ItemSubType.NONE);
        status.setMakeupMode(BeautyMode.EYE_LASHES.getMakeupMode(), true);
        EyelashesPanel panel = new EyelashesPanel();
        // commitAllowingStateLoss commits without the saved state check; the fragment only comes
        // up once the main looper is idled below.
        activity.replacePanel(panel).commitAllowingStateLoss();
        // Twenty rounds of a 25 ms sleep and a main looper idle give about half a second for work
        // posted from other threads to reach the main thread.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(panel.isResumed());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.editViewPanel) == panel);
        assertEquals(BeautyMode.EYE_LASHES, panel.getBeautyMode());

        // The mascara tab shows the mascara list.
        panel.getView().findViewById(R.id.room_tab_mascara).performClick();
        // The same half-second pump, so the tab click's page switch has run before the flipper is
        // read.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        android.widget.ViewFlipper flipper = panel.getView().findViewById(R.id.categoryFlipper);
        // The flipper must be showing the mascara container, the page the mascara tab selects.
        assertEquals(R.id.mascaraContainer, flipper.getCurrentView().getId());
        // The screen is taken through pause, stop and destroy so its activity ends with the test.
        screen.pause().stop().destroy();
    }
}
