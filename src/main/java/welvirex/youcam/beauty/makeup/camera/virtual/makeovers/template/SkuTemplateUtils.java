package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template;

import android.app.Activity;
import android.database.Cursor;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.io.Serializable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;

/** Helpers for SKU templates: their feature types and the try-it links that open them. */
public final class SkuTemplateUtils {

    private SkuTemplateUtils() {
    }

    /** A SKU to try on, with the links to buy it and to preview it; handed on as the URL_CONTENT extra. */
    public static final class SkuTryItUrl implements Serializable {
        public final String type;
        public final String skuGuid;
        public final String shoppingUrl;
        public final String previewUrl;

        public SkuTryItUrl(String type, String skuGuid, String shoppingUrl, String previewUrl) {
            this.type = type;
            this.skuGuid = skuGuid;
            this.shoppingUrl = shoppingUrl;
            this.previewUrl = previewUrl;
        }
    }

    /** The try-it link that started the activity, or null when none did. */
    public static SkuTryItUrl getSkuTryItUrl(Activity activity) {
        Serializable content = activity.getIntent().getSerializableExtra("URL_CONTENT");
        return content instanceof SkuTryItUrl ? (SkuTryItUrl) content : null;
    }

    /** An image that ships with the app's SKU templates (assets/sku/), as an asset path. */
    public static String getAssetPath(String fileName) {
        return "assets://sku/" + fileName;
    }

    /** The feature of a SKU type name (such as "lipstick"); UNDEFINED for an unknown one. */
    public static BeautyMode toBeautyMode(String skuType) {
        return BeautyMode.valueOfDeepLinkType(skuType);
    }

    /** A SKU of the feature is a shape (a pattern: lashes, liner, wig, accessories), not a colour. */
    public static boolean isPatternSku(BeautyMode mode) {
        return mode == BeautyMode.EYE_LASHES || mode == BeautyMode.EYE_LINES || mode == BeautyMode.WIG || mode.isAccessory();
    }

    /** The SKU's sub type ("subType") is the given one. */
    public static boolean hasSubType(SkuMetadata metadata, ItemSubType subType) {
        return subType.getName().equalsIgnoreCase(metadata.getSubType());
    }

    /** The feature's SKUs are colours alone: a palette names the look, whatever the pattern. */
    public static boolean isPaletteOnly(BeautyMode mode) {
        return mode == BeautyMode.LIP_STICK || mode == BeautyMode.SKIN_TONER || mode == BeautyMode.HAIR_DYE;
    }

    /**
     * The SKU feature of a feature type name and a sub type name (as the server names them, "eye_lash" and
     * "mascara"): the one of both names, else the type's first; null for an unknown type.
     */
    public static SkuBeautyMode.FeatureMode getFeatureMode(String featureType, String subType) {
        SkuBeautyMode.FeatureMode first = null;
        for (SkuBeautyMode.FeatureMode mode : SkuBeautyMode.FeatureMode.values()) {
            if (!mode.getFeatureType().toString().equalsIgnoreCase(featureType))
                continue;
            if (mode.getSubType().getName().equalsIgnoreCase(subType))
                return mode;
            if (first == null)
                first = mode;
        }
        return first;
    }

    /** The SKU that the palette belongs to; empty when the database holds no such palette. */
    public static String getSkuGuid(String paletteGuid) {
        Cursor cursor = YmkDatabaseHelper.getReadableDatabase2().rawQuery("SELECT SkuGUID FROM Palette WHERE GUID=?",
                new String[]{paletteGuid});
        try {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }
}
