/*
 * Downloads the consultation item's co-branding logo and counts whether it is still pending. A
 * download is needed only when the item has a logo URL and preferences hold no logo path yet. On
 * success the listener is called and the fetched path is stored, which makes both methods skip
 * from then on.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.BrandAssetLoader;

final class CoBrandingLogoHelper {

    static CompletableSource downloadCoBrandingLogo(ConsultationModeUnit.ActionListener confirmListener) {
        ConsultationModeUnit.logConsultationEvent("Test_Log", "start download co branding logo");
        String coBrandingLogo = ConsultationModeUnit.getConsultationItem().getCoBrandingLogoUrl();
        // An empty URL or an already stored path completes at once without error.
        if (TextUtils.isEmpty(coBrandingLogo) || !TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchFlags.getCoBrandingLogoPath())) {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "download co branding logo error");
            return Completable.complete();
        }
        return BrandAssetLoader.fetchLogoUrl(coBrandingLogo).doOnError((Throwable error) -> {
            ConsultationModeUnit.logConsultationError("Test_Log", "download co branding logo failed", error);
        }).doOnSuccess((String path) -> {
            confirmListener.onConfirm();
            QuickLaunchPreferenceHelper.QuickLaunchFlags.setCoBrandingLogoPath(path);
        }).ignoreElement().doFinally(() -> {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "download co branding logo finish");
        });
    }

    static Single<Integer> countCoBrandingLogo() {
        String coBrandingLogo = ConsultationModeUnit.getConsultationItem().getCoBrandingLogoUrl();
        // Same test as downloadCoBrandingLogo, so the count is 1 exactly when that method would
        // fetch.
        if (TextUtils.isEmpty(coBrandingLogo) || !TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchFlags.getCoBrandingLogoPath())) {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "return co branding logo download count 0");
            return Single.just(0);
        }
        ConsultationModeUnit.logConsultationEvent("Test_Log", "return co branding logo download count 1");
        return Single.just(1);
    }
}
