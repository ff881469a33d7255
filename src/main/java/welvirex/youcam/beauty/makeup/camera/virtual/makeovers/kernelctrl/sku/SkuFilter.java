package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import com.pf.ymk.model.ItemSubType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Which SKUs of a feature a panel asks for. */
public final class SkuFilter {
    final String typeId;
    final List<ItemSubType> subTypes;
    final List<SupportedMode> supportedModes;
    final List<String> whiteList;
    final boolean includeNonDeletedSkus;
    final boolean useOnlyWhiteListSkus;
    final boolean includeMakeupCollection;

    private SkuFilter(SkuQueryBuilder builder) {
        typeId = builder.typeId;
        subTypes = Collections.unmodifiableList(new ArrayList<>(builder.subTypes));
        supportedModes = Collections.unmodifiableList(new ArrayList<>(builder.supportedModes));
        whiteList = Collections.unmodifiableList(new ArrayList<>(builder.whiteList));
        includeNonDeletedSkus = builder.includeNonDeletedSkus;
        useOnlyWhiteListSkus = builder.useOnlyWhiteListSkus;
        includeMakeupCollection = builder.includeMakeupCollection;
    }

    /**
     * Defaults: SKUs of the primary modes, any subtype, no white list, deleted SKUs left out,
     * makeup collections left out.
     */
    public static final class SkuQueryBuilder {
        private String typeId = "";
        private Collection<ItemSubType> subTypes = Collections.emptyList();
        private Collection<SupportedMode> supportedModes = SupportedMode.PRIMARY_MODES;
        private Collection<String> whiteList = Collections.emptyList();
        private boolean includeNonDeletedSkus = true;
        private boolean useOnlyWhiteListSkus;
        private boolean includeMakeupCollection;

        /** The feature type's name, e.g. BeautyMode.getFeatureType().toString(). */
        public SkuQueryBuilder setFeatureType(String typeId) {
            this.typeId = typeId;
            return this;
        }

        /** Only SKUs of these subtypes; none given means any. */
        public SkuQueryBuilder setItemSubTypes(Collection<ItemSubType> subTypes) {
            this.subTypes = subTypes;
            return this;
        }

        public SkuQueryBuilder setSupportedModes(Collection<SupportedMode> supportedModes) {
            this.supportedModes = supportedModes;
            return this;
        }

        /** SKUs kept even when deleted. */
        public SkuQueryBuilder setWhiteList(Collection<String> whiteList) {
            this.whiteList = whiteList;
            return this;
        }

        /** Whether SKUs outside the white list are kept (when not deleted). */
        public SkuQueryBuilder setNeedShowNonDeletedSku(boolean includeNonDeletedSkus) {
            this.includeNonDeletedSkus = includeNonDeletedSkus;
            return this;
        }

        public SkuFilter build() {
            return new SkuFilter(this);
        }
    }
}
