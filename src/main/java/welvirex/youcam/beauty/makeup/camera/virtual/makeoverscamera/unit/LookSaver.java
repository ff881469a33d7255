package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.unit;

import android.graphics.Bitmap;

import com.google.common.util.concurrent.ListenableFuture;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;

/** Saves what the live camera took: the photo with its makeup goes to the save folder. */
public final class LookSaver {
    private LookSaver() {
    }

    /**
     * Exports the photo with the makeup on it, with the default export settings; the makeup data
     * and the photo without makeup stay with the caller (the share page reads them).
     */
    public static ListenableFuture<Exporter.ExportResult> save(DataEditCenter dataEditCenter, Bitmap originalBitmap, Bitmap effectBitmap) {
        return Exporter.export(effectBitmap, Exporter.Defaults.DEFAULT);
    }
}
