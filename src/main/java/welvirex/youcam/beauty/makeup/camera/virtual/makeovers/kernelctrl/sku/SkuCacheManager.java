/*
 * Caches ready SKUs in memory, with one SkuRepository per language holding SkuInfo entries by guid
 * plus the downloaders and processing streams running for them. getRepository creates a language's
 * repository lazily under the manager's lock, while findRepository only looks one up. evict and
 * clear act across every language. A repository is filled from the database by load or restore,
 * which take only rows marked downloaded. Each repository guards its three maps with its own
 * monitor, separate from the manager's lock, which getLock hands out.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;
import com.pf.ymk.model.ItemSubType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import io.reactivex.Observable;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;

/**
 * SkuManager2's memory cache: one repository of ready SKUs per language, with the downloads and
 * the processing streams running for them.
 */
final class SkuCacheManager {
    private final SkuManager2 skuManager;
    /**
     * Serializes getRepository, so a language asked for by two threads at once gets a single
     * repository.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * This is a concurrent map because findRepository, evict and clear read it without taking the
     * lock.
     */
    private final Map<String, SkuRepository> repositories = new ConcurrentHashMap<>();

    SkuCacheManager(SkuManager2 skuManager) {
        this.skuManager = skuManager;
    }

    Lock getLock() {
        return lock;
    }

    /** The language's repository, made empty on first use. */
    SkuRepository getRepository(String language) {
        lock.lock();
        try {
            // The lookup and the insert run as one step under the lock. Otherwise two threads
            // could each create a repository, and one of them would be lost together with whatever
            // was put into it.
            SkuRepository repository = repositories.get(language);
            if (repository == null) {
                repository = new SkuRepository(language);
                repositories.put(language, repository);
            }
            return repository;
        } finally {
            lock.unlock();
        }
    }

    /** The language's repository, or null when it was never prepared. */
    SkuRepository findRepository(String language) {
        // This takes no lock and creates nothing, so a language never prepared gives null.
        return repositories.get(language);
    }

    void prepare(Iterable<String> languages) {
        for (String language : languages) {
            // Only empty repositories are made here, and nothing is loaded from the database.
            getRepository(language);
        }
    }

    void evict(Iterable<String> skuGuids) {
        for (SkuRepository repository : repositories.values()) {
            // Removes the guids from each language's cache. Their downloader and processing
            // entries stay.
            repository.evict(skuGuids);
        }
    }

    void clear() {
        // Later getRepository calls start with empty repositories, while code already holding an
        // old repository keeps using it.
        repositories.clear();
    }

    static final class SkuRepository {
        private final String language;
        /**
         * Insertion order is kept, and getGuids and getSkuMetadataList return it. Putting an
         * existing guid again replaces the value but keeps the guid's original position.
         */
        private final Map<String, SkuInfo> skus = new LinkedHashMap<>();
        private final Map<String, SkuDownloader> downloaders = new HashMap<>();
        private final Map<String, Observable<SkuResult<String>>> processing = new HashMap<>();

        SkuRepository(String language) {
            this.language = language;
        }

        /** Fills the repository with the language's downloaded SKUs of the database. */
        void load() {
            final SQLiteDatabase database = YmkDatabaseHelper.getReadableDatabase2();
            // getSkuGuids already leaves out rows marked deleted, and the check below also drops
            // SKUs not yet downloaded.
            for (String guid : SkuDao.SkuMetadataQueries.getSkuGuids(database, language)) {
                final SkuMetadata metadata = SkuDao.SkuMetadataQueries.get(database, guid, language);
                if (metadata != null && metadata.isDownloaded()) {
                    // An entry with the same guid is replaced.
                    put(SkuManager2.createSkuInfo(metadata, language));
                }
            }
        }

        /** Brings back the SKUs whose deleted mark was taken away. */
        void restore(Iterable<String> skuGuids) {
            final SQLiteDatabase database = YmkDatabaseHelper.getReadableDatabase2();
            for (String guid : skuGuids) {
                final SkuMetadata metadata = SkuDao.SkuMetadataQueries.get(database, guid, language);
                if (metadata != null && metadata.isDownloaded()) {
                    put(SkuManager2.createSkuInfo(metadata, language));
                }
            }
        }

        synchronized void put(SkuInfo skuInfo) {
            skus.put(skuInfo.getMetadata().getGuid(), skuInfo);
        }

        /** Keeps the SKU's files but takes its newer metadata. */
        synchronized void retain(SkuMetadata metadata) {
            final SkuInfo skuInfo = skus.get(metadata.getGuid());
            if (skuInfo != null) {
                // The cached image and dfp zips are carried over to the new metadata along with
                // its extra info. A guid that isn't cached is not added.
                skus.put(metadata.getGuid(),
                        new SkuInfo(metadata, skuInfo.getImageZip(), skuInfo.getDfpZip(), metadata.getExtraInfo()));
            }
        }

        /** Drops the SKUs; without force only those whose version changed. */
        synchronized void remove(Collection<SkuMetadata> metadataList, boolean force) {
            for (SkuMetadata metadata : metadataList) {
                final SkuInfo skuInfo = skus.get(metadata.getGuid());
                // A cached SKU whose stored metadata isSame as the given one stays unless force is
                // set. One that differs is dropped either way, and guids not in the cache are
                // skipped.
                if (skuInfo != null && (force || !skuInfo.getMetadata().isSame(metadata))) {
                    skus.remove(metadata.getGuid());
                }
            }
        }

        synchronized void evict(Iterable<String> skuGuids) {
            for (String guid : skuGuids) {
                skus.remove(guid);
            }
        }

        synchronized boolean contains(String guid) {
            return skus.containsKey(guid);
        }

        /** Whether this version of the SKU is in the repository. */
        synchronized boolean isReady(SkuMetadata metadata) {
            final SkuInfo skuInfo = skus.get(metadata.getGuid());
            // Returns false when the guid is missing, and also when the cached metadata is not
            // isSame as the given one.
            return skuInfo != null && skuInfo.getMetadata().isSame(metadata);
        }

        synchronized List<String> getGuids() {
            // Returns a copy, so callers can iterate it outside the monitor.
            return new ArrayList<>(skus.keySet());
        }

        synchronized SkuInfo getSkuInfo(String guid, boolean missingAllowed) {
            final SkuInfo skuInfo = skus.get(guid);
            if (skuInfo == null && !missingAllowed) {
                // A missing SKU that wasn't expected is only logged, and null is still returned.
                Log.error("SkuCacheManager", "sku " + guid + " is not in the " + language + " cache");
            }
            return skuInfo;
        }

        /** The SKU's metadata; the special guids give their shared metadata, a missing SKU NO_SKU_METADATA. */
        SkuMetadata getSkuMetadata(String guid, boolean missingAllowed) {
            // The three shared guids are answered before the cache is consulted. Only getSkuInfo
            // below takes the repository monitor.
            if (SkuManager2.PERFECT_SKU_METADATA.getGuid().equals(guid)) {
                return SkuManager2.PERFECT_SKU_METADATA;
            }
            if (SkuManager2.NO_SKU_ID_METADATA.getGuid().equals(guid)) {
                return SkuManager2.NO_SKU_ID_METADATA;
            }
            if (SkuManager2.SKU_SET_METADATA.getGuid().equals(guid)) {
                return SkuManager2.SKU_SET_METADATA;
            }
            final SkuInfo skuInfo = getSkuInfo(guid, missingAllowed);
            // A missing SKU yields NO_SKU_METADATA instead of null.
            return skuInfo != null ? skuInfo.getMetadata() : SkuManager2.NO_SKU_METADATA;
        }

        /** The type's SKUs of the given subtypes (none: any), in the order they came in. */
        synchronized List<SkuMetadata> getSkuMetadataList(String typeId, boolean validOnly, Collection<ItemSubType> subTypes) {
            final List<SkuMetadata> result = new ArrayList<>();
            for (SkuInfo skuInfo : skus.values()) {
                final SkuMetadata metadata = skuInfo.getMetadata();
                // validOnly drops SKUs that isOutOfDate reports, and matchesSubTypes decides the
                // subtype filter.
                if (typeId.equals(metadata.getType()) && SkuManager2.matchesSubTypes(metadata, subTypes)
                        && !(validOnly && SkuManager2.isOutOfDate(metadata, false))) {
                    result.add(metadata);
                }
            }
            return result;
        }

        /** Among the candidates, the type's SKU of the given style name, or NO_SKU_METADATA. */
        synchronized SkuMetadata findSkuMetadataInCollection(String typeId, String styleName, Collection<String> candidates) {
            // Candidates are tried in their given order, so the first one matching both type and
            // style name wins.
            for (String guid : candidates) {
                final SkuInfo skuInfo = skus.get(guid);
                if (skuInfo != null && typeId.equals(skuInfo.getMetadata().getType())
                        && styleName.equals(skuInfo.getStyleName())) {
                    return skuInfo.getMetadata();
                }
            }
            return SkuManager2.NO_SKU_METADATA;
        }

        synchronized SkuDownloader getDownloader(String guid) {
            return downloaders.get(guid);
        }

        /**
         * Holds one downloader per guid, and a new one replaces the old.
         */
        synchronized void putDownloader(String guid, SkuDownloader downloader) {
            downloaders.put(guid, downloader);
        }

        synchronized void removeDownloader(String guid) {
            downloaders.remove(guid);
        }

        /**
         * A guid counts as downloading for as long as its entry exists, so removeDownloader must
         * run when the download ends.
         */
        synchronized boolean isDownloading(String guid) {
            return downloaders.containsKey(guid);
        }

        synchronized Observable<SkuResult<String>> getProcessing(String guid) {
            return processing.get(guid);
        }

        synchronized void putProcessing(String guid, Observable<SkuResult<String>> observable) {
            // Holds one stream per guid, and a new one replaces the old.
            processing.put(guid, observable);
        }

        synchronized void removeProcessing(String guid) {
            processing.remove(guid);
        }
    }
}
