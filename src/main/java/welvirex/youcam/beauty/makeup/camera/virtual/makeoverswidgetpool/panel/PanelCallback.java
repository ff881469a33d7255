package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel;

import com.google.common.util.concurrent.ListenableFuture;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;

/**
 * A panel whose effect is drawn over the photo (the wig): the style it shows, and the applies that
 * put it on the photo when another panel opens over it or the panel closes.
 */
public interface PanelCallback {
    ListenableFuture<BeautifierTaskInfo> applyStyleForOverlayPanel();

    ListenableFuture<BeautifierTaskInfo> getCurrentStyle();

    ListenableFuture<BeautifierTaskInfo> applyOverlayStyle();

    ListenableFuture<BeautifierTaskInfo> applyAndFinish();
}
