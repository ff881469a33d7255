/*
 * Wraps one generic SKU download run as a cancellable unit. The constructor builds a downloader
 * from the category response and options, then a stream that requests SKUs on
 * SkuManager2.skuScheduler and refreshes the status caches and language preference from each
 * result. On success it downloads series logos and then SKU metadata through the SkuManager2. If
 * the manager's genericSkuBlocked flag is set or the query fails, it emits one failed SkuResult
 * instead. Cancelling marks this token and cancels the downloader, and the ids of the last
 * successful query stay readable through getSkuIds.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import com.google.common.collect.Collections2;
import com.pf.common.utility.Log;

import io.reactivex.CompletableSource;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CancellationException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ProductItemInfoUnit;

final class GenericSkuDownload implements CancellationToken {
    private final SkuRequestOptions options;
    final io.reactivex.Observable<SkuResult<String>> downloadMaybe;
    private final CategoryResponse response;
    private final SkuDownloader2 downloader;
    private final SkuManager2 skuManager;
    /**
     * Empty until a successful query calls setSkuIds, so callers never get null.
     */
    private Collection<String> skuIds = Collections.emptyList();
    private volatile boolean cancelled;

    GenericSkuDownload(SkuManager2 skuManager, CategoryResponse response, SkuRequestOptions options, boolean needCover) {
        this.skuManager = skuManager;
        this.downloader = createDownloader(response, options, needCover);
        // Needs downloader already assigned, since createDownloadMaybe reads the field; options
        // and response are read only when the stream runs, after construction.
        this.downloadMaybe = createDownloadMaybe();
        this.options = options;
        this.response = response;
    }

    void setSkuIds(Collection<SkuMetadata> metas) {
        // A lazy view: getGuid runs on each read, and later changes to metas show through.
        this.skuIds = Collections2.transform(metas, SkuMetadata::getGuid);
    }

    public void cancel() {
        // Only the first call forwards cancel to the downloader; later calls do nothing.
        if (!cancelled) {
            this.cancelled = true;
            this.downloader.cancel();
        }
    }

    String getLanguage() {
        return options.language;
    }

    Collection<String> getSkuIds() {
        return this.skuIds;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    private static SkuDownloader2 createDownloader(CategoryResponse response, SkuRequestOptions options, boolean needCover) {
        return SkuDownloader2.create(response, options.language, needCover, options.country);
    }

    private io.reactivex.Observable<SkuResult<String>> createDownloadMaybe() {
        return this.buildDownloadMaybe(this.downloader);
    }

    private io.reactivex.Observable<SkuResult<String>> buildDownloadMaybe(SkuDownloader2 downloader) {
        Log.debug("SkuManager", " create download generic sku observable");
        // cacheSkuResult runs on every result, failed or not, before onQueryResult branches on
        // success.
        return downloader.request(SkuManager2.skuScheduler).map(this::cacheSkuResult)
                .toObservable().flatMap(skuResult -> this.onQueryResult(downloader, skuResult));
    }

    private SkuResult cacheSkuResult(SkuResult result) throws Exception {
        SkuResponseProcessor.updateSkuCaches(this.response);
        SkuHelper.setSkuPreference(new SkuRecorder(Collections.singleton(this.options.language)));
        return result;
    }

    private io.reactivex.ObservableSource onQueryResult(SkuDownloader2 downloader, SkuResult result) throws Exception {
        if (result.isSuccess()) {
            if (this.skuManager.genericSkuBlocked.get()) {
                Log.debug("SkuManager", " query skumetadata failed, return error");
                // A block turns a successful query into a result carrying a CancellationException
                // rather than an onError signal.
                return io.reactivex.Observable.just(new SkuResult(new CancellationException()));
            } else {
                SkuDownloader2.SkuDownloadResult downloadResult = (SkuDownloader2.SkuDownloadResult)result.getValue();
                this.setSkuIds(downloadResult.skus);
                Log.debug("SkuManager", "begin download sku series logo");
                // Logo failures are swallowed by completeOnError so the metadata download still
                // runs; its options copy these with the request id set to the downloader's query
                // language.
                return ProductItemInfoUnit.downloadSkuSeriesLogos(downloadResult.skus).onErrorResumeNext(GenericSkuDownload::completeOnError).doOnComplete(GenericSkuDownload::logSeriesLogoFinished).andThen(this.skuManager.downloadSkuMetadata(downloadResult.skus, SkuRequestOptions.withRequestId(this.options, downloader.query.language), true));
            }
        } else {
            Log.debug("SkuManager", " query skumetadata failed, return error");
            // The failure travels as a result value, so subscribers see no onError here.
            return io.reactivex.Observable.just(new SkuResult(result.getError()));
        }
    }

    private static CompletableSource completeOnError(Throwable error) throws Exception {
        return io.reactivex.Completable.complete();
    }

    private static void logSeriesLogoFinished() throws Exception {
        Log.debug("SkuManager", "download sku series logo finish");
    }
}
