/*
 * Opens a face-switcher dialog for the activity's pan-zoom viewer. It returns null when the viewer
 * or its controller is missing. Otherwise it creates and returns the dialog at once, and fills and
 * shows it later in a callback. That callback is wrapped by PermissionChecker.guard, attached to
 * the viewer's executor and delivered on the main thread. The image is the supplied bitmap if it
 * is usable, else a full-scale ViewEngine buffer of the current StatusManager image.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.Activity;
import android.graphics.Bitmap;

import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.PanZoomViewer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.FaceSwitcherDialog;

public final class FaceSwitcherUtils {
    public static FaceSwitcherDialog openSwitcher(final Activity activity, final Bitmap faceBitmap, final FaceSwitcherDialog.Listener listener) {
        PanZoomViewer panZoomViewer = (PanZoomViewer)activity.findViewById(R.id.panZoomViewer);
        if (panZoomViewer != null && panZoomViewer.getController() != null) {
            final FaceSwitcherDialog dialog = new FaceSwitcherDialog(activity);
            AsyncHelper.addCallback(panZoomViewer.getExecutor(), PermissionChecker.guard(PermissionChecker.forActivity(activity), new ResultCallback2<Boolean>() {
                public void onSuccess(Boolean granted) {
                    // A null or recycled bitmap cannot be drawn, so the code falls back to the
                    // engine buffer.
                    if (faceBitmap != null && !faceBitmap.isRecycled()) {
                        dialog.setImage(faceBitmap);
                    } else {
                        long diyImageId = StatusManager.getInstance().getImageId();
                        ViewBuffer buffer = ViewEngine.getInstance().getBuffer(diyImageId, 1.0D, null);
                        if (buffer != null && buffer.getImage() != null) {
                            dialog.setImage(buffer.getBitmap());
                            // The buffer is released right after its bitmap is handed to the
                            // dialog, and also on the failure path below.
                            buffer.release();
                        } else {
                            Throwable throwable = new Throwable("get ViewEngine Buffer null");
                            Log.error("FaceSwitcherUtils", "openSwitcher", throwable);
                            if (buffer != null) {
                                buffer.release();
                            }
                            // With no image the dialog is never given a listener or shown, though
                            // the caller already holds it.
                            StatusManager.getInstance().notifyNullImagePath();
                            return;
                        }
                    }

                    dialog.setListener(listener);
                    dialog.show();
                }
            }), CallingThread.MAIN);
            // The dialog is returned before the async callback has filled or shown it.
            return dialog;
        } else {
            return null;
        }
    }
}
