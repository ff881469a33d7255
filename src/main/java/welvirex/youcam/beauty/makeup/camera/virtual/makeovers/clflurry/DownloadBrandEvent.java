/*
 * Builds and sends the "YMK_download_brand" analytics event. The caller creates a Builder with a
 * feature and a numeric brand id, then calls send(), which runs the private constructor to fill
 * the parameters and send them.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;

public class DownloadBrandEvent extends FlurryEvent{
    private DownloadBrandEvent(final Builder builder) {
        super("YMK_download_brand");
        final Map<String, String> params = new HashMap<>();
        params.put("ver", "2");
        params.put("brand", String.valueOf(builder.brand));
        // Only the feature's name is reported, so a null feature throws a NullPointerException
        // here.
        params.put("feature", builder.feature.getName());
        params.put("app_country", CountryPrefs.getCountryCode());

        addCommonParams(params);
    }

    public static final class Builder {
        private final YMKFeatures.EventFeature feature;
        private final int brand;

        public Builder(YMKFeatures.EventFeature feature, int brand) {
            this.feature = feature;
            this.brand = brand;
        }

        public void send() {
            new DownloadBrandEvent(this).send();
        }
    }
}
