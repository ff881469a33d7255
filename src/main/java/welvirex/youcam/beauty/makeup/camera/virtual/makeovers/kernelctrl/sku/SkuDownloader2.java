/*
 * Wraps one SkuQuery and turns it into a lazy RxJava Single that fetches SKU metadata, either as a
 * whole server snapshot or by named GUIDs. The static factories fill a SkuQuery.Builder from a
 * category response and language settings. request then picks the fetch path, runs the
 * subscription on the given scheduler, and wraps the outcome in a SkuResult keyed by the query's
 * language. The downloader also serves as the snapshot fetch's CancellationToken, so cancel flips
 * a volatile flag that the fetch receiving this object can read. A SkuQuery is built once through
 * its Builder, and Builder(SkuQuery) starts a changed copy.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CacheStrategies;

import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.util.Collection;
import java.util.Collections;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

/**
 * SKU download requests: what a SKU query asks the server for (which SKUs, in which language and
 * country, at which priority, through which endpoint).
 */
public final class SkuDownloader2 implements CancellationToken {
    /**
     * Fixed at construction; each call to request reads guids, priority and language from it
     * again.
     */
    final SkuQuery query;
    /**
     * Written by cancel and read through isCancelled; volatile so a cancel made on one thread is
     * seen by work running on another, such as the scheduler's thread.
     */
    private volatile boolean cancelled;

    public SkuDownloader2(SkuQuery query) {
        this.query = query;
    }

    /**
     * A downloader of every SKU the server lists in the language; with a language check the
     * SKU list counts as loaded when that language's list was fetched before.
     */
    static SkuDownloader2 create(CategoryResponse response, String language, boolean languageCheckEnabled, String country) {
        // Only builds the downloader; nothing is fetched until request is called. language and
        // requestLanguage get the same value, and guids stay empty, so request takes the snapshot
        // path.
        return new SkuDownloader2(new SkuQuery.Builder().queryType(response).language(language).requestLanguage(language).country(country)
                .languageCheckEnabled(languageCheckEnabled).build());
    }

    /** Every SKU the server lists in the language, keyed by the language. */
    static Single<SkuResult<SkuDownloadResult>> requestByCategory(CategoryResponse response, String language,
            boolean languageCheckEnabled, String requestLanguage) {
        // Unlike create, requestLanguage may differ from language and country stays empty. For
        // example, language "en" with requestLanguage "fr" yields a SkuDownloadResult whose key is
        // "en". Guids stay empty, so the snapshot path runs, on SkuManager2.skuScheduler.
        return new SkuDownloader2(new SkuQuery.Builder().queryType(response).language(language).requestLanguage(requestLanguage)
                .languageCheckEnabled(languageCheckEnabled).build()).request(SkuManager2.skuScheduler);
    }

    /**
     * Asks the server for the query's SKUs (all it lists when the query names none); the SKU
     * caches store them in the database on the way.
     */
    Single<SkuResult<SkuDownloadResult>> request(Scheduler scheduler) {
        // Empty guids choose the snapshot path, which gets this downloader as its cancellation
        // token. Any named guid chooses a per-GUID metadata request at the query's priority with
        // the REFRESH_WHEN_EXPIRED cache strategy. guids must not be null, since isEmpty is called
        // on it.
        final Single<Collection<SkuMetadata>> skus = query.guids.isEmpty()
                ? SkuResponseProcessor.fetchSkuSnapshot(query, this).map(snapshot -> snapshot.metadatas)
                : new NetworkCacheRequests.SkuMetadataRequest(query).setPriority(query.priority)
                        .setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).request();
        // Nothing runs until subscription, which subscribeOn moves onto the given scheduler. On
        // success the metadata is wrapped with the query's language as key. onErrorReturn turns
        // any error into a failed SkuResult, so subscribers get failures as a value and must check
        // isSuccess rather than handle an error signal.
        return skus.subscribeOn(scheduler)
                .map(metadata -> new SkuResult<>(new SkuDownloadResult(query.language, metadata)))
                .onErrorReturn(SkuResult::new);
    }

    void cancel() {
        // Only sets the flag that isCancelled reports; no subscription is disposed here.
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        // Read through the token that the snapshot path of request hands to the fetch.
        return cancelled;
    }

    /** The SKUs a request brought, under the key (language) they were asked for. */
    public static final class SkuDownloadResult {
        /**
         * The query's language, not its requestLanguage.
         */
        public final String key;
        public final Collection<SkuMetadata> skus;

        SkuDownloadResult(String key, Collection<SkuMetadata> skus) {
            this.key = key;
            this.skus = skus;
        }
    }

    /**
     * All fields are final and taken from a Builder. Collection fields hold the very objects given
     * to the builder, not copies, so changing those collections later also changes the query.
     */
    public static final class SkuQuery {
        /**
         * Empty selects the snapshot path in request; non-empty selects a per-GUID metadata
         * request.
         */
        public final Collection<String> guids;
        public final Collection<String> pendingGuids;
        public final Collection<String> extraIds;
        public final Collection<String> secretIds;
        public final Iterable<String> retainedSkuIds;
        public final boolean allowOutOfDate;
        /**
         * Within this class it is used only on the per-GUID path of request; defaults to NORMAL.
         */
        public final NetworkTaskManager.TaskPriority priority;
        public final String language;
        public final String requestLanguage;
        public final String country;
        public final String defaultCountryId;
        public final String defaultStatus;
        public final String brandId;
        public final String requestId;
        public final String skuType;
        public final boolean alternateDomain;
        public final boolean mainBody;
        public final boolean makeupCollection;
        public final boolean ignoreStatus;
        public final boolean languageCheckEnabled;
        public final String source;
        public final String quickLaunchSetting;
        public final String channel;
        public final String filter;
        public final String scope;
        /** The SKU status (category list) the query was made for; null when none. */
        public final CategoryResponse queryType;

        /**
         * Package-private; queries are made through Builder, whose defaults fill every field that
         * was not set.
         */
        SkuQuery(Builder builder) {
            guids = builder.guids;
            pendingGuids = builder.pendingGuids;
            extraIds = builder.extraIds;
            secretIds = builder.secretIds;
            retainedSkuIds = builder.retainedSkuIds;
            allowOutOfDate = builder.allowOutOfDate;
            priority = builder.priority;
            language = builder.language;
            requestLanguage = builder.requestLanguage;
            country = builder.country;
            defaultCountryId = builder.defaultCountryId;
            defaultStatus = builder.defaultStatus;
            brandId = builder.brandId;
            requestId = builder.requestId;
            skuType = builder.skuType;
            alternateDomain = builder.alternateDomain;
            mainBody = builder.mainBody;
            makeupCollection = builder.makeupCollection;
            ignoreStatus = builder.ignoreStatus;
            languageCheckEnabled = builder.languageCheckEnabled;
            source = builder.source;
            quickLaunchSetting = builder.quickLaunchSetting;
            channel = builder.channel;
            filter = builder.filter;
            scope = builder.scope;
            queryType = builder.queryType;
        }

        /**
         * Defaults are empty collections, NORMAL priority, empty strings, false flags and a null
         * queryType. Fields without a setter here, such as secretIds or brandId, keep their
         * default unless copied from an existing query.
         */
        public static final class Builder {
            private Collection<String> guids = Collections.emptySet();
            private Collection<String> pendingGuids = Collections.emptySet();
            private Collection<String> extraIds = Collections.emptySet();
            private Collection<String> secretIds = Collections.emptySet();
            private Iterable<String> retainedSkuIds = Collections.emptySet();
            private boolean allowOutOfDate;
            private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
            /**
             * Because the default is the empty string, a downloaded result from a query built
             * without a language has an empty key.
             */
            private String language = "";
            private String requestLanguage = "";
            private String country = "";
            private String defaultCountryId = "";
            private String defaultStatus = "";
            private String brandId = "";
            private String requestId = "";
            private String skuType = "";
            private boolean alternateDomain;
            private boolean mainBody;
            private boolean makeupCollection;
            private boolean ignoreStatus;
            private boolean languageCheckEnabled;
            private String source = "";
            private String quickLaunchSetting = "";
            private String channel = "";
            private String filter = "";
            private String scope = "";
            /**
             * Stays null unless set; both factories above set it from the category response.
             */
            private CategoryResponse queryType;

            public Builder() {
            }

            /** A copy of a query, to change some of its fields. */
            public Builder(SkuQuery query) {
                // References are copied, not contents, so the new builder shares its collection
                // objects with the source query. Changing one field and calling build gives a new
                // query whose other fields equal the source's.
                guids = query.guids;
                pendingGuids = query.pendingGuids;
                extraIds = query.extraIds;
                secretIds = query.secretIds;
                retainedSkuIds = query.retainedSkuIds;
                allowOutOfDate = query.allowOutOfDate;
                priority = query.priority;
                language = query.language;
                requestLanguage = query.requestLanguage;
                country = query.country;
                defaultCountryId = query.defaultCountryId;
                defaultStatus = query.defaultStatus;
                brandId = query.brandId;
                requestId = query.requestId;
                skuType = query.skuType;
                alternateDomain = query.alternateDomain;
                mainBody = query.mainBody;
                makeupCollection = query.makeupCollection;
                ignoreStatus = query.ignoreStatus;
                languageCheckEnabled = query.languageCheckEnabled;
                source = query.source;
                quickLaunchSetting = query.quickLaunchSetting;
                channel = query.channel;
                filter = query.filter;
                scope = query.scope;
                queryType = query.queryType;
            }

            public Builder queryType(CategoryResponse queryType) {
                this.queryType = queryType;
                return this;
            }

            /**
             * Replacing guids switches request between its two paths; pass an empty collection
             * rather than null.
             */
            public Builder guids(Collection<String> guids) {
                this.guids = guids;
                return this;
            }

            public Builder pendingGuids(Collection<String> pendingGuids) {
                this.pendingGuids = pendingGuids;
                return this;
            }

            public Builder extraIds(Collection<String> extraIds) {
                this.extraIds = extraIds;
                return this;
            }

            public Builder allowOutOfDate(boolean allowOutOfDate) {
                this.allowOutOfDate = allowOutOfDate;
                return this;
            }

            public Builder priority(NetworkTaskManager.TaskPriority priority) {
                this.priority = priority;
                return this;
            }

            public Builder language(String language) {
                this.language = language;
                return this;
            }

            public Builder requestLanguage(String requestLanguage) {
                this.requestLanguage = requestLanguage;
                return this;
            }

            public Builder country(String country) {
                this.country = country;
                return this;
            }

            public Builder languageCheckEnabled(boolean languageCheckEnabled) {
                this.languageCheckEnabled = languageCheckEnabled;
                return this;
            }

            /** Where the request comes from; see SkuManager2.shouldSkipDbUpdate. */
            public Builder source(String source) {
                this.source = source;
                return this;
            }

            public Builder ignoreStatus(boolean ignoreStatus) {
                this.ignoreStatus = ignoreStatus;
                return this;
            }

            public Builder quickLaunchSetting(String quickLaunchSetting) {
                this.quickLaunchSetting = quickLaunchSetting;
                return this;
            }

            public Builder channel(String channel) {
                this.channel = channel;
                return this;
            }

            public Builder filter(String filter) {
                this.filter = filter;
                return this;
            }

            public Builder scope(String scope) {
                this.scope = scope;
                return this;
            }

            /**
             * Each call makes a new query from the builder's current values, so one builder can
             * produce several queries.
             */
            public SkuQuery build() {
                return new SkuQuery(this);
            }
        }
    }
}
