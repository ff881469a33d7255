package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import com.pf.common.concurrent.AsyncHelper;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;

/**
 * Runs on the toolbar executor, wrapped by the same gate as the load callback, and submits the
 * prepared style request.
 */
class MakeupLooksBottomToolbar$1$1$1 implements Runnable {

    final MakeupLooksBottomToolbar$1$1 resultHandler;

    final Stylist.StyleRequest request;

    final DataEditCenter editedLook;

    MakeupLooksBottomToolbar$1$1$1(MakeupLooksBottomToolbar$1$1 resultHandler, Stylist.StyleRequest request, DataEditCenter editedLook) {
        this.resultHandler = resultHandler;
        this.request = request;
        this.editedLook = editedLook;
    }

    @Override
    public void run() {
        resultHandler.listener.toolbar.setApplying(true);
        // The callback keeps this runnable so it can read editedLook once applyStyle finishes.
        AsyncHelper.addCallback(Stylist.getInstance().applyStyle(request), new MakeupLooksBottomToolbar$1$1$1$1(this));
    }
}
