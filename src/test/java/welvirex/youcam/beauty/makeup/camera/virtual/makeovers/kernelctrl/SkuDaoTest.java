/*
 * Stores one SKU's metadata for locale en_US and reads it back through getValidSkuMetadata at
 * different times and locales. It then marks the SKU deleted and exercises the separate SKU status
 * queries.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuDao;

/** SKUs the server lists are kept per locale and read back only while they may be shown. */
@RunWith(RobolectricTestRunner.class)
public class SkuDaoTest {

    @Test
    public void storedSkuIsReadBackWhileValid() throws Exception {
        SQLiteDatabase db = YmkDatabaseHelper.getWritableDatabase2();
        // endDate is 1000, which makes 999 a time within the SKU's validity and 1001 a time after
        // it.
        JSONObject json = new JSONObject("{\"skuGUID\":\"S1\",\"lastModified\":5,\"type\":\"lipstick\",\"endDate\":1000,"
                + "\"items\":[{\"itemGUID\":\"I1\",\"name\":\"Red\"}]}");
        SkuMetadata metadata = new SkuMetadata(json, "US");
        SkuDao.SkuMetadataQueries.insert(db, metadata, "en_US", json, "DOWNLOAD");

        SkuMetadata stored = SkuDao.SkuMetadataQueries.getValidSkuMetadata(db, "S1", 999, "en_US");
        assertTrue(stored.isSame(metadata));
        assertEquals("DOWNLOAD", stored.getStatus());
        assertEquals("Red", stored.getSkuChoices().get(0).getName());
        // At time 1001, which is past endDate 1000, no SKU is expected.
        assertNull(SkuDao.SkuMetadataQueries.getValidSkuMetadata(db, "S1", 1001, "en_US"));
        // The row was stored for en_US, so a lookup for de_DE is expected to find nothing.
        assertNull(SkuDao.SkuMetadataQueries.getValidSkuMetadata(db, "S1", 999, "de_DE"));

        SkuDao.SkuMetadataQueries.markAsDeleted(db, Collections.singletonList("S1"));
        // Once marked deleted, S1 is no longer returned as valid, and it is listed among the
        // removable ids instead.
        assertNull(SkuDao.SkuMetadataQueries.getValidSkuMetadata(db, "S1", 999, "en_US"));
        assertEquals(Collections.singletonList("S1"), SkuDao.SkuMetadataQueries.getRemovableIds(db));

        // The status queries work on their own rows, separate from the metadata stored above, so
        // none exist yet.
        assertFalse(SkuDao.SkuStatusQueries.hasSkuStatus(db));
        SkuDao.SkuStatusQueries.insert(db, metadata, "en_US", json);
        assertTrue(SkuDao.SkuStatusQueries.exists(db, "S1", "en_US"));
        SkuDao.SkuStatusQueries.remove(db, "S1", "en_US");
        assertFalse(SkuDao.SkuStatusQueries.hasSkuStatus(db));
    }
}
