/*
 * Fetches collage templates for a SKU, event and brand and downloads their files into a "collage"
 * folder under the download folder. The list is read page by page through the product-list request
 * until a page comes back short. Each entry is then downloaded in order and registered with
 * CollageTemplateSource. Only when every download succeeds are the download time and the template
 * version saved and the confirm listener called. A synchronized set of SKU/event/brand keys marks
 * the downloads that are running, and a PreferenceStore keeps the last download time under the
 * same key.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.download.FileDownloadRequest;
import com.pf.common.network.report.DownloadCompleteReport;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.CollageEntity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CategoryType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CollageLayoutType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.ContentQuery;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.OrderType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.collageBasicView.CollageTemplateSource;

/**
 * The collage (frame) templates of a SKU, an event or a brand: their list from the server, the
 * download of their files into the collage folder, when that last happened, and which downloads
 * are running.
 */
public final class CollageTemplateRequest {
    /**
     * Used as the row count of each page request and as the test for the last page: a page with
     * fewer rows ends the paging.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Shared across threads. The add happens on the caller's thread and the remove in doFinally on
     * the stream's thread, so the set must be synchronized.
     */
    private static final Set<String> REQUESTING = Collections.synchronizedSet(new HashSet<>());

    private CollageTemplateRequest() {
    }

    public interface CollageDownloadCallback {
        void onDownloaded(long skuId, String brandId, CollageDownloadResult result);
    }

    public static final class CollageDownloadResult {
        private final Throwable error;

        CollageDownloadResult(Throwable error) {
            this.error = error;
        }

        public boolean isSuccess() {
            return error == null;
        }
    }

    /** Downloads the templates of the SKU (or event, or brand) and tells the callback, if any; the listener confirms a finished download. */
    public static void request(final long skuId, final String eventId, final String brandId,
                               final CollageDownloadCallback callback, final ConsultationModeUnit.ActionListener confirmListener) {
        // The same key text is used by isRequesting and by the last-modified store, so all three
        // must build it through key().
        final String key = key(skuId, eventId, brandId);
        // The key is added before subscribing, so isRequesting is already true while the first
        // page is being fetched.
        REQUESTING.add(key);
        // The version is read from preferences now and stored again only after every file
        // downloads. doFinally removes the key on both success and error.
        downloadTemplates(skuId, eventId, brandId, confirmListener, PreferenceHelper.getCollageTemplateVersion())
                .doFinally(() -> REQUESTING.remove(key))
                .subscribe(files -> notify(callback, skuId, brandId, null),
                        error -> notify(callback, skuId, brandId, error));
    }

    /**
     * A null callback is allowed and skipped. A null error means success, as
     * CollageDownloadResult.isSuccess shows.
     */
    private static void notify(CollageDownloadCallback callback, long skuId, String brandId, Throwable error) {
        if (callback != null) {
            callback.onDownloaded(skuId, brandId, new CollageDownloadResult(error));
        }
    }

    /**
     * True only between request() adding the key and the stream ending. Downloads started directly
     * through downloadTemplates are not tracked here.
     */
    public static boolean isRequesting(long skuId, String eventId, String brandId) {
        return REQUESTING.contains(key(skuId, eventId, brandId));
    }

    /** The template files of the SKU, event or brand, fetched into the collage folder; the time is kept for CollageLastModifiedDateHelper. */
    public static Single<List<File>> downloadTemplates(final long skuId, final String eventId, final String brandId,
                                                     final ConsultationModeUnit.ActionListener confirmListener, final String version) {
        // concatMapSingle downloads one file at a time in list order. If any download fails, the
        // whole Single fails, so the time and version are not saved and the listener is not
        // called, though files registered before the failure stay registered.
        return fetchAllPages(0, skuId, eventId, brandId)
                .flatMap(entities -> Observable.fromIterable(entities)
                        .concatMapSingle(entity -> downloadFile(entity)
                                .doOnSuccess(file -> CollageTemplateSource.getInstance().addDownloaded(skuId, brandId, entity, file)))
                        .toList())
                .doOnSuccess(files -> {
                    // The time is the local clock when the last file finished, not a server time.
                    CollageLastModifiedDateHelper.setLastModified(skuId, eventId, brandId, System.currentTimeMillis());
                    PreferenceHelper.setCollageTemplateVersion(version);
                    if (confirmListener != null) {
                        confirmListener.onConfirm();
                    }
                });
    }

    /**
     * Recursive paging example: offset 0 returns 100 rows, offset 100 returns 37, so the result
     * holds 137. With exactly 200 rows, a third request at offset 200 returns 0 and ends the
     * paging.
     */
    private static Single<List<CollageEntity>> fetchAllPages(final int offset, final long skuId, final String eventId, final String brandId) {
        return new CollageByBrandRequest(offset, skuId, eventId, brandId).execute()
                .flatMap(page -> {
                    final List<CollageEntity> all = new ArrayList<>(page);
                    // An empty page also ends here and adds nothing.
                    if (page.size() < PAGE_SIZE) {
                        return Single.just(all);
                    }
                    // The next offset moves forward by the number of rows actually returned.
                    return fetchAllPages(offset + page.size(), skuId, eventId, brandId)
                            .map(rest -> {
                                all.addAll(rest);
                                return all;
                            });
                });
    }

    /**
     * The file is named after the entity id, so downloading the same template again targets the
     * same path.
     */
    private static Single<File> downloadFile(CollageEntity entity) {
        return new FileDownloadRequest()
                .setUri(entity.getUri())
                .setDestination(new File(getFolder(), entity.getId() + ".zip"))
                .setNetworkTaskManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                .asSingle()
                .map(DownloadCompleteReport::getFile);
    }

    /**
     * Deletes the folder first, then clears every stored download time, so getLastModified returns
     * 0 for every key afterwards.
     */
    public static void deleteDownloadContent() {
        FileUtils.deleteRecursively(getFolder());
        CollageLastModifiedDateHelper.STORE.clearNow();
    }

    private static File getFolder() {
        return new File(DownloadFolderHelper.getDownloadFolder(), "collage");
    }

    /**
     * Fields are joined with "/". A null eventId becomes the text "null", so SKU 12 with no event
     * and brand "b1" gives "12/null/b1".
     */
    private static String key(long skuId, String eventId, String brandId) {
        return skuId + "/" + eventId + "/" + brandId;
    }

    /** The collages of a brand (or of a SKU or event of it), one page from offset on. */
    public static final class CollageByBrandRequest {
        private final int offset;
        private final long skuId;
        private final String eventId;
        private final String brandId;

        public CollageByBrandRequest(int offset, long skuId, String eventId, String brandId) {
            this.offset = offset;
            this.skuId = skuId;
            this.eventId = eventId;
            this.brandId = brandId;
        }

        public Single<Collection<CollageEntity>> execute() {
            // Asks for collages, newest first, with no layout filter.
            ContentQuery query = new ContentQuery(CategoryType.COLLAGES, OrderType.LATEST, CollageLayoutType.NONE);
            // The request goes through the network cache, runs on the io scheduler, and is copied
            // into a new ArrayList of the reply's templates.
            return NetworkCacheRequests.request(
                    ProductRequests.productListRequest(query, offset, PAGE_SIZE, skuId, false, eventId, brandId, String.valueOf(TemplateUtils.TEMPLATE_VERSION)),
                    ProductRequests.productListConverter())
                    .buildSingle(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                    .map(response -> new ArrayList<>(response.getTemplates()));
        }
    }

    /** The collages of the given guids, as the brand offers them. */
    public static final class CollageByIdsRequest {
        private final List<String> guids;
        private final String brandId;

        public CollageByIdsRequest(List<String> guids, String brandId) {
            this.guids = guids;
            this.brandId = brandId;
        }

        public Single<Collection<CollageEntity>> execute() {
            // Uses the current template version so the server answers for the content format this
            // app reads.
            return RequestBuilderHelper.getGuidsForBrand(guids, brandId, String.valueOf(TemplateUtils.TEMPLATE_VERSION))
                    .buildSingle(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                    .map(response -> new ArrayList<>(response.getTemplates()));
        }
    }

    /** When the collages of a SKU (or store), event and brand were last downloaded; 0 before that. */
    public static final class CollageLastModifiedDateHelper {
        /**
         * Shared by the last-modified helper and deleteDownloadContent, which clears it whole.
         */
        static final PreferenceStore STORE = new PreferenceStore("CollageLastModifiedDateHelper");

        public static long getLastModified(long skuId, String eventId, String brandId) {
            return STORE.getLong(key(skuId, eventId, brandId), 0L);
        }

        static void setLastModified(long skuId, String eventId, String brandId, long time) {
            STORE.put(key(skuId, eventId, brandId), time);
        }
    }
}
