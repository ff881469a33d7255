package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.text.TextUtils;

import com.google.common.net.UrlEscapers;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.CustomerInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSeriesInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

/**
 * Downloads the customer (brand) logos and the SKU series logos, and keeps the maps from ids to
 * their local files as JSON in the preferences.
 */
public final class CustomerLogoFetcher {
    private static final String LOG_TAG = "CustomerLogoFetcher";

    /** Whose customer logos: the consultation ones are kept apart from the general ones. */
    public enum Type {
        GENERAL("customer_logo_"),
        CONSULTATION("consultation_customer_logo_");

        private final String filePrefix;

        Type(String filePrefix) {
            this.filePrefix = filePrefix;
        }
    }

    /** Whose series logos: the consultation ones are kept apart from the general ones. */
    public enum SkuSeriesType {
        GENERAL("sku_series_logo_"),
        CONSULTATION("consultation_sku_series_logo_");

        private final String filePrefix;

        SkuSeriesType(String filePrefix) {
            this.filePrefix = filePrefix;
        }

        private String getStoredCustomerPaths() {
            return this == CONSULTATION ? QuickLaunchPreferenceHelper.QuickLaunchFlags.getCustomerLogoMap() : PreferenceHelper.getCustomerLogoPaths();
        }
    }

    /** Customer id to the local path of its logo. */
    public static final class IdLocalPathMap extends HashMap<Long, String> {
    }

    /** SKU series id to the local path of its logo. */
    public static final class SkuSeriesIdLocalPathMap extends HashMap<String, String> {
    }

    /** SKU series id to the address its logo was fetched from. */
    public static final class SkuSeriesIdImageUrlMap extends HashMap<String, String> {
    }

    private CustomerLogoFetcher() {
    }

    /**
     * Asks the server for the series of the customers that the SKUs belong to.
     */
    public static Single<CustomerResponseParser> querySkuSeries(Iterable<SkuMetadata> metas) {
        Collection<String> customerIds = new LinkedHashSet<>();
        for (SkuMetadata meta : metas) {
            if (meta != null && meta.getCustomerId() >= 0) {
                customerIds.add(String.valueOf(meta.getCustomerId()));
            }
        }
        return RequestBuilderHelper.getCustomersByIds(customerIds)
                .buildSingle(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io());
    }

    /**
     * Downloads each customer's logo; the listener is told once for every logo that arrives. One
     * failed logo fails the whole future.
     */
    public static ListenableFuture<IdLocalPathMap> downloadCustomerLogos(final Type type, Collection<CustomerInfo> customers, final ConsultationModeUnit.ConsultationListener listener) {
        final SettableFuture<IdLocalPathMap> result = SettableFuture.create();
        Observable.fromIterable(customers)
                .flatMapSingle((CustomerInfo customer) -> fetchLogo(type.filePrefix + customer.customerId, customer.imageUrl)
                        .doOnSuccess((String path) -> listener.onConfirm())
                        .map((String path) -> new AbstractMap.SimpleEntry<>(customer.customerId, path)))
                .collect(IdLocalPathMap::new, (IdLocalPathMap map, AbstractMap.SimpleEntry<Long, String> entry) -> map.put(entry.getKey(), entry.getValue()))
                .subscribe(result::set, result::setException);
        return result;
    }

    /**
     * Downloads each series logo. One failed logo fails the whole future.
     */
    public static ListenableFuture<SkuSeriesIdLocalPathMap> downloadSkuSeriesLogos(final SkuSeriesType type, Collection<SkuSeriesInfo> series) {
        final SettableFuture<SkuSeriesIdLocalPathMap> result = SettableFuture.create();
        Observable.fromIterable(series)
                .flatMapSingle((SkuSeriesInfo info) -> fetchLogo(type.filePrefix + info.getId(), info.getImageUrl())
                        .map((String path) -> new AbstractMap.SimpleEntry<>(info.getId(), path)))
                .collect(SkuSeriesIdLocalPathMap::new, (SkuSeriesIdLocalPathMap map, AbstractMap.SimpleEntry<String, String> entry) -> map.put(entry.getKey(), entry.getValue()))
                .subscribe(result::set, result::setException);
        return result;
    }

    private static Single<String> fetchLogo(String name, String url) {
        YMKNetworkAPI.DownloadRequest request = new YMKNetworkAPI.DownloadRequest(System.currentTimeMillis(), name,
                URI.create(UrlEscapers.urlFragmentEscaper().escape(url)));
        return new DownloadUtils.Downloader(request).download().map(File::getPath);
    }

    /** The local logo of the customer in the given JSON of paths, or "" when there is none. */
    public static String getCustomerLogoPath(Type type, long customerId, String customerPathJson) {
        String path = parseCustomerPaths(customerPathJson).get(customerId);
        return path == null ? "" : path;
    }

    /** The local logo of the series in the given JSON of paths, or "" when there is none. */
    public static String getSkuSeriesLogoPath(SkuSeriesType type, String skuSeriesId, String skuSeriesPathJson) {
        String path = parseSkuSeriesPaths(skuSeriesPathJson).get(skuSeriesId);
        return path == null ? "" : path;
    }

    /** The stored local logo of the customer for the series type, or "" when there is none. */
    public static String getLogoPath(SkuSeriesType type, String customerGuid, String countryCode) {
        String path = toStringMap(type.getStoredCustomerPaths()).get(customerGuid);
        return path == null ? "" : path;
    }

    public static String toCustomerPathJson(IdLocalPathMap map) {
        Map<String, String> paths = new HashMap<>(); // JSON names are strings
        map.forEach((id, path) -> paths.put(String.valueOf(id), path));
        return new JSONObject(paths).toString();
    }

    public static String toSkuSeriesPathJson(SkuSeriesIdLocalPathMap map) {
        return new JSONObject(map).toString();
    }

    public static IdLocalPathMap parseCustomerPaths(String json) {
        IdLocalPathMap map = new IdLocalPathMap();
        for (Map.Entry<String, String> entry : toStringMap(json).entrySet()) {
            try {
                map.put(Long.parseLong(entry.getKey()), entry.getValue());
            } catch (NumberFormatException e) {
                Log.error(LOG_TAG, "bad customer id " + entry.getKey(), e);
            }
        }
        return map;
    }

    public static SkuSeriesIdLocalPathMap parseSkuSeriesPaths(String json) {
        SkuSeriesIdLocalPathMap map = new SkuSeriesIdLocalPathMap();
        map.putAll(toStringMap(json));
        return map;
    }

    public static SkuSeriesIdImageUrlMap parseSkuSeriesUrls(String json) {
        SkuSeriesIdImageUrlMap map = new SkuSeriesIdImageUrlMap();
        map.putAll(toStringMap(json));
        return map;
    }

    /** An empty or broken JSON gives an empty map. */
    private static Map<String, String> toStringMap(String json) {
        Map<String, String> map = new HashMap<>();
        if (TextUtils.isEmpty(json)) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            Log.error(LOG_TAG, "parse logo map failed", e);
        }
        return map;
    }
}
