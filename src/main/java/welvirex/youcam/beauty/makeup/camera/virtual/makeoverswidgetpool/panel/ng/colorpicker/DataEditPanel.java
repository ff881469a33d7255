/*
 * Holds the root view it was given, plus a DataEditCenter and a listener set from outside.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker;

import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;

/** The colour picker's part that edits a {@link DataEditCenter} directly, and tells its listener. */
final class DataEditPanel {

    interface Listener {
        void onTrackEnd();

        void onColorChanged(YMKPrimitiveData.Color color);
    }

    private final View rootView;
    /**
     * Null until setDataEditor runs; the getter returns whatever was last set, null included.
     */
    private DataEditCenter dataEditor;
    /**
     * Null until setListener runs; nothing shown here calls it.
     */
    private Listener listener;

    DataEditPanel(View rootView) {
        this.rootView = rootView;
    }

    DataEditCenter getDataEditor() {
        return dataEditor;
    }

    void setDataEditor(DataEditCenter dataEditor) {
        this.dataEditor = dataEditor;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }
}
