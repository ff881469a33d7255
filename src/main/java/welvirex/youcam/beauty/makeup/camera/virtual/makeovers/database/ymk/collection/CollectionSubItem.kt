/*
 * Holds one collection sub-item row with every field defaulting to an empty string, and maps each
 * field to its matching column name in ContentValues for storage.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.collection

import android.content.ContentValues

class CollectionSubItem(
        val collectionGUID: String = "",
        val apiType: String = "",
        val type: String = "",
        val GUID: String = "",
        val skuGUID: String = "",
        private val skuItemGUID: String = "",
        private val collectionSubItemMeta: String = "") {

    internal fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("CollectionGUID", collectionGUID)
        values.put("ApiType", apiType)
        values.put("Type", type)
        values.put("GUID", GUID)
        values.put("SkuGUID", skuGUID)
        values.put("SkuItemGUID", skuItemGUID)
        values.put("CollectionSubItemMeta", collectionSubItemMeta)
        return values
    }

    companion object {
        /**
         * Shared instance built from the defaults, so every column it yields is an empty string.
         */
        val EMPTY = CollectionSubItem()
    }
}
