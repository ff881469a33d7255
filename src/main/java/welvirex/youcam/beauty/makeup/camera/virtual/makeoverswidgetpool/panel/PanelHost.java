package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel;

import com.google.common.util.concurrent.ListenableFuture;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;

/** A feature panel that renders its effect on the photo: a style request, or the whole edit state. */
public interface PanelHost {
    ListenableFuture<BeautifierTaskInfo> applyGlobalTask();

    ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StyleRequest request);
}
