/*
 * Sets up an 8×8 grey photo in ViewEngine under image id 42 and saves that opened state as the
 * first step of a new session. It then runs an edit through BeautifierManager, waits for the
 * listener to report the finished task, and saves the result with beauty mode LIP_STICK as a
 * second step. Undo and redo are called directly on the SessionController. After each move, the
 * load helper runs an ImageStateLoadTask and returns its event so the test can check the direction
 * and the step's beauty mode.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pf.ymk.model.BeautyMode;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Callback;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateLoadTask;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;

/**
 * An edit of the open photo runs through BeautifierManager, its result is saved as a step of the
 * image's session in StatusManager, and undo and redo move between the photo as opened and the edit
 * (ImageStateLoadTask brings the step's picture back to the view engine). Nothing in the first
 * commit clicks undo yet (the edit screen's top toolbar that would is missing), so the test calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautifierSessionTest {

    @Test
    public void appliedEditIsASessionStepThatUndoAndRedoMoveTo() throws Exception {
        final long imageId = 42;
        StatusManager status = StatusManager.getInstance();
        BeautifierManager beautifier = BeautifierManager.getInstance();
        // A fresh UUID starts a new session for image 42, so the session contains no steps from
        // before this test.
        status.setImageId(imageId, UUID.randomUUID());
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        ViewEngine.getInstance().putBuffer(imageId, new ViewBuffer(photo));
        // The mode is captured before LIP_STICK is set, because undo is expected to restore
        // exactly this value.
        BeautyMode opened = status.getBeautyMode();
        // The opened photo is saved as the first step with an empty DataEditCenter, at scale 1.0.
        // This step is the one undo has to return to.
        status.saveImageState(ImageStateInfo.builder().setImageId(imageId).setDataEditHolder(new DataEditHolder(new DataEditCenter())).build(), ViewEngine.getInstance().getBuffer(imageId, 1.0, null));

        DataEditHolder edit = new DataEditHolder(new DataEditCenter());
        BeautifierTaskInfo result = BeautifierTaskInfo.builder().outputBuffer().apply().withHistory().build();
        AtomicReference<BeautifierTaskInfo> done = new AtomicReference<>();
        // The listener stores whatever task info the beautifier reports as done.
        beautifier.addListener(done::set);
        beautifier.applyWithProgress(edit, result);
        // The wait checks reference equality, so the test continues only once this exact task has
        // been reported.
        UnitsJobsTest.await(() -> done.get() == result);
        assertTrue(result.isApplied());
        // A result width of 8 matches the 8×8 source bitmap.
        assertEquals(8, result.getResultBuffer().getWidth());
        // The mode is set before the second save so that the new step records LIP_STICK.
        status.setBeautyMode(BeautyMode.LIP_STICK);
        // get() blocks until the asynchronous save finishes, so the session holds both steps
        // before undo is tried.
        status.saveImageStateAsync(ImageStateInfo.builder().setImageId(imageId).setDataEditHolder(edit).build(), result.getResultBuffer()).get();

        SessionController session = status.getCurrentImageState();
        assertTrue(session.canUndo());
        assertTrue(session.undo());
        assertEquals(ImageStateChangedEvent.ActionDirection.UNDO, load(session).getDirection());
        assertEquals(opened, session.getStateInfo().beautyMode);
        // With only two steps saved, one undo reaches the first step, and no further undo is
        // expected.
        assertFalse(session.canUndo());
        assertTrue(session.redo());
        assertEquals(ImageStateChangedEvent.ActionDirection.REDO, load(session).getDirection());
        assertEquals(BeautyMode.LIP_STICK, session.getStateInfo().beautyMode);
        // After redo, the view engine is expected to keep a cached buffer for the image.
        assertNotNull(ViewEngine.getInstance().getCachedBuffer(imageId));
    }

    /**
     * Runs an ImageStateLoadTask for the session's current step and blocks until onComplete
     * delivers the ImageStateChangedEvent.
     */
    private static ImageStateChangedEvent load(SessionController session) throws InterruptedException {
        AtomicReference<ImageStateChangedEvent> loaded = new AtomicReference<>();
        new ImageStateLoadTask(session, new Callback<ImageStateChangedEvent, Void, Void>() {
            @Override
            public void onComplete(ImageStateChangedEvent event) {
                loaded.set(event);
            }

            @Override
            public void onError(Void error) {
            }

            @Override
            public void onCancel(Void cancel) {
            }
        }).execute();
        UnitsJobsTest.await(() -> loaded.get() != null);
        return loaded.get();
    }
}
