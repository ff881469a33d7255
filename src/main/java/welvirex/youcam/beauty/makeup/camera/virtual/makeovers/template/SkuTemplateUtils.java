package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.base.Strings;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;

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

        /** The SKU item the link names (its preview link's item, see buildPreviewUrl); null when it names the SKU alone. */
        public String getPatternId() {
            if (previewUrl == null)
                return null;
            final Uri uri = Uri.parse(previewUrl);
            final String item = getSkuItemGuid(type, Strings.nullToEmpty(uri.getQueryParameter("SkuItemGuid")),
                    Strings.nullToEmpty(uri.getQueryParameter("SkuSubitemGuid")));
            return item.isEmpty() ? null : item;
        }

        /** The SKU item the link names: a palette SKU's item is its palette (or the pattern the palette is tied to). */
        public String getPaletteId() {
            return getPatternId();
        }

        /** The link names the SKU alone: no colour of it, so null. */
        public String getColorId() {
            return null;
        }

        /** The link names the SKU alone: no matched makeup ids, so none. */
        public List<String> getMatchedIds() {
            return Collections.emptyList();
        }
    }

    private static volatile boolean templateUsed;

    /** Marks that a downloaded template was applied in this session. */
    public static void setTemplateUsed(boolean used) {
        templateUsed = used;
    }

    /**
     * Runs before the SKU task applies the template (SkuUnit2.applyTemplate does that work); the
     * project holds no further step for it: none.
     */
    public static io.reactivex.Completable applyTemplate(Activity activity, TemplateItem template, BeautyMode beautyMode) {
        return io.reactivex.Completable.complete();
    }

    /** The same, for any beauty mode. */
    public static io.reactivex.Completable applyTemplate(Activity activity, TemplateItem template) {
        return applyTemplate(activity, template, null);
    }

    /** The shop link of a deep-linked SKU item: no link format is known here, so null (nothing reads it). */
    public static String buildShoppingUrl(String skuType, String itemGuid, String subItemGuid) {
        return null;
    }

    /** The preview link of a deep-linked SKU item: the makeup cam's link of its type and item (ymk://makeupcam/TYPE?SkuItemGuid=..). */
    public static String buildPreviewUrl(String skuType, String itemGuid, String subItemGuid) {
        return new Uri.Builder().scheme(ActionUrlHelper.SCHEME).authority(Globals.getInstance().getString(R.string.host_makeupcam))
                .appendPath(Strings.nullToEmpty(skuType)).appendQueryParameter("SkuItemGuid", Strings.nullToEmpty(itemGuid))
                .appendQueryParameter("SkuSubitemGuid", Strings.nullToEmpty(subItemGuid)).build().toString();
    }

    /** The deep link's SKU set: the one of its item and sub item guids that table SkuSet holds; "" when neither. */
    public static String getSkuSetGuid(String skuType, String itemGuid, String subItemGuid) {
        return isStored("SELECT 1 FROM SkuSet WHERE SkuSetId=?", itemGuid) ? itemGuid
                : isStored("SELECT 1 FROM SkuSet WHERE SkuSetId=?", subItemGuid) ? subItemGuid : "";
    }

    /** The deep link's SKU item: its item guid, or its sub item guid when the item guid names the SKU set. */
    public static String getSkuItemGuid(String skuType, String itemGuid, String subItemGuid) {
        return !itemGuid.isEmpty() && itemGuid.equals(getSkuSetGuid(skuType, itemGuid, subItemGuid)) ? subItemGuid : itemGuid;
    }

    /** The deep link's look: the one of its item and sub item guids that table Look holds; "" when neither. */
    public static String getLookGuid(String skuType, String itemGuid, String subItemGuid) {
        return isStored("SELECT 1 FROM Look WHERE GUID=?", itemGuid) ? itemGuid
                : isStored("SELECT 1 FROM Look WHERE GUID=?", subItemGuid) ? subItemGuid : "";
    }

    /** The deep link's colour-filter (LUT) name: no table keeps LUTs by SKU item, so "". */
    public static String getLutName(String skuType, String itemGuid, String subItemGuid) {
        return "";
    }

    /**
     * The SKU feature of the SKU's imported template: the feature type named by its first pattern's or palette's
     * Feature column; null when the database holds no template of the SKU or names no SKU feature type.
     */
    public static SkuBeautyMode.FeatureType findTemplate(String skuGuid) {
        Cursor cursor = YmkDatabaseHelper.getReadableDatabase2().rawQuery(
                "SELECT Feature FROM Pattern WHERE SkuGUID=? UNION ALL SELECT Feature FROM Palette WHERE SkuGUID=?",
                new String[]{skuGuid, skuGuid});
        try {
            if (!cursor.moveToFirst())
                return null;
            for (SkuBeautyMode.FeatureType type : SkuBeautyMode.FeatureType.values())
                if (type.getKey().equalsIgnoreCase(cursor.getString(0)))
                    return type;
            return null;
        } finally {
            cursor.close();
        }
    }

    private static boolean isStored(String sql, String guid) {
        if (guid == null || guid.isEmpty())
            return false;
        Cursor cursor = YmkDatabaseHelper.getReadableDatabase2().rawQuery(sql, new String[]{guid});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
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

    /** The template image of a feature mode. No template images ship with the project: empty (no image). */
    public static String getTemplatePath(SkuBeautyMode.FeatureMode mode) {
        return "";
    }

    /** The series image of a perfect SKU's feature mode. The project ships none: empty (no image). */
    public static String getPerfectRoomImage(SkuBeautyMode.FeatureMode mode) {
        return "";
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
