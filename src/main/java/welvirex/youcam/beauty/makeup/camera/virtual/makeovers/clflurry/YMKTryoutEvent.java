/*
 * Builds "YMK_Tryout" analytics events on top of YMKApplyBaseEvent. The public constructor calls
 * the package-private one, which adds the source detail and lets the Page constant write its page
 * and source keys. It then adds the user-selected flag and the barcode type, and, in consultation
 * mode, a source. Static flags set through setFlags and the shared static currentSource decide
 * several of these values. applyFeature fills an event for one feature through the base class.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import android.text.TextUtils;

import com.pf.ymk.model.YMKFeatures.EventFeature;

import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ExclusiveModeUnit;

public class YMKTryoutEvent extends YMKApplyBaseEvent {
    /**
     * Static and shared by every event; setFlags sets both, and each new event reads them.
     */
    private static boolean userSelected;
    private static boolean kissSelected;

    public YMKTryoutEvent(EventFeature feature, Page page) {
        this("YMK_Tryout", feature, page);
        updateStatus();

        params.put("is_user_selected", userSelectedValue());

        if (!TextUtils.isEmpty(ExclusiveModeUnit.getBarcodeSkuType())) {
            params.put("barcode_id", ExclusiveModeUnit.getBarcodeSkuType());
        }
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            // This writes to the shared static currentSource, so later events keep seeing
            // CM_GENERIC until something resets it.
            if (currentSource != Source.AI_TRANSFER && currentSource != Source.BARCODE_SCAN && currentSource != Source.SHADE_FINDER_CAM) {
                currentSource = Source.CM_GENERIC;
            }
            YMKApplyBaseEvent.currentSource.putSource(params);
        }
    }

    private static String userSelectedValue() {
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            // In consultation mode "kiss" takes precedence. If both flags are true the value is
            // "kiss"; otherwise it is "yes" or "no" from userSelected.
            return kissSelected ? "kiss" : yesNo(userSelected);
        } else {
            return yesNo(userSelected);
        }
    }

    YMKTryoutEvent(String eventSymbol, EventFeature feature, Page page) {
        super(eventSymbol, feature);
        // Barcode-scan events carry no source detail; every other source adds its detail before
        // the page keys.
        if (YMKApplyBaseEvent.currentSource != Source.BARCODE_SCAN) {
            YMKApplyBaseEvent.currentSource.putSourceDetail(params);
        }
        page.putPage(params);
    }

    public static void setFlags(boolean isUserSelected, boolean isKissSelected) {
        userSelected = isUserSelected;
        kissSelected = isKissSelected;
    }

    /**
     * The feature is set on the event only while fillEvent runs and is reset to null afterwards.
     */
    public static void applyFeature(EventFeature feature, DataEditCenter.DataEditItem source, YMKTryoutEvent event) {
        event.setFeature(feature);
        YMKApplyBaseEvent.fillEvent(feature, source, event);
        event.setFeature(null);
    }

    @Override
    void putVersion() {
        // "ver" is put after the base params, so "19" replaces any "ver" that putBaseParams may
        // have written.
        putBaseParams();
        params.put("ver", "19");
    }

    /**
     * Every constant except NONE writes "page". LIVE_CAM also adds the source only for AI transfer
     * or shade finder. FEATURE_ROOM adds it for any source but barcode scan. HAIR_CAM writes only
     * the page.
     */
    public enum Page {
        LIVE_CAM("livecam") {
            @Override
            void putPage(Map<String, String> params) {
                super.putPage(params);
                if (YMKApplyBaseEvent.currentSource == Source.AI_TRANSFER || YMKApplyBaseEvent.currentSource == Source.SHADE_FINDER_CAM) {
                    YMKApplyBaseEvent.currentSource.putSource(params);
                }
            }
        },
        FEATURE_ROOM("featureroom") {
            @Override
            void putPage(Map<String, String> params) {
                super.putPage(params);
                if (YMKApplyBaseEvent.currentSource != Source.BARCODE_SCAN) {
                    YMKApplyBaseEvent.currentSource.putSource(params);
                }
            }
        },
        HAIR_CAM("haircam"),
        NONE("") {
            @Override
            void putPage(Map<String, String> params) {
                // do nothing
            }
        };

        private final String name;

        Page(String name) {
            this.name = name;
        }

        void putPage(Map<String, String> params) {
            params.put("page", name);
        }
    }
}
