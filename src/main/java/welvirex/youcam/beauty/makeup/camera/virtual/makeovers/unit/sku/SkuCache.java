/*
 * Keeps one pattern and palette pair per SKU in a map keyed by the metadata's GUID, so two
 * metadata objects with the same GUID share one entry. Callers store a pair with put and read
 * either half back through getPrimary or getSecondary. An unknown GUID makes both getters return
 * null, and clear empties the whole cache.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

import java.util.HashMap;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;

/**
 *  Caches the pattern and palette for each SKU, keyed by its metadata
 */
final class SkuCache {

    private final Map<String, CacheEntry> entries = new HashMap<>();

    /**
     * A later put with the same GUID replaces the earlier pair.
     */
    void put(SkuMetadata entry, CacheEntry data) {
        this.entries.put(entry.getGuid(), data);
    }

    /**
     * Uses get instead of containsKey, so a GUID that was stored with null data counts as absent.
     */
    boolean contains(SkuMetadata entry) {
        return this.entries.get(entry.getGuid()) != null;
    }

    SkuUnit2.Pattern2 getPrimary(SkuMetadata entry) {
        final CacheEntry data = this.entries.get(entry.getGuid());
        return data != null ? data.primary : null;
    }

    SkuUnit2.Palette getSecondary(SkuMetadata entry) {
        final CacheEntry data = this.entries.get(entry.getGuid());
        return data != null ? data.secondary : null;
    }

    void clear() {
        this.entries.clear();
    }

    static class CacheEntry {
        SkuUnit2.Pattern2 primary;
        SkuUnit2.Palette secondary;

        CacheEntry(SkuUnit2.Pattern2 primary, SkuUnit2.Palette secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }
    }

}
