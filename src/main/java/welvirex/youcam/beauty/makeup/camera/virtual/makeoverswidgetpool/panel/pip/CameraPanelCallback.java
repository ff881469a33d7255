package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.pip;

import android.net.Uri;

/**
 * What the camera panel asks of the screen that hosts it.
 */
public interface CameraPanelCallback {
    /** True for a link of the page that opens the camera panel. */
    boolean isCameraPanelUri(Uri uri);
}
