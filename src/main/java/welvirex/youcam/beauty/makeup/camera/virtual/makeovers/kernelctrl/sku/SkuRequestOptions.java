/*
 * Immutable settings for one SKU request, made only through SkuRequestBuilder. country and
 * requestLanguage are read from CountryPrefs whenever an instance is built, not taken from the
 * builder, and allowOutOfDate, checkPreloaded, channel, filter and scope are fixed constants.
 * withRequestId rebuilds an instance from another with a new request id, as GenericSkuDownload
 * does for the metadata download.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.UserIdProvider;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

public class SkuRequestOptions {
    /**
     * Read at construction, so a copy made later by withRequestId takes the country current at
     * that time.
     */
    final String country = CountryPrefs.getCountryCode();
    final boolean forceRefresh;
    final boolean includeChildren;
    final boolean showProgress;
    final boolean silent;
    final boolean background;
    final boolean retryOnError;
    final NetworkTaskManager.TaskPriority priority;
    /**
     * Filled from the builder's requestId, which defaults to the user id.
     */
    final String language;
    /** The app language when the request was made; a request of an older language is dropped. */
    final String requestLanguage = CountryPrefs.getCurrentLanguage();
    /**
     * Fixed; the builder has no setter for this or checkPreloaded.
     */
    final boolean allowOutOfDate = false;
    final boolean checkPreloaded = false;
    /** Where the request comes from, e.g. "MAKEUP_COLLECTION"; see SkuManager2.shouldSkipDbUpdate. */
    final String source;
    /**
     * Fixed empty strings; the builder cannot set channel, filter or scope.
     */
    final String channel = "";
    final String filter = "";
    final String scope = "";
    final String taskType;
    /** The server also returns SKUs whose status would hide them (consultation on a test server). */
    final boolean ignoreStatus;
    /** The query carries the quick launch setting, so the server answers for that launch. */
    final boolean quickLaunch;

    private SkuRequestOptions(SkuRequestBuilder builder) {
        forceRefresh = builder.forceRefresh;
        includeChildren = builder.includeChildren;
        showProgress = builder.showProgress;
        silent = builder.silent;
        background = builder.background;
        retryOnError = builder.retryOnError;
        priority = builder.priority;
        // The builder's requestId lands in language; withRequestId passes a language here.
        language = builder.requestId;
        source = builder.source;
        taskType = builder.taskType;
        ignoreStatus = builder.ignoreStatus;
        quickLaunch = builder.quickLaunch;
    }

    /**
     * Copies the builder-settable fields of options into a new builder, replaces requestId, and
     * builds; country and requestLanguage are read again rather than copied.
     */
    static SkuRequestOptions withRequestId(SkuRequestOptions options, String requestId) {
        return new SkuRequestBuilder().forceRefresh(options.forceRefresh).includeChildren(options.includeChildren)
                .showProgress(options.showProgress).silent(options.silent).priority(options.priority)
                .background(options.background).requestId(requestId).taskType(options.taskType).source(options.source)
                .ignoreStatus(options.ignoreStatus).quickLaunch(options.quickLaunch).build();
    }

    /**
     * Defaults: showProgress true, priority NORMAL, taskType "DOWNLOAD", empty source, requestId
     * the current user id, all other flags false.
     */
    public static final class SkuRequestBuilder {
        private boolean forceRefresh;
        private boolean includeChildren;
        private boolean silent;
        private boolean background;
        private boolean retryOnError;
        private boolean showProgress = true;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        /**
         * Read once when the builder is created, not at build.
         */
        private String requestId = UserIdProvider.getUserId();
        private String taskType = "DOWNLOAD";
        private String source = "";
        private boolean ignoreStatus;
        private boolean quickLaunch;

        public SkuRequestBuilder forceRefresh(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
            return this;
        }

        public SkuRequestBuilder includeChildren(boolean includeChildren) {
            this.includeChildren = includeChildren;
            return this;
        }

        public SkuRequestBuilder showProgress(boolean showProgress) {
            this.showProgress = showProgress;
            return this;
        }

        public SkuRequestBuilder silent(boolean silent) {
            this.silent = silent;
            return this;
        }

        public SkuRequestBuilder priority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public SkuRequestBuilder background(boolean background) {
            this.background = background;
            return this;
        }

        public SkuRequestBuilder retryOnError(boolean retryOnError) {
            this.retryOnError = retryOnError;
            return this;
        }

        public SkuRequestBuilder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public SkuRequestBuilder taskType(String taskType) {
            this.taskType = taskType;
            return this;
        }

        public SkuRequestBuilder source(String source) {
            this.source = source;
            return this;
        }

        public SkuRequestBuilder ignoreStatus(boolean ignoreStatus) {
            this.ignoreStatus = ignoreStatus;
            return this;
        }

        public SkuRequestBuilder quickLaunch(boolean quickLaunch) {
            this.quickLaunch = quickLaunch;
            return this;
        }

        /**
         * Each call makes a new instance with the builder's current values.
         */
        public SkuRequestOptions build() {
            return new SkuRequestOptions(this);
        }
    }
}
