package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.Activity;
import android.content.Intent;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import java.io.Serializable;

import io.reactivex.Completable;

/**
 * "Use after download": a download page opened with the flag hands the item it downloads to the
 * camera or edit screen as the intent's "EXTRA_KEY_DOWNLOADED_TEMPLATE", which applies it once.
 */
public final class DownloadUseUtils {
    private static final String EXTRA_USE_AFTER_DOWNLOAD = "KEY_EXTRA_DOWNLOAD_USE_AFTER_DOWNLOAD";
    private static final String EXTRA_TEMPLATE = "EXTRA_KEY_DOWNLOADED_TEMPLATE";
    private static final String EXTRA_TEMPLATE_APPLIED = "EXTRA_KEY_DOWNLOADED_TEMPLATE_APPLIED";

    private DownloadUseUtils() {
    }

    /** Marks a download page's intent: the item it downloads is used right away. */
    public static void setUseAfterDownload(Intent intent, boolean use) {
        intent.putExtra(EXTRA_USE_AFTER_DOWNLOAD, use);
    }

    public static boolean isUseAfterDownload(Intent intent) {
        return intent.getBooleanExtra(EXTRA_USE_AFTER_DOWNLOAD, false);
    }

    /** Hands the downloaded item to the screen the intent opens. */
    public static void setUseTemplate(Intent intent, UseTemplate template) {
        intent.putExtra(EXTRA_TEMPLATE, template);
    }

    /** The downloaded item the screen was opened to use; null when none or once applied. */
    public static UseTemplate getUseTemplate(Activity activity) {
        return activity.getIntent().getBooleanExtra(EXTRA_TEMPLATE_APPLIED, false) ? null : getPendingDownload(activity);
    }

    /** The downloaded item the screen was opened with (applied or not); null when none. */
    public static UseTemplate getPendingDownload(Activity activity) {
        return (UseTemplate) activity.getIntent().getSerializableExtra(EXTRA_TEMPLATE);
    }

    /** The screen has applied its downloaded item: getUseTemplate gives it no more. */
    public static void markApplied(Activity activity) {
        activity.getIntent().putExtra(EXTRA_TEMPLATE_APPLIED, true);
    }

    /** Whether a downloaded item waits to be handed to the next screen, and whether the last one was applied. */
    private static boolean pendingUse;
    private static boolean downloaded;

    public static void setPendingUse(boolean pending) {
        pendingUse = pending;
    }

    public static void setDownloaded(boolean applied) {
        downloaded = applied;
        pendingUse = pendingUse && !applied;
    }

    /** Before a deep link opens another screen: a downloaded item still waiting on this one is dropped. */
    public static Completable checkPendingDownloads(Activity activity) {
        return Completable.fromAction(() -> {
            if (pendingUse && !downloaded) {
                markApplied(activity);
            }
            pendingUse = false;
        });
    }

    /** A downloaded look, or a pattern/palette of one feature, to apply. */
    public static final class UseTemplate implements Serializable {
        private static final long serialVersionUID = 1L;

        public MakeupMode makeupMode;
        public BeautyMode beautyMode;
        /** The type of an accessory, whose beautyMode stays UNDEFINED. */
        public String typeGUID;
        private final String patternId;
        private final String paletteId;

        /** A look. */
        public UseTemplate(String lookGuid, MakeupMode makeupMode, BeautyMode beautyMode) {
            this(lookGuid, null, makeupMode, beautyMode);
        }

        public UseTemplate(String patternId, String paletteId, MakeupMode makeupMode, BeautyMode beautyMode) {
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.makeupMode = makeupMode;
            this.beautyMode = beautyMode;
        }

        public String getPatternId() {
            return patternId;
        }

        public String getPaletteId() {
            return paletteId;
        }

        /** Colour-only features download palettes; the others download patterns. */
        public static boolean usesPattern(BeautyMode beautyMode) {
            return beautyMode != BeautyMode.LIP_STICK && beautyMode != BeautyMode.SKIN_TONER && beautyMode != BeautyMode.HAIR_DYE;
        }

        /** The guid to download for the feature: its pattern, or its palette for a colour-only one. */
        public static String buildGuid(BeautyMode beautyMode, String patternGuid, String paletteGuid) {
            return usesPattern(beautyMode) ? patternGuid : paletteGuid;
        }
    }
}
