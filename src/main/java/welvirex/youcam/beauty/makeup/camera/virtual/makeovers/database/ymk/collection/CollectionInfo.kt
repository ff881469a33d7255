/*
 * Holds one collection row (a guid, metadata text and a read flag) and converts it to
 * ContentValues keyed by the column names the DAO reads back, storing the flag as 1 or 0.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.collection

import android.content.ContentValues

class CollectionInfo {
    val collectionGuid: String
    val collectionMeta: String
    val isRead: Boolean

    constructor(collectionGUID: String, collectionMeta: String, isRead: Boolean) {
        this.collectionGuid = collectionGUID
        this.collectionMeta = collectionMeta
        this.isRead = isRead
    }

    internal fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("CollectionGUID", collectionGuid)
        values.put("CollectionMeta", collectionMeta)
        values.put("is_read", if (isRead) 1 else 0)
        return values
    }
}
