/*
 * Holds the languages chosen for SKU requests, where an empty set means the default.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.Collections;

public final class LanguageSetting {
    /**
     * Built on an empty list, so isDefault is true for it.
     */
    static final LanguageSetting DEFAULT = new LanguageSetting(Collections.emptyList());
    private final Collection<String> items;

    public LanguageSetting(Collection<String> items) {
        this.items = items;
    }

    /** No languages chosen: the SKUs follow the app's language. */
    boolean isDefault() {
        return CollectionUtils.isEmpty(this.items);
    }

    boolean hasMultipleItems() {
        // True only for two or more items.
        return !CollectionUtils.isEmpty(this.items) && this.items.size() > 1;
    }
}
