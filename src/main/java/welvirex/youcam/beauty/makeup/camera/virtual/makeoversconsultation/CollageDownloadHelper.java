/*
 * Fetches, looks up and counts collage templates for the consultation item's brand, always using
 * the default SkuStyle order as the store id. Each brand-based entry point fails with an error
 * when the item has no brand id. downloadCollagePage bridges a callback-style request into a
 * Completable through a PublishSubject that the private listener signals. CollageQueryBuilder
 * reads the brand's stored templates and narrows them with a guid-set predicate taken from the
 * item's settings.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.pf.common.utility.CollectionUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.CollageEntity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuStyle;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.collageBasicView.CollageTemplateSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.collageBasicView.CollageTemplateSource.CollageTemplate;

public final class CollageDownloadHelper {

    /**
     * Completes once the request's callback reports a successful download, and errors when it
     * reports a failure first.
     */
    public static Completable downloadCollagePage(ConsultationModeUnit.ActionListener confirmListener) {
        final String brandId = ConsultationModeUnit.getConsultationItem().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "download collage error, brand id is empty");
            return Completable.error(new RuntimeException("brand id should not be empty"));
        }

        // PublishSubject hands terminal events to late subscribers, so completion or error still
        // arrives if the callback fires before subscription; only the brand id item would be
        // missed, and fromObservable ignores items anyway.
        PublishSubject<Object> subject = PublishSubject.create();
        ConsultationModeUnit.logConsultationEvent("Test_Log", "start download collage page");
        CollageTemplateRequest.request(SkuStyle.DEFAULT.getOrder(), "", brandId, new CollageDownloadListener(subject, brandId), confirmListener);
        return Completable.fromObservable(subject).doOnError((Throwable error) -> {
            ConsultationModeUnit.logConsultationError("Test_Log", "download collage page failed", error);
        }).doFinally(() -> {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "download collage page finish");
        });
    }

    /** The downloaded collage template of the id (loadCollages of it alone). */
    public static Single<List<CollageTemplate>> getTemplates(String templateId) {
        return loadCollages(Collections.singletonList(templateId));
    }

    /**
     * Wraps the lookup in a Single so it runs on subscription; a null or empty result is turned
     * into an error instead of an empty list.
     */
    public static Single<List<CollageTemplate>> loadCollages(List<String> guids) {
        return Single.just(guids).map(new Function<List<String>, List<CollageTemplate>>() {
            @Override
            public List<CollageTemplate> apply(List<String> strings) throws Exception {
                // The lookup uses the captured guids, which is the same list passed to
                // Single.just.
                List<CollageTemplate> collages = CollageTemplateSource.getInstance().getCollagesByIds(guids);
                if (CollectionUtils.isEmpty(collages)) {
                    throw new RuntimeException("collages doesn't exists");
                }
                return collages;
            }
        });
    }

    /**
     * Unlike downloadCollagePage, this delegates to the template source directly, with no listener
     * and no logging.
     */
    public static Completable downloadBrandCollages() {
        final String brandId = ConsultationModeUnit.getConsultationItem().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            return Completable.error(new RuntimeException("brand id should not be empty"));
        }
        return CollageTemplateSource.getInstance().downloadCollages(SkuStyle.DEFAULT.getOrder(), brandId);
    }

    /**
     * The brand id check runs at call time, but the comparison itself is deferred until
     * subscription.
     */
    public static SingleSource<Boolean> checkCollageUpdates() {
        final long storeId = SkuStyle.DEFAULT.getOrder();
        final String brandId = ConsultationModeUnit.getConsultationItem().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "no brand id, return error in checkCollageUpdates");
            return Single.error(new RuntimeException("brand id should not be empty"));
        }
        ConsultationModeUnit.logConsultationEvent("Test_Log", "start check for collage update");
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ConsultationModeUnit.logConsultationEvent("Test_Log", "start check collage last modified");
                // True when the item's expiry time is later than the stored last-modified time for
                // this store and brand, e.g. expiry 2000 against last-modified 1500 gives true,
                // and 1500 against 1500 gives false.
                return ConsultationModeUnit.getConsultationItem().getExpiryTime() > CollageTemplateRequest.CollageLastModifiedDateHelper.getLastModified(storeId, "", brandId);
            }
        });
    }

    /**
     * Emits the number of collages the server would return. The callable's boolean picks the
     * query: by the item's collage ids when collages are enabled and ids exist, otherwise by
     * brand. Either request's failure becomes this Single's error.
     */
    static Single<Integer> countCollages() {
        ConsultationModeUnit.logConsultationEvent("Test_Log", "Start create collage download count single");
        return Single.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    ConsultationModeUnit.logConsultationEvent("Test_Log", "Start check if brand has collages");
                    // Both conditions are needed to query by id; when collages are disabled, the
                    // brand query is used even if ids are configured.
                    return QuickLaunchPreferenceHelper.QuickLaunchFlags.isCollageEnabled() && !CollectionUtils.isEmpty(ConsultationModeUnit.getConsultationItem().getCollageIds());
                }
            }).flatMap((Boolean hasCollageIds) -> {
                String brandId = ConsultationModeUnit.getConsultationItem().getBrandId();
                if (hasCollageIds) {
                    ConsultationModeUnit.logConsultationEvent("Test_Log", "Start get collage metadata from collage id in setting");
                    return new CollageTemplateRequest.CollageByIdsRequest(ConsultationModeUnit.getConsultationItem().getCollageIds(), brandId).execute();
                } else {
                    ConsultationModeUnit.logConsultationEvent("Test_Log", "Start get collage metadata from brand Id");
                    // The leading 0 and empty string are passed as they stand to the brand
                    // request.
                    return new CollageTemplateRequest.CollageByBrandRequest(0, SkuStyle.DEFAULT.getOrder(), "", brandId).execute();
                }
            }).flatMap((Collection<CollageEntity> candidates) -> {
                ConsultationModeUnit.logConsultationEvent("Test_Log", "Return collage download count");
                // An empty candidate collection yields 0, not an error.
                return Single.just(candidates.size());
            });
    }

    /**
     * Configures a filter over the brand's stored templates and then builds the list. Only the
     * filter affects the result.
     */
    public static final class CollageQueryBuilder {

        /**
         * Null means no filtering. Each with... method overwrites it, so the last one called wins.
         */
        private io.reactivex.functions.Predicate<CollageTemplate> filter;
        /** The photo's ratios the query asks for; the stored templates carry no ratio to match them against. */
        private boolean with4To3;
        private boolean with16To9;

        public CollageQueryBuilder include4To3() {
            this.with4To3 = true;
            return this;
        }

        public CollageQueryBuilder include16To9() {
            this.with16To9 = true;
            return this;
        }

        /** The brand's collages that pass the filter (see buildCollageCollection). */
        public Single<List<CollageTemplate>> build() {
            return buildCollageCollection();
        }

        public CollageQueryBuilder withSettingFilter() {
            // An empty or null allowed-guid list clears any earlier filter instead of filtering
            // everything out.
            this.filter = CollectionUtils.isEmpty(ConsultationModeUnit.getConsultationItem().getAllowedGuids()) ? null : new CollageIdPredicate(ConsultationModeUnit.getConsultationItem().getAllowedGuids());
            return this;
        }

        public CollageQueryBuilder withSettingCollage() {
            // As with withSettingFilter, an empty list clears the filter.
            this.filter = CollectionUtils.isEmpty(ConsultationModeUnit.getConsultationItem().getBlockedGuids()) ? null : new CollageIdPredicate(ConsultationModeUnit.getConsultationItem().getBlockedGuids());
            return this;
        }

        public Single<List<CollageTemplate>> buildCollageCollection() {
            // The brand id is read when this method is called, but loading and filtering run on
            // subscription. A brand with no stored templates ends in an error; templates that all
            // fail the filter give an empty list.
            return Observable.just(ConsultationModeUnit.getConsultationItem().getBrandId())
                .flatMap((String brandId) -> loadCollagesForBrand(brandId))
                .filter((io.reactivex.functions.Predicate<CollageTemplate>) collage -> passesFilter(collage))
                .toList();
        }

        /**
         * Throwing inside flatMap turns the missing-templates case into an error on the stream.
         */
        private static ObservableSource<CollageTemplate> loadCollagesForBrand(String brandId) throws Exception {
            List<CollageTemplate> collagesOfBrand = CollageTemplateSource.getInstance().getCollagesOfBrand(SkuStyle.DEFAULT.getOrder(), brandId);
            if (CollectionUtils.isEmpty(collagesOfBrand)) {
                throw new RuntimeException("collages doesn't exists");
            }
            return Observable.fromIterable(collagesOfBrand);
        }

        // No filter set means every collage passes.
        private boolean passesFilter(CollageTemplate collage) throws Exception {
            return filter == null || filter.test(collage);
        }
    }

    /**
     * Bridges the request callback to the subject. A success emits the brand id and completes; a
     * failure errors the subject.
     */
    private static final class CollageDownloadListener implements CollageTemplateRequest.CollageDownloadCallback {

        private final Subject<Object> subject;
        private final String brandId;

        private CollageDownloadListener(Subject<Object> subject, String brandId) {
            this.subject = Objects.requireNonNull(subject);
            this.brandId = Objects.requireNonNull(brandId);
        }

        @Override
        public void onDownloaded(long collageId, String guid, CollageTemplateRequest.CollageDownloadResult result) {
            if (result.isSuccess()) {
                subject.onNext(brandId);
                subject.onComplete();
            } else if (!subject.hasComplete() && !subject.hasThrowable()) {
                subject.onError(new RuntimeException("download collage failed"));
            }
        }
    }

    /**
     * Adapts a Guava guid-set predicate to RxJava's Predicate, matching on the template's guid
     * field.
     */
    private static final class CollageIdPredicate implements io.reactivex.functions.Predicate<CollageTemplate> {

        private final Predicate<String> guidPredicate;

        private CollageIdPredicate(Collection<String> ids) {
            // Predicates.in tests membership with the given collection's contains.
            this.guidPredicate = Predicates.in(ids);
        }

        @Override
        public boolean test(CollageTemplate collage) throws Exception {
            return guidPredicate.apply(collage.guid);
        }
    }
}
