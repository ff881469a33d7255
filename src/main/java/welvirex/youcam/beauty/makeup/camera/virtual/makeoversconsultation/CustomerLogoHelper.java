/*
 * Downloads and caches logos for consultation: customer logos for the consultation item's
 * customers, and SKU series logos for given SKU metadata. Each downloaded id-to-path map is saved
 * as JSON in QuickLaunchFlags. While a saved map is non-empty, the matching download completes at
 * once, and countCustomerLogos returns 0. clearCustomerLogos clears the customer info cache,
 * deletes the SKU series logo files and empties that saved map.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import android.text.TextUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.CustomerInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSeriesInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CustomerLogoFetcher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.CacheProviders;

public final class CustomerLogoHelper {
    static CompletableSource downloadCustomerLogos(ConsultationModeUnit.ConsultationListener onConfirm) {
        // The trace section must be closed on every path. Both early returns close it themselves,
        // and the download path closes it in onComplete.
        final TraceLogger.TraceSection callSection = TraceLogger.begin("ConsultationCustomerLogoUnit", "downloadCustomerLogos");
        // A non-empty stored customer logo map means logos were already downloaded, so nothing is
        // fetched.
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchFlags.getCustomerLogoMap())) {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "no customer logo");
            callSection.close();
            return Completable.complete();
        }
        final List<CustomerInfo> customers = ConsultationModeUnit.getConsultationItem().getCustomerInfos();
        if (customers.isEmpty()) {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "no customer logo");
            callSection.close();
            return Completable.complete();
        }
        ConsultationModeUnit.logConsultationEvent("Test_Log", "start download customer logo");
        // Completable.fromFuture waits on the future from addCallback, and
        // subscribeOn(Schedulers.io()) moves that blocking wait onto an io thread. The onConfirm
        // listener is passed to the fetcher.
        return Completable.fromFuture(AsyncHelper.addCallback(CustomerLogoFetcher.downloadCustomerLogos(CustomerLogoFetcher.Type.CONSULTATION, customers, onConfirm), new ResultCallback2<CustomerLogoFetcher.IdLocalPathMap>() {
            @Override
            public void onSuccess(CustomerLogoFetcher.IdLocalPathMap result) {
                this.applyLogoMap(result);
            }

            public void applyLogoMap(CustomerLogoFetcher.IdLocalPathMap map) {
                // Stores the id-to-path result as JSON; the next call then finds a non-empty map
                // and skips the download.
                QuickLaunchPreferenceHelper.QuickLaunchFlags.setCustomerLogoMap(CustomerLogoFetcher.toCustomerPathJson(map));
            }

            @Override
            public void onFailure(Throwable throwable) {
                ConsultationModeUnit.logConsultationError("Test_Log", "download customer logo failed", throwable);
            }

            @Override
            public void onComplete() {
                ConsultationModeUnit.logConsultationEvent("Test_Log", "download customer logo finish");
                // Closes the trace section opened when the download began.
                callSection.close();
            }
        })).subscribeOn(Schedulers.io());
    }

    /**
     * Queries the series info for the given SKUs, then downloads their logos unless a series map
     * is already stored. A null response or an empty series collection completes without
     * downloading.
     */
    public static Completable downloadSkuSeriesLogos(final Iterable<SkuMetadata> metas) {
        return CustomerLogoFetcher.querySkuSeries(metas).flatMapCompletable(new Function<CustomerResponseParser, CompletableSource>() {
            @Override
            public CompletableSource apply(CustomerResponseParser response) throws Exception {
                // The stored-map check happens after the query, so the series query runs even when
                // logos are already present.
                if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchFlags.getSkuSeriesLogoMap())) {
                    return Completable.complete();
                } else if (response == null) {
                    ConsultationModeUnit.logConsultationEvent("ConsultationCustomerLogoUnit", "Consultation downloadSkuSeriesLogos response null");
                    return Completable.complete();
                } else {
                    Collection<SkuSeriesInfo> skuSeriesInfo = response.getSkuSeries();
                    if (skuSeriesInfo.isEmpty()) {
                        return Completable.complete();
                    } else {
                        return Completable.fromFuture(AsyncHelper.addCallback(CustomerLogoFetcher.downloadSkuSeriesLogos(CustomerLogoFetcher.SkuSeriesType.CONSULTATION, skuSeriesInfo), new FutureCallback<CustomerLogoFetcher.SkuSeriesIdLocalPathMap>() {
                            @Override
                            public void onSuccess(CustomerLogoFetcher.SkuSeriesIdLocalPathMap result) {
                                this.applySeriesMap(result);
                            }

                            public void applySeriesMap(CustomerLogoFetcher.SkuSeriesIdLocalPathMap map) {
                                // A null map leaves the stored value empty, so the next call
                                // downloads again.
                                if (map != null) {
                                    QuickLaunchPreferenceHelper.QuickLaunchFlags.setSkuSeriesLogoMap(CustomerLogoFetcher.toSkuSeriesPathJson(map));
                                }

                            }

                            // Nothing is stored or logged on failure; the series map stays empty
                            // and a later call tries the download again.
                            @Override
                            public void onFailure(Throwable throwable) {
                            }
                        }));
                    }
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    static Single<Integer> countCustomerLogos() {
        // Returns 0 when a customer logo map is stored, otherwise the number of customers in the
        // consultation item.
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchFlags.getCustomerLogoMap())) {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "No local image mapping create customer logo count single with value 0");
            return Single.just(0);
        } else {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "Has local image mapping create customer logo count single with value");
            return Single.just(ConsultationModeUnit.getConsultationItem().getCustomerInfos().size());
        }
    }

    static Completable clearCustomerLogos() {
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                // Clears the customer info cache on every run; only the SKU series map is reset
                // below, and the customer logo map is not touched.
                CacheProviders.JSONCacheProviders.INSTANCE.getCustomerInfoCache.clear();
                if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchFlags.getSkuSeriesLogoMap())) {
                    // The parsed map's values are local file paths; missing files are skipped, and
                    // the result of delete is ignored.
                    Iterator iterator = CustomerLogoFetcher.parseSkuSeriesPaths(QuickLaunchPreferenceHelper.QuickLaunchFlags.getSkuSeriesLogoMap()).values().iterator();

                    while (iterator.hasNext()) {
                        String localFile = (String) iterator.next();
                        File file = new File(localFile);
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    // Emptying the map after deleting the files makes the next
                    // downloadSkuSeriesLogos call fetch the logos again.
                    QuickLaunchPreferenceHelper.QuickLaunchFlags.setSkuSeriesLogoMap("");
                }

            }
        });
    }
}
