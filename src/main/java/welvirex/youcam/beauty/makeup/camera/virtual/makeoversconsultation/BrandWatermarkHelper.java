/*
 * Downloads the consultation item's brand watermark and reports whether one still needs fetching.
 * Both methods use the same skip test: a watermark path already stored in preferences, or no
 * watermark URL on the item, means there is nothing to do. downloadWatermark yields a Completable
 * that fetches the URL, calls the listener and stores the returned path. getWatermarkCount returns
 * 0 or 1 from that same test, so its answer matches what downloadWatermark would fetch.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.BrandAssetLoader;

final class BrandWatermarkHelper {

    static CompletableSource downloadWatermark(ConsultationModeUnit.ActionListener confirmListener) {
        // The trace section is closed right away on the skip branch; otherwise it is closed after
        // the fetch ends with success or error.
        TraceLogger.TraceSection ts = TraceLogger.begin("ConsultationBrandWatermarkUnit", "downloadBrandWatermark");
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchFlags.getWatermarkPath()) || TextUtils.isEmpty(ConsultationModeUnit.getConsultationItem().getWatermarkUrl())) {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "no watermark");
            ts.close();
            return Completable.complete();
        } else {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "start download watermark");
            // ignoreElement drops the fetched path, so the caller sees only completion or the
            // logged error.
            return BrandAssetLoader.fetchWatermarkUrl(ConsultationModeUnit.getConsultationItem().getWatermarkUrl()).doOnError((Throwable error) -> {
                ConsultationModeUnit.logConsultationError("Test_Log", "download watermark failed", error);
            }).doAfterTerminate(() -> {
                ConsultationModeUnit.logConsultationEvent("Test_Log", "download watermark finish");
                ts.close();
            }).doOnSuccess((String path) -> {
                // The listener runs before the path is saved to preferences.
                confirmListener.onConfirm();
                QuickLaunchPreferenceHelper.QuickLaunchFlags.setWatermarkPath(path);
            }).ignoreElement();
        }
    }

    static Single<Integer> getWatermarkCount() {
        // Must stay the same condition as in downloadWatermark, or the count and the real download
        // will disagree.
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchFlags.getWatermarkPath()) || TextUtils.isEmpty(ConsultationModeUnit.getConsultationItem().getWatermarkUrl())) {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "No watermark create watermark count single with value 0");
            return Single.just(0);
        }
        ConsultationModeUnit.logConsultationEvent("Test_Log", "Has watermark create watermark count single with value 1");
        return Single.just(1);
    }
}
