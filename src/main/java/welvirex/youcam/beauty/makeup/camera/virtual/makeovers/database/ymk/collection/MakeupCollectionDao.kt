/*
 * Reads and writes rows of the MakeupCollection table as CollectionInfo objects through static
 * methods that each take an open database. Reads map the CollectionGUID, CollectionMeta and
 * is_read columns back into objects, treating any positive is_read as read. After logging, reads
 * turn failures into an empty list or null. Writes use the table name returned by
 * YmkDatabaseHelper.queryString: insert rethrows failures, while deleteByIds, markAsRead and
 * update report them as false.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.collection

import com.pf.common.utility.ExceptionUtils
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.pf.common.io.IO
import com.pf.common.utility.Log
import com.pf.ymk.template.Contract
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.CursorHelper

class MakeupCollectionDao {
    companion object {
        @JvmStatic
        fun getAll(db: SQLiteDatabase): Collection<CollectionInfo> {
            // Declared outside try so that finally can close it even when the query or a column
            // read throws.
            var cursor: Cursor? = null
            try {
                cursor = db.query("MakeupCollection", Contract.MakeupCollection.getAllColumns(), null, null, null, null, null, null)
                // An empty table gives an empty list rather than null.
                if (!CursorHelper.moveToFirst(cursor)) {
                    return emptyList()
                }
                val result = ArrayList<CollectionInfo>()
                do {
                    val guid = cursor.getString(cursor.getColumnIndex("CollectionGUID"))
                    val meta = cursor.getString(cursor.getColumnIndex("CollectionMeta"))
                    // Any value above 0 counts as read, matching the 1 written by toContentValues.
                    val isRead = cursor.getInt(cursor.getColumnIndex("is_read")) > 0
                    result.add(CollectionInfo(guid, meta, isRead))
                } while (cursor.moveToNext())
                return result
            } catch (t: Throwable) {
                Log.error("MakeupCollectionInfoDao", "getAll failed", t)
            } finally {
                IO.closeQuietly(cursor)
            }
            // Reached only after a caught failure, so a partly built list is dropped.
            return emptyList()
        }

        @JvmStatic
        internal fun getById(db: SQLiteDatabase, id: String): CollectionInfo? {
            var cursor: Cursor? = null
            try {
                // Filters by guid through a bound argument and caps the rows with
                // AlbumRepository.QUERY_LIMIT; only the first row is read.
                cursor = db.query("MakeupCollection", Contract.MakeupCollection.getAllColumns(), "CollectionGUID=?", arrayOf(id), null, null, null, AlbumRepository.QUERY_LIMIT)
                if (!CursorHelper.moveToFirst(cursor)) {
                    return null
                }
                val guid = cursor.getString(cursor.getColumnIndex("CollectionGUID"))
                val meta = cursor.getString(cursor.getColumnIndex("CollectionMeta"))
                val isRead = cursor.getInt(cursor.getColumnIndex("is_read")) > 0
                return CollectionInfo(guid, meta, isRead)
            } catch (t: Throwable) {
                Log.error("MakeupCollectionInfoDao", "getById id: " + id, t)
            } finally {
                IO.closeQuietly(cursor)
            }

            return null
        }


        @JvmStatic
        internal fun insert(db: SQLiteDatabase, info: CollectionInfo): CollectionInfo? {
            val values = info.toContentValues()

            try {
                Log.verbose("MakeupCollectionInfoDao", "db.insert to MakeupCollection: " + values)
                // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a negative
                // id gives null. On success the same info object that was passed in is returned,
                // not a reread row.
                val id = db.insert(YmkDatabaseHelper.queryString(db, "MakeupCollection"), null, values)
                if (id < 0) {
                    Log.error("MakeupCollectionInfoDao", "db.insert failed. id: " + id)
                    return null
                }
            } catch (t: Throwable) {
                Log.error("MakeupCollectionInfoDao", "db.insert exception: " + t.message)
                // The result of ExceptionUtils.propagate is thrown, so a failure here reaches the
                // caller instead of becoming null or false.
                throw ExceptionUtils.propagate(t)
            }

            return info
        }

        @JvmStatic
        internal fun deleteByIds(db: SQLiteDatabase, ids: List<String>): Boolean {
            try {
                // The guids are spliced into the SQL text through CursorHelper.toInClause instead
                // of bound arguments. True is returned whenever execSQL does not throw, even if no
                // row matched.
                val cmd = "DELETE FROM " + YmkDatabaseHelper.queryString(db, "MakeupCollection") + " WHERE CollectionGUID IN (" + CursorHelper.toInClause(ids) + ")"
                db.execSQL(cmd)
            } catch (t: Throwable) {
                Log.error("MakeupCollectionInfoDao", "delete by ids", t)
                return false
            }

            return true
        }

        @JvmStatic
        internal fun markAsRead(db: SQLiteDatabase, id: String): Boolean {
            try {
                val values = ContentValues()
                values.put("is_read", true)
                val rowAffected = db.update(YmkDatabaseHelper.queryString(db, "MakeupCollection"), values, "CollectionGUID=?",
                        arrayOf(id))
                // False when no row has that guid, as well as on error.
                return rowAffected > 0
            } catch (t: Throwable) {
                Log.error("MakeupCollectionInfoDao", "setMakeupCollectionIsRead", t)
                return false
            }
        }

        @JvmStatic
        internal fun update(db: SQLiteDatabase, info: CollectionInfo): Boolean {
            try {
                Log.debug("MakeupCollectionInfoDao", "begin update makeup collection: " + info.collectionGuid)
                val values = info.toContentValues()
                // Rewrites all three columns, including CollectionGUID with its own value. When
                // the guid is absent, no row is inserted and false is returned.
                val rowAffected = db.update(YmkDatabaseHelper.queryString(db, "MakeupCollection"), values, "CollectionGUID=?", arrayOf(info.collectionGuid))
                Log.debug("MakeupCollectionInfoDao", "begin update makeup collection: " + info.collectionGuid + " success: " + (rowAffected > 0))
                return rowAffected > 0
            } catch (t: Throwable) {
                Log.error("MakeupCollectionInfoDao", "update makeup collection error", t)
            }

            return false
        }
    }
}
