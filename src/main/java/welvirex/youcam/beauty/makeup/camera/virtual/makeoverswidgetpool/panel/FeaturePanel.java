package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel;

import com.google.common.util.concurrent.ListenableFuture;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;

/** A feature panel open on the edit screen; the top toolbar commits it before the screen moves on. */
public interface FeaturePanel {
    /** Applies the panel's current choice to the photo. */
    ListenableFuture<BeautifierTaskInfo> commit();
}
