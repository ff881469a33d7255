/*
 * Builds the text shown for a chosen makeup SKU item: item name, product name, brand and feature
 * type, bundled with the SKU metadata in SkuDisplayInfo. getSkuDisplayInfo looks up the metadata
 * through SkuManager2 and fills in the strings only for a real SKU. The item name falls back, by
 * beauty mode, to a palette color number, a localized pattern name or a second SkuManager2 query.
 * The product name falls back from the long name to the short name.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility

import android.text.TextUtils
import com.pf.ymk.model.BeautyMode
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.palette.PaletteInfoRepository
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource.PanelInfoRepository
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2

object ProductInfoUtility {

    /**
     * Any of the string fields may be empty. PERFECT pairs the Perfect SKU metadata with four
     * empty strings.
     */
    class SkuDisplayInfo(
            val skuMetadata: SkuMetadata,
            val itemName: String,
            val productName: String,
            val brandName: String,
            val featureType: String) {

        val skuSeriesId: String
            get() = skuMetadata.skuSeriesId

        companion object {
            @JvmField
            val PERFECT = SkuDisplayInfo(SkuManager2.PERFECT_SKU_METADATA, "", "", "", "")
        }
    }

    @JvmStatic
    fun getSkuDisplayInfo(beautyMode: BeautyMode, skuItemGuid: String): SkuDisplayInfo {
        val skuMetadata = SkuManager2.getInstance().getSkuMetadata(beautyMode.featureType.toString(), skuItemGuid, SkuUnit2.getSkuWhiteList())

        var itemName = ""
        var productName = ""
        var brandName = ""
        var featureType = ""
        if ("Perfect" != skuMetadata.guid && !TextUtils.isEmpty(skuMetadata.guid) && !TextUtils.isEmpty(skuItemGuid)) {
            featureType = beautyMode.featureType.toString()
            itemName = SkuManager2.getInstance().getItemName(
                    skuMetadata.guid, skuItemGuid, SkuUnit2.isWhiteListed(skuMetadata.guid))
            // An empty name from SkuManager2 triggers the per-mode lookup. For face contour, eye
            // shadow, eye contact and all unlisted modes, that lookup queries SkuManager2 again
            // with the same arguments.
            if (TextUtils.isEmpty(itemName)) {
                itemName = resolveItemName(beautyMode, skuMetadata.guid, skuItemGuid)
            }
            productName = getDisplayName(skuMetadata)
            brandName = skuMetadata.vendor
        }

        return SkuDisplayInfo(
                skuMetadata,
                itemName,
                productName,
                brandName,
                featureType
        )
    }

    private fun resolveItemName(mode: BeautyMode, skuGuid: String, itemGuid: String): String {
        // Color modes read the item's palette color number, and accessory modes read the item's
        // pattern name. Every other mode, whether listed or falling to else, asks SkuManager2 for
        // the item name.
        return when (mode) {
            BeautyMode.LIP_STICK,
            BeautyMode.EYE_BROW,
            BeautyMode.EYE_LASHES,
            BeautyMode.EYE_LINES,
            BeautyMode.SKIN_TONER,
            BeautyMode.BLUSH,
            BeautyMode.HAIR_DYE -> getPaletteColorNumber(itemGuid)
            BeautyMode.HAT,
            BeautyMode.EARRINGS,
            BeautyMode.NECKLACE,
            BeautyMode.HAIR_BAND,
            BeautyMode.EYE_WEAR,
            BeautyMode.WIG -> getPatternName(itemGuid)
            BeautyMode.FACE_CONTOUR,
            BeautyMode.EYE_SHADOW,
            BeautyMode.EYE_CONTACT -> SkuManager2.getInstance().getItemName(skuGuid, itemGuid, SkuUnit2.isWhiteListed(skuGuid))
            else -> SkuManager2.getInstance().getItemName(skuGuid, itemGuid, SkuUnit2.isWhiteListed(skuGuid))
        }
    }

    /**
     * The long name wins when it is non-empty. An empty long name falls back to the short name,
     * which may itself be empty.
     */
    private fun getDisplayName(metadata: SkuMetadata): String {
        var skuLongName = metadata.longName
        if (TextUtils.isEmpty(skuLongName)) {
            skuLongName = metadata.name
        }

        return skuLongName
    }

    /**
     * When there is no palette row for itemGuid, the result is an empty string rather than null.
     */
    private fun getPaletteColorNumber(itemGuid: String): String {
        val paletteInfo = PaletteInfoRepository.get(YmkDatabaseHelper.getReadableDatabase2(), itemGuid) ?: return ""

        return paletteInfo.colorNumber
    }

    /**
     * The stored pattern name is passed through PanelDataCenter.LocaleText and its localeText is
     * returned. When there is no row, the result is an empty string.
     */
    private fun getPatternName(itemGuid: String): String {
        val patternInfo = PanelInfoRepository.get(YmkDatabaseHelper.getReadableDatabase2(), itemGuid) ?: return ""

        return PanelDataCenter.LocaleText(patternInfo.name).localeText
    }
}
