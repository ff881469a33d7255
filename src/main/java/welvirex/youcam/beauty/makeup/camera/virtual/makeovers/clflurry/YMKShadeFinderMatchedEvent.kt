/*
 * Reports the result of a foundation shade match. A builder gathers the operation, a matched
 * count, a skin tone color code and up to five item guids, one per shade direction. On send it
 * writes them into a map that the event copies into its default parameters. applyCategory routes
 * one guid to the builder setter for its category, so callers can fill the builder one shade at a
 * time. Guid entries are left out of the map when empty, while the count and the color code are
 * always written.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry

import android.text.TextUtils
import com.pf.common.utility.Log
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ShadeFinderUtils.ShadeFinderCategory

internal class YMKShadeFinderMatchedEvent private constructor(builder: Builder) : FlurryEvent("YMK_ShadeFinder_Matched", "3") {
    /**
     * Each constant carries the string stored under the operation key, and putOperation overwrites
     * any earlier operation entry in the map.
     */
    enum class Operation private constructor(private val value: String) {
        MATCHED_SHOW("matched_show"),
        NO_MATCHED_SHOW("no_matched_show");

        fun putOperation(params: MutableMap<String, String>) {
            params["operation"] = value
        }

    }

    class Builder(private val operation: Operation) {
        val params: MutableMap<String, String> = HashMap()
        /**
         * An empty string means not set. The five guid fields are skipped in send while empty, but
         * skintone_color_code is sent even when empty.
         */
        private var skintoneColorCode = ""
        private var coolerItemGuid = ""
        private var lighterItemGuid = ""
        private var recommendedItemGuid = ""
        private var darkerItemGuid = ""
        private var warmerItemGuid = ""
        private var matchedCount = 0

        fun setMatchedCount(count: Int): Builder {
            matchedCount = count
            return this
        }

        fun setSkintoneColorCode(skintoneColorCode: String): Builder {
            this.skintoneColorCode = skintoneColorCode
            return this
        }

        fun setCoolerItemGuid(coolerItemGuid: String): Builder {
            this.coolerItemGuid = coolerItemGuid
            return this
        }

        fun setLighterItemGuid(lighterItemGuid: String): Builder {
            this.lighterItemGuid = lighterItemGuid
            return this
        }

        fun setRecommendedItemGuid(recommendedItemGuid: String): Builder {
            this.recommendedItemGuid = recommendedItemGuid
            return this
        }

        fun setDarkerItemGuid(darkerItemGuid: String): Builder {
            this.darkerItemGuid = darkerItemGuid
            return this
        }

        fun setWarmerItemGuid(warmerItemGuid: String): Builder {
            this.warmerItemGuid = warmerItemGuid
            return this
        }

        /**
         * Calling send again reuses the same map, so earlier entries stay. For example, a guid
         * sent once and later set back to empty is skipped by its check but remains in the map.
         */
        fun send() {
            operation.putOperation(params)
            params["feature"] = "foundation"
            params["shade_matched_num"] = matchedCount.toString()
            params["skintone_color_code"] = skintoneColorCode
            if (!TextUtils.isEmpty(coolerItemGuid)) {
                params["cooler_item_guid"] = coolerItemGuid
            }
            if (!TextUtils.isEmpty(lighterItemGuid)) {
                params["lighter_item_guid"] = lighterItemGuid
            }
            if (!TextUtils.isEmpty(recommendedItemGuid)) {
                params["recommended_item_guid"] = recommendedItemGuid
            }
            if (!TextUtils.isEmpty(darkerItemGuid)) {
                params["darker_item_guid"] = darkerItemGuid
            }
            if (!TextUtils.isEmpty(warmerItemGuid)) {
                params["warmer_item_guid"] = warmerItemGuid
            }
            YMKShadeFinderMatchedEvent(this).send()
        }

    }

    companion object {
        /**
         * An unlisted category only logs at debug level and leaves the builder unchanged. The
         * setter results are dropped because each returns the same builder.
         */
        fun applyCategory(builder: Builder, shadeFinderCategory: ShadeFinderCategory, skuItemGuid: String) {
            when (shadeFinderCategory) {
                ShadeFinderCategory.COOLER -> builder.setCoolerItemGuid(skuItemGuid)
                ShadeFinderCategory.LIGHTER -> builder.setLighterItemGuid(skuItemGuid)
                ShadeFinderCategory.BEST_MATCH -> builder.setRecommendedItemGuid(skuItemGuid)
                ShadeFinderCategory.DARKER -> builder.setDarkerItemGuid(skuItemGuid)
                ShadeFinderCategory.WARMER -> builder.setWarmerItemGuid(skuItemGuid)
                else -> Log.debug("YMKShadeFinderMatchedEvent", "no matched category")
            }
        }
    }

    init {
        val params = defaultParams()
        params.putAll(builder.params)
        addCommonParams(params)
    }
}
