package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panzoom;

import android.app.Activity;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageViewer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.PanZoomViewer;

/** The photo viewer of an edit screen (R.id.panZoomViewer), set up with the screen's fit options. */
public class PanZoomWidget {
    /** A screen without a viewer (R.id.panZoomViewer) is left as it is. */
    public PanZoomWidget(Activity activity, ImageViewer.Options options) {
        PanZoomViewer viewer = (PanZoomViewer) activity.findViewById(R.id.panZoomViewer);
        if (viewer != null) {
            viewer.setOptions(options);
        }
    }
}
