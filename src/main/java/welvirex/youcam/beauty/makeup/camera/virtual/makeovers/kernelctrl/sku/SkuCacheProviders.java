/*
 * Caches one brand store setting response per brand and scene as a string in a database-backed
 * preference store, expiring one day after it is stored. createProvider builds a provider for the
 * pair and wraps it in a Gson helper that uses GsonBaseResponse.GSON for the response type. That
 * helper's save stores the network result and hands it back unchanged.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import com.google.gson.reflect.TypeToken;
import com.pf.common.cache.CachePolicy;
import com.pf.common.cache.provider.StringPreferenceCacheProvider;
import com.pf.common.utility.DatabaseSharedPreferences;
import com.pf.common.utility.PreferenceStore;

import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandStoreSettingResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.CacheProviders;

/** The caches of SKU settings from the server. */
public final class SkuCacheProviders {
    /**
     * The class only groups the providers and is never instantiated.
     */
    private SkuCacheProviders() {
    }

    /** A brand store's setting (its SKUs) for one scene, kept for a day, one cache per brand and scene. */
    public static final class BrandStoreSettingProvider extends StringPreferenceCacheProvider {
        private final String key;

        private BrandStoreSettingProvider(String brandId, String sceneId) {
            // Brand "b1" with scene "s2" gives key "BRAND_STORE_SETTING_b1_s2", so each pair has
            // its own cache entry.
            key = "BRAND_STORE_SETTING_" + brandId + "_" + sceneId;
        }

        @Override
        protected CachePolicy createPolicy() {
            // Every provider opens the one store named here, and only the key keeps their entries
            // apart.
            return new CachePolicy.Builder(new PreferenceStore(DatabaseSharedPreferences.get(
                    "welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.BrandStoreSettingProvider")),
                    key).expireAfter(1L, TimeUnit.DAYS).build();
        }

        public static CacheProviders.GsonCacheHelper<BrandStoreSettingResponse, BrandStoreSettingResponse> createProvider(
                String brandId, String sceneId) {
            // The anonymous TypeToken subclass carries the generic response type to Gson.
            return new CacheProviders.GsonCacheHelper<BrandStoreSettingResponse, BrandStoreSettingResponse>(
                    GsonBaseResponse.GSON, new TypeToken<BrandStoreSettingResponse>() {
                    }, new BrandStoreSettingProvider(brandId, sceneId)) {
                @Override
                public BrandStoreSettingResponse save(BrandStoreSettingResponse networkResult) {
                    // store keeps the result in this provider's cache, and the same object is
                    // returned to the caller.
                    store(networkResult);
                    return networkResult;
                }
            };
        }
    }
}
