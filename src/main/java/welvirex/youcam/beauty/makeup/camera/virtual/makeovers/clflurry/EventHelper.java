/*
 * Holds static tracking state that setters update and package-level getters read back when events
 * are built: effect name, look name, label and source, camera type, and an active flag.
 * setOriginalLook sets four of these together to the original look. createTryoutEvent picks
 * between two event classes depending on whether video consultation is enabled. Every field is
 * static, so all callers share the same values.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import android.text.TextUtils;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.selfie.EffectUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;

public class EventHelper
{
    public enum CamType
    {
        MAKEUP("makeup"),
        SKINCARE("skincare"),
        HAIRCAM("haircam"),
        AI_TRANSFER_UPLOAD("ai_transfer_upload"),
        AI_TRANSFER_TAKE_PHOTO("ai_transfer_take_photo"),
        PHOTO_MAKEUP("photo_makeup"),
        SHADE_FINDER_CAM("shadefinder_cam");

        /**
         * getCamTypeName returns this string rather than the constant name; for example,
         * SHADE_FINDER_CAM gives "shadefinder_cam".
         */
        private final String name;

        CamType(String name)
        {
            this.name = name;
        }
    }

    public enum LookSource
    {
        MAKEUP_CAM,
        EDIT
    }

    /**
     * These start as empty strings until a setter runs; lookSource starts as EDIT and camType as
     * MAKEUP.
     */
    private static String effectName = "";
    private static String lookName = "";
    private static String lookLabel = "";

    private static LookSource lookSource = LookSource.EDIT;
    private static CamType camType = CamType.MAKEUP;

    public static void setOriginalLook(boolean isEditPage)
    {
        // setLookName turns this key into "original", so after this call lookName and effectName
        // both read "original".
        setLookName("default_original_looks");
        setLookLabel("Original");
        setLookSource(isEditPage ? LookSource.EDIT : LookSource.MAKEUP_CAM);
        setEffectName("original");
    }

    public static void setEffectName(String name)
    {
        effectName = name;
        // Besides storing the name, this forwards it to EffectUtility so both hold the same
        // current effect.
        EffectUtility.setCurrentEffect(name);
    }

    static String getEffectName()
    {
        return effectName;
    }

    public static void setLookName(String name)
    {
        // Null, empty and the default-original key all become "original"; for example,
        // setLookName(null) stores "original".
        if (TextUtils.isEmpty(name) || "default_original_looks".equals(name))
        {
            lookName = "original";
        }
        else
        {
            lookName = name;
        }
    }

    public static String getLookName()
    {
        return lookName;
    }

    public static void setLookLabel(String name)
    {
        lookLabel = name;
    }

    static String getLookLabel()
    {
        return lookLabel;
    }

    public static void setLookSource(LookSource source)
    {
        lookSource = source;
    }

    static LookSource getLookSource()
    {
        return lookSource;
    }

    public static YMKTryoutEvent createTryoutEvent(YMKFeatures.EventFeature feature, YMKTryoutEvent.Page page, LiveBaseFragment.PanelButtonController panel, YMK1To1TryoutEvent.Operation operation)
    {
        // When video consultation is enabled, panel and operation build a YMK1To1TryoutEvent and
        // page is unused; otherwise only feature and page are used.
        if (VideoConsultationUtility.isEnabled())
        {
            return new YMK1To1TryoutEvent(feature, panel, operation);
        }
        return new YMKTryoutEvent(feature, page);
    }

    /** Whether an event session is running; the live camera clears it when it starts. */
    private static boolean active;

    public static void setActive(boolean isActive)
    {
        active = isActive;
    }

    public static void setCamType(CamType type)
    {
        camType = type;
    }

    public static CamType getCamType()
    {
        return camType;
    }

    static String getCamTypeName()
    {
        return camType.name;
    }
}
