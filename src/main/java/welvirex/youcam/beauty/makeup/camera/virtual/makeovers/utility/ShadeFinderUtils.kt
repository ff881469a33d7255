/*
 * Keeps shade finder results in memory and produces them by running shade matching on skin toner
 * SKUs. loadShadeFinderSkus queries the SKUs on an IO thread. For each SKU it flattens the palette
 * colors into PaletteShadeData entries, has the shared Venus model order them, asks Venus for
 * neighbor shades and keeps picks whose delta E is at most 3. SKUs with a best match get their
 * per-item category map stored in shadeFinderSkuMap and are added to the SKU white list. A second
 * map, keyed by item GUID and filled through addItemCategory, backs the label and lookup methods.
 * Both companion maps are shared static state that only resetAll clears together.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility

import android.graphics.Color
import android.text.TextUtils
import com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode
import com.pf.common.AppContext
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.ymk.venus.ShadeNeighborResult
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.SkuBeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.Callable
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core.VenusModel
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder.PaletteShadeData
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder.RecommendedProduct
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuFilter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SupportedMode
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit

class ShadeFinderUtils {

    /**
     * Each category pairs a display string resource with the name logged for events; NONE has
     * neither, with resource 0 and an empty event name.
     */
    enum class ShadeFinderCategory(private val stringRes: Int, val eventName: String) {
        COOLER(R.string.shade_finder_category_cooler, "cooler"),
        LIGHTER(R.string.shade_finder_category_lighter, "lighter"),
        BEST_MATCH(R.string.shade_finder_category_best_match, "recommended"),
        DARKER(R.string.shade_finder_category_darker, "darker"),
        WARMER(R.string.shade_finder_category_warmer, "warmer"),
        NONE(0, "");

        fun getStringRes(): Int = stringRes
    }

    /**
     * Finds the best matching palettes of the SKUs and keeps the shade finder categories of their items.
     */
    companion object ShadeFinderHelper {
        /**
         * Tag passed to every Log.debug call in the companion.
         */
        private const val TAG = "ShadeFinderUtils"

        // shade finder categories keyed by SKU item GUID
        private val shadeFinderItemMap: MutableMap<String, MutableList<ShadeFinderCategory>> = LinkedHashMap()

        // shade finder category maps keyed by SKU GUID
        private val shadeFinderSkuMap: MutableMap<String, Map<String, List<ShadeFinderCategory>>> = LinkedHashMap()

        /**
         * The first map stored for a SKU GUID wins, and later calls for that GUID are ignored
         * until the map is cleared by loadSupportedSkus or resetAll. The map is kept by reference,
         * not copied.
         */
        fun storeSkuCategories(skuGuid: String, shadeFinderMap: Map<String, List<ShadeFinderCategory>>) {
            if (!shadeFinderSkuMap.containsKey(skuGuid)) {
                shadeFinderSkuMap[skuGuid] = shadeFinderMap
            }
        }

        /**
         * Always returns a non-empty list. A copy of the stored categories is returned when the
         * SKU and item are both known and have categories; in every other case the result is an
         * immutable single-element list holding NONE.
         */
        @JvmStatic
        fun getSkuItemCategories(skuGuid: String, skuItemGuid: String): List<ShadeFinderCategory> {
            if (shadeFinderSkuMap.containsKey(skuGuid)) {
                val itemMap = shadeFinderSkuMap[skuGuid]
                if (!CollectionUtils.isEmpty(itemMap)) {
                    if (itemMap!!.containsKey(skuItemGuid)) {
                        val categories = itemMap[skuItemGuid]
                        return if (!CollectionUtils.isEmpty(categories)) {
                            categories!!.toList()
                        } else {
                            Collections.singletonList(ShadeFinderCategory.NONE)
                        }
                    }
                }
            }
            return Collections.singletonList(ShadeFinderCategory.NONE)
        }

        /**
         * True once any SKU map has been stored. Within this file that happens only for SKUs that
         * produced a best match during loadShadeFinderSkus.
         */
        @JvmStatic
        fun hasCategories(): Boolean {
            return !CollectionUtils.isEmpty(shadeFinderSkuMap)
        }

        /**
         * Returns the live per-item map, keyed by item GUID, not the per-SKU map, so callers can
         * mutate the stored lists directly.
         */
        fun getSkuCategories(): Map<String, MutableList<ShadeFinderCategory>> {
            return shadeFinderItemMap
        }

        /**
         * Appends without de-duplication, so adding COOLER twice leaves it in the list twice. A
         * missing or empty list is replaced by a new one-element list.
         */
        fun addItemCategory(skuItemGuid: String, shadeCategory: ShadeFinderCategory) {
            val categories = shadeFinderItemMap[skuItemGuid]
            if (CollectionUtils.isEmpty(categories)) {
                shadeFinderItemMap[skuItemGuid] = mutableListOf(shadeCategory)
            } else {
                categories?.add(shadeCategory)
            }
        }

        /**
         * Same fallback rule as getSkuItemCategories: a copy when categories exist, otherwise a
         * single NONE.
         */
        @JvmStatic
        fun getItemCategories(skuItemGuid: String): List<ShadeFinderCategory> {
            if (shadeFinderItemMap.containsKey(skuItemGuid)) {
                val categories = shadeFinderItemMap[skuItemGuid]
                return if (!CollectionUtils.isEmpty(categories)) {
                    categories?.toList()!!
                } else {
                    Collections.singletonList(ShadeFinderCategory.NONE)
                }
            }
            return Collections.singletonList(ShadeFinderCategory.NONE)
        }

        /**
         * The paired labels are tested in a fixed order and the first full match wins. For example
         * [LIGHTER, WARMER, COOLER] yields the lighter-cooler text, because that pair is checked
         * before lighter-warmer. Without a pair, the label of the first stored category is used.
         * An unknown item or an empty list gives an empty string.
         */
        @JvmStatic
        fun getItemShadeLabel(skuItemGuid: String): String {
            if (shadeFinderItemMap.containsKey(skuItemGuid)) {
                val categories = shadeFinderItemMap[skuItemGuid]
                if (!CollectionUtils.isEmpty(categories)) {
                    if (categories!!.containsAll(listOf(ShadeFinderCategory.DARKER, ShadeFinderCategory.COOLER))) {
                        return AppContext.getContext().getString(R.string.shade_finder_category_darker_cooler)
                    }
                    if (categories.containsAll(listOf(ShadeFinderCategory.DARKER, ShadeFinderCategory.WARMER))) {
                        return AppContext.getContext().getString(R.string.shade_finder_category_darker_warmer)
                    }
                    if (categories.containsAll(listOf(ShadeFinderCategory.LIGHTER, ShadeFinderCategory.COOLER))) {
                        return AppContext.getContext().getString(R.string.shade_finder_category_lighter_cooler)
                    }
                    if (categories.containsAll(listOf(ShadeFinderCategory.LIGHTER, ShadeFinderCategory.WARMER))) {
                        return AppContext.getContext().getString(R.string.shade_finder_category_lighter_warmer)
                    }
                    return AppContext.getContext().getString(categories[0].getStringRes())
                }
            }
            return ""
        }

        /**
         * Clears only the per-item map; the per-SKU map and the camera mode are left untouched.
         */
        fun clearItemCategories() {
            shadeFinderItemMap.clear()
        }

        /**
         * Despite the method's name, it returns an item GUID: the key of the earliest inserted
         * item whose list holds the category, since the map keeps insertion order. An empty string
         * means none matched.
         */
        fun findSkuByCategory(shadeCategory: ShadeFinderCategory): String {
            for ((key, value) in shadeFinderItemMap) {
                if (value.contains(shadeCategory)) {
                    return key
                }
            }
            return ""
        }

        /**
         * Get SKU image instead fo series image if the given SKU is perfect SKU.
         */
        fun getSkuSeriesImagePath(sku: SkuMetadata, mode: SkuBeautyMode.FeatureMode): String {
            Log.debug(TAG, "[getSkuSeriesImagePath] sku: $sku")
            // A perfect SKU shows the room image for the given feature mode. Any other SKU gets
            // its thumbnail path, looked up with the SKU's current white-list state.
            return if (SkuManager2.isPerfectSku(sku)) {
                SkuTemplateUtils.getPerfectRoomImage(mode)
            } else {
                SkuManager2.getInstance().getSkuThumbnailPath(
                    sku.guid,
                    SkuUnit2.isWhiteListed(sku.guid)
                )
            }
        }

        /**
         * Clears both category maps and puts the consultation camera back to DEFAULT mode. Call it
         * before starting a new shade finder session so stale results are not reused.
         */
        @JvmStatic
        fun resetAll() {
            shadeFinderItemMap.clear()
            shadeFinderSkuMap.clear()
            ConsultationModeUnit.setCameraMode(ConsultationModeUnit.CameraMode.DEFAULT)
        }

        /**
         * Convert list of palettes into list of PaletteShadeData.
         */
        fun flattenPalettes(palettes: List<YMKPrimitiveData.ColorSample>): List<PaletteShadeData> {
            Log.debug(TAG, "[flattenPalettes] Flatten all palettes. palettes#size()=${palettes.size}")
            // Each color in each palette becomes one entry, tagged with the perfect-SKU metadata
            // and its position within the palette. For example, palettes with 3 and 2 colors give
            // 5 entries with indexes 0, 1, 2, 0, 1.
            val result: MutableList<PaletteShadeData> = ArrayList()
            for (palette in palettes) {
                val paletteColors = palette.colors
                // Palettes with no colors add nothing and are only logged.
                if (CollectionUtils.isEmpty(paletteColors)) {
                    Log.debug(TAG, "[flattenPalettes] Skip palette=\"${palette.paletteId}\" since it has no color.")
                    continue
                }

                // Flatten the color list of the palette and store as each PaletteShadeData.
                paletteColors.forEachIndexed { index, color ->
                    val data = PaletteShadeData(
                        SkuManager2.PERFECT_SKU_METADATA, palette, index,
                        color.color
                    )
                    result.add(data)
                }
            }
            Log.debug(TAG, "[flattenPalettes] All palettes are flattened. palettes#size()=${result.size}")
            return result
        }

        /**
         * Produces at most one entry per palette, always with index 0, using the hex color string
         * the SKU maps to that palette ID. For example "FFC0A0" parses to 16760992. Palettes with
         * no mapping, or strings that fail to parse (including values above Int.MAX_VALUE such as
         * "FFFFFFFF"), are skipped.
         */
        fun flattenSkuItems(skuMetadata: SkuMetadata, palettes: List<YMKPrimitiveData.ColorSample>): List<PaletteShadeData> {
            Log.debug(TAG, "[flattenSkuItems] Flatten all palettes. palettes#size()=${palettes.size}")
            return ArrayList<PaletteShadeData>().apply {
                for (palette in palettes) {
                    skuMetadata.paletteColorMap[palette.paletteId]?.run {
                        this.toIntOrNull(16)?.let {
                            add(PaletteShadeData(skuMetadata, palette, 0, it))
                        }
                    }
                }
            }
        }

        /**
         * Sort the given PaletteShade list in the order of shade finder matching.
         *
         * @param matchLevel   the matching level
         * @param paletteDatas the flattened palette data
         */
        fun sortPaletteDatas(matchLevel: Int, paletteDatas: List<PaletteShadeData>): List<PaletteShadeData> {
            // An empty input returns at once without touching the Venus model.
            if (paletteDatas.isEmpty()) {
                Log.debug(TAG, "[sortPaletteDatas] paletteDatas is empty")
                return emptyList()
            }
            Log.debug(
                TAG,
                "[sortPaletteDatas] Collect color array for Venus. paletteDatas#size()=${paletteDatas.size}"
            )
            // The color array keeps the input order, so color i belongs to paletteDatas[i] in the
            // array passed to the matcher.
            val colors = paletteDatas.map { it.colorValue }.toIntArray()

            Log.debug(TAG, "[sortPaletteDatas] Get matching results.")
            // The array passed to Venus holds the same entry objects as the list, so anything the
            // matcher writes to them is visible in the sort below.
            matchPaletteColors(matchLevel, colors, paletteDatas.toTypedArray())
            Log.debug(TAG, "[sortPaletteDatas] paletteDatas=$paletteDatas")

            Log.debug(TAG, "[sortPaletteDatas] Sort data by order.")
            // sortedWith is stable, so entries with equal indexes keep their input order; the
            // input list itself is not reordered.
            val sortedPaletteDatas = paletteDatas.sortedWith(PaletteIndexComparator())
            Log.debug(TAG, "[sortPaletteDatas] sortedPaletteDatas=$sortedPaletteDatas")

            Log.debug(TAG, "[sortPaletteDatas] Return result.")
            return sortedPaletteDatas
        }

        @Throws(RuntimeException::class)
        private fun matchPaletteColors(
            matchLevel: Int,
            colors: IntArray,
            paletteDatas: Array<PaletteShadeData>
        ) {
            // The lock is the shared Venus instance, which findNeighborShades also uses, so
            // setting the mode and running the match happen as one step with respect to those
            // calls. The mode is set again before every match.
            val venus = VenusModel.getVenusModel()
            synchronized(venus) {
                venus.setShadeFinderMode(ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4)
                if (!venus.matchPalettes(matchLevel, colors, paletteDatas)) {
                    com.pf.common.utility.Log.error("ShadeFinderUtils", "Get shade finder matching result failed.")
                    // Inside loadShadeFinderSkus this exception becomes the Single's error signal.
                    throw RuntimeException("Can't get shade finder matching result.")
                }
            }
        }

        /**
         * Sets each shade's distance to the colour code (RGB, straight-line) and returns the
         * shades nearest first.
         */
        fun findShadesNear(colorCode: Int, shadeList: List<PaletteShadeData>): List<PaletteShadeData> {
            // Overwrites the distance of every entry in the input list. The input is never
            // reordered; a new sorted list is returned instead.
            for (shade in shadeList) {
                val red = Color.red(shade.colorValue) - Color.red(colorCode)
                val green = Color.green(shade.colorValue) - Color.green(colorCode)
                val blue = Color.blue(shade.colorValue) - Color.blue(colorCode)
                // Plain RGB distance, from 0 up to about 441.67 for black against white. For
                // example 0xFF8080 against 0xFF0000 differs by 0, 128 and 128, giving sqrt(32768)
                // ≈ 181.02.
                shade.distance = Math.sqrt((red * red + green * green + blue * blue).toDouble()).toFloat()
            }
            return shadeList.sortedBy { it.distance }
        }

        /**
         * Get the best matching item and its neighbors from the given flatten palette data.
         */
        fun getBestMatchAndNeighbors(paletteDatas: List<PaletteShadeData>): List<RecommendedProduct> {
            // Expects the input already sorted by sortPaletteDatas, because entry 0 is taken as
            // the best match. An empty input returns an empty list without calling Venus.
            if (paletteDatas.isEmpty()) {
                Log.debug(TAG, "[getBestMatchAndNeighbors] skuDatas is empty")
                return emptyList()
            }
            Log.debug(
                TAG,
                "[getBestMatchAndNeighbors] Collect color array for Venus. paletteDatas#size()=${paletteDatas.size}"
            )
            val colors = IntArray(paletteDatas.size) {
                paletteDatas[it].colorValue
            }

            Log.debug(TAG, "[getBestMatchAndNeighbors] Get neighbor shade result.")
            // Neighbor search always runs with match level 0, whatever level was used for sorting.
            val result = findNeighborShades(colors, 0)
            Log.debug(TAG, "[getBestMatchAndNeighbors] result=$result")

            val products: MutableList<RecommendedProduct> = ArrayList()

            //Add Cooler into shade list
            if (result.cooler_item_index >= 0 && result.cooler_item_delta_e <= 3) {
                // A neighbor is added only when its index is not negative and its delta E is at
                // most 3; for instance delta E 2.5 passes and 3.4 does not. The entry's distance
                // field is overwritten with that delta E.
                paletteDatas[result.cooler_item_index].run {
                    distance = result.cooler_item_delta_e
                    products.add(RecommendedProduct(skuGuid, paletteId, ShadeFinderCategory.COOLER))
                }
            }

            //Add Lighter into shade list
            if (result.lighter_item_index >= 0 && result.lighter_item_delta_e <= 3) {
                // Same rule as the cooler pick. One entry can appear under several categories if
                // Venus returns the same index for more than one.
                paletteDatas[result.lighter_item_index].run {
                    distance = result.lighter_item_delta_e
                    products.add(RecommendedProduct(skuGuid, paletteId, ShadeFinderCategory.LIGHTER))
                }
            }

            //Add Best match into shade list
            val bestShade = paletteDatas[0]
            // Uses the deltaE already stored on the first entry. The best match is dropped when it
            // is above 3, so the result may have neighbors but no BEST_MATCH.
            val bestDeltaE = bestShade.deltaE
            if (bestDeltaE <= 3) {
                products.add(RecommendedProduct(bestShade.skuGuid, bestShade.paletteId, ShadeFinderCategory.BEST_MATCH))
            }

            // Add Darker into shade list
            if (result.darker_item_index >= 0 && result.darker_item_delta_e <= 3) {
                // Same threshold and distance overwrite as the other neighbor picks.
                paletteDatas[result.darker_item_index].run {
                    distance = result.darker_item_delta_e
                    products.add(RecommendedProduct(skuGuid, paletteId, ShadeFinderCategory.DARKER))
                }
            }

            //Add Warmer into shade list
            if (result.warmer_item_index >= 0 && result.warmer_item_delta_e <= 3) {
                // Same threshold and distance overwrite as the other neighbor picks.
                paletteDatas[result.warmer_item_index].run {
                    distance = result.warmer_item_delta_e
                    products.add(RecommendedProduct(skuGuid, paletteId, ShadeFinderCategory.WARMER))
                }
            }

            Log.debug(TAG, "[getBestMatchAndNeighbors] Return result. products=$products")

            // Products come out in the order cooler, lighter, best match, darker, warmer, so index
            // 0 is not necessarily the best match.
            return products
        }


        @Throws(RuntimeException::class)
        private fun findNeighborShades(
            colors: IntArray,
            matchLevel: Int
        ): ShadeNeighborResult {
            // A fresh result object is filled in by Venus under the same lock used by
            // matchPaletteColors. A false return is turned into an exception rather than a partly
            // filled result.
            val venus = VenusModel.getVenusModel()
            val result = ShadeNeighborResult()
            synchronized(venus) {
                if (!venus.findNeighborShades(colors, matchLevel, result)) {
                    com.pf.common.utility.Log.error("ShadeFinderUtils", "Get shade finder neighbor shade result failed.")
                    throw RuntimeException("Can't get shade finder neighbor shade result.")
                }
            }
            return result
        }

        /**
         * Nothing runs until subscribed. Loading and matching then happen on the IO scheduler and
         * emit (SKU GUID, item GUID) for the first SKU with a best match, or two empty strings
         * when none has one. Matching failures arrive as the Single's error.
         */
        fun loadShadeFinderSkus(matchLevel: Int): Single<Pair<String, String>> {
            return Single
                .fromCallable(SupportedSkuLoader)
                .map(ShadeMatchMapper(matchLevel))
                .subscribeOn(Schedulers.io())
        }

        /**
         * Clears the stored SKU categories and the SKU white list before querying. This ensures
         * only SKUs matched in the current run end up stored and white-listed.
         */
        private object SupportedSkuLoader : Callable<List<SkuMetadata>> {
            override fun call(): List<SkuMetadata> {
                return loadSupportedSkus()
            }

            private fun loadSupportedSkus(): List<SkuMetadata> {
                shadeFinderSkuMap.clear()
                SkuUnit2.clearSkuWhiteList()

                // Queries skin toner SKUs that support the shade finder modes, with the
                // non-deleted flag taken from SkuUnit2.
                return SkuManager2
                    .getInstance().currentSkuManager()
                    .getSkusWithFilter(
                        SkuFilter.SkuQueryBuilder()
                            .setFeatureType(BeautyMode.SKIN_TONER.featureType.toString())
                            .setSupportedModes(SupportedMode.SHADE_FINDER_MODES)
                            .setNeedShowNonDeletedSku(SkuUnit2.isNeedShowNonDeletedSku())
                            .build()
                    )
            }
        }

        private class ShadeMatchMapper(val matchLevel: Int) : io.reactivex.functions.Function<List<SkuMetadata>, Pair<String, String>> {
            override fun apply(skus: List<SkuMetadata>): Pair<String, String> {
                return findFirstMatch(skus)
            }

            /**
             * Worked case: for SKUs A with no best match, B whose best match is item b2, and C
             * whose best match is item c1, the result is (B, b2). Both B and C are still stored
             * and white-listed.
             */
            private fun findFirstMatch(skus: List<SkuMetadata>): Pair<String, String> {
                var itemGuid = ""
                var skuGuid = ""
                var bestMatchFound = false

                if (!CollectionUtils.isEmpty(skus)) {
                    for (sku in skus) {
                        val paletteIds = mutableListOf<String>().apply {
                            // Perfect SKUs take their palette IDs from the skin toner feature
                            // list; other SKUs use the palettes registered under their own GUID.
                            if (SkuManager2.isPerfectSku(sku)) {
                                addAll(PanelDataCenter.getFeatureIDs(BeautyMode.SKIN_TONER, 1))
                            } else {
                                addAll(PanelDataCenter.getPaletteIds(sku.guid, emptyList()))
                            }
                        }

                        // Palettes are fetched by ID from PanelDataCenter, filtered by
                        // SkuUnit2.canShowSku.
                        val colorSamples = mutableListOf<YMKPrimitiveData.ColorSample>().apply {
                            paletteIds.forEach {
                                if (!SkuUnit2.canShowSku(it, SkuManager2.isPerfectSku(sku))) {
                                    add(PanelDataCenter.getPalette(it))
                                }
                            }
                        }

                        // Each SKU is flattened and sorted on its own, so shades are compared only
                        // within that SKU.
                        val datas = flattenSkuItems(sku, colorSamples)
                        val shadeDatas = sortPaletteDatas(matchLevel, datas)
                        // Build map to store "All shade finder items" (Darker, Cooler, Best match, Lighter, Warmer) for the SKU
                        val skuCategories = LinkedHashMap<String, MutableList<ShadeFinderCategory>>()
                        val products = getBestMatchAndNeighbors(shadeDatas)
                        // Groups categories by item GUID, so an item chosen for more than one
                        // category collects all of them in product order.
                        products.forEach { product ->
                            val categories = skuCategories[product.itemGuid]
                            if (CollectionUtils.isEmpty(categories)) {
                                skuCategories[product.itemGuid] = mutableListOf(product.category)
                            } else {
                                categories?.add(product.category)
                            }
                        }

                        // Empty when no candidate passed the delta E thresholds.
                        val tempSkuGuid = if (!CollectionUtils.isEmpty(products)) {
                            products[0].skuGuid
                        } else {
                            ""
                        }
                        // SKUs without a BEST_MATCH are neither stored nor white-listed, even when
                        // they have neighbor picks.
                        if (TextUtils.isEmpty(tempSkuGuid) || !hasBestMatch(skuCategories)) {
                            continue
                        }

                        // Only the first qualifying SKU sets the returned pair, but the loop keeps
                        // going so that every qualifying SKU is stored below.
                        if (!bestMatchFound) {
                            bestMatchFound = true
                            skuGuid = tempSkuGuid
                            itemGuid = findBestMatchKey(skuCategories)
                        }

                        // Because the loader cleared the map first, a SKU GUID listed twice keeps
                        // the categories from its first occurrence.
                        storeSkuCategories(tempSkuGuid, skuCategories)
                        SkuUnit2.addSkuToWhiteList(tempSkuGuid)
                    }
                }

                return Pair(skuGuid, itemGuid)
            }
        }

        /**
         * getBestMatchAndNeighbors adds at most one BEST_MATCH, so at most one key matches here.
         * The empty string is not reached once hasBestMatch has passed.
         */
        private fun findBestMatchKey(map: Map<String, List<ShadeFinderCategory>>): String {
            for ((key, value) in map) {
                if (value.contains(ShadeFinderCategory.BEST_MATCH)) {
                    return key
                }
            }
            return ""
        }

        /**
         * True when any item's category list contains BEST_MATCH.
         */
        private fun hasBestMatch(map: Map<String, List<ShadeFinderCategory>>): Boolean {
            return map.filter { it.value.contains(ShadeFinderCategory.BEST_MATCH) }.isNotEmpty()
        }

        /**
         * Orders entries by ascending index. Entries built by flattenSkuItems all start at index
         * 0.
         */
        private class PaletteIndexComparator : Comparator<PaletteShadeData> {
            override fun compare(o1: PaletteShadeData, o2: PaletteShadeData): Int {
                return o1.index.compareTo(o2.index)
            }
        }
    }
}
