package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import com.pf.common.network.NetworkTaskManager;

import java.util.Collection;
import java.util.Collections;

/**
 * SKU download requests: what a SKU query asks the server for (which SKUs, in which language and
 * country, at which priority, through which endpoint).
 */
public final class SkuDownloader2 {

    private SkuDownloader2() {
    }

    public static final class SkuQuery {
        public final Collection<String> guids;
        public final Collection<String> pendingGuids;
        public final Collection<String> extraIds;
        public final Collection<String> secretIds;
        public final Iterable<String> retainedSkuIds;
        public final boolean allowOutOfDate;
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
        }

        public static final class Builder {
            private Collection<String> guids = Collections.emptySet();
            private Collection<String> pendingGuids = Collections.emptySet();
            private Collection<String> extraIds = Collections.emptySet();
            private Collection<String> secretIds = Collections.emptySet();
            private Iterable<String> retainedSkuIds = Collections.emptySet();
            private boolean allowOutOfDate;
            private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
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

            public Builder() {
            }

            /** A copy of a query, to change some of its fields. */
            public Builder(SkuQuery query) {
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
            }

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

            public SkuQuery build() {
                return new SkuQuery(this);
            }
        }
    }
}
