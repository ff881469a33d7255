package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.unit;

import android.graphics.Bitmap;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;

/** Saves what the live camera took: the photo with its makeup goes to the save folder. */
public final class LookSaver {
    private LookSaver() {
    }

    /**
     * Exports the photo with the makeup on it, with the default export settings, then sends the
     * edit center's save event; the makeup data and the photo without makeup stay with the caller
     * (the share page reads them).
     */
    public static ListenableFuture<Exporter.ExportResult> save(DataEditCenter dataEditCenter, Bitmap originalBitmap, Bitmap effectBitmap) {
        return Futures.transform(Exporter.export(effectBitmap, Exporter.Defaults.DEFAULT), result -> {
            dataEditCenter.sendSaveEvent();
            return result;
        }, MoreExecutors.directExecutor());
    }

    /**
     * Saves the makeup that is on as a look of the user's, under the given name, with the photo
     * as its thumbnail; the future holds the new look's GUID.
     */
    public static ListenableFuture<String> saveLook(DataEditCenter dataEditCenter, Bitmap thumbnail, String lookName, boolean notifyChange) {
        return PanelDataCenter.saveCustomLook(lookName, lookName, thumbnail, PanelDataCenter.SupportMode.LIVE,
                dataEditCenter.getLookData(), notifyChange);
    }
}
