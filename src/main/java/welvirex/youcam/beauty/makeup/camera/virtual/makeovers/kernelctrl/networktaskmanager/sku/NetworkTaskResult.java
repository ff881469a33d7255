/*
 * Parses a SKU query reply into SkuStatusEntry objects, each carrying the raw JSON and a
 * SkuMetadata built with a default country ID. The base ApiResponse supplies the status and the
 * parsed JSON. Only an OK status leads to reading the skus array, and a malformed element is
 * logged and skipped rather than failing the whole result. getSkuMetadata exposes the same entries
 * as metadata without copying them.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.sku;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ApiResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuStatusEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkTaskResult extends ApiResponse {
    private final Collection<SkuStatusEntry> skus;

    /**
     * The JSON parsing and the status check happen in super(data), so status and json are set
     * before this constructor reads them.
     */
    NetworkTaskResult(String data, String defaultCountryId) throws IOException, JSONException {
        super(data);

        // A non-OK reply yields an empty immutable list instead of an error, so callers must check
        // the status to tell "no SKUs" from a failed request.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            skus = Collections.emptyList();
            return;
        }

        // On an OK reply, a missing skus key makes getJSONArray throw JSONException out of the
        // constructor, while a present but empty array gives an empty list.
        JSONArray skuArray = json.getJSONArray("skus");
        int len = skuArray.length();
        skus = new ArrayList<>(len);

        // Failures are caught per element, so for an array of 5 with one bad entry the result
        // holds 4 entries in their original order.
        for (int i = 0; i < len; ++i) {
            try {
                JSONObject skuObject = skuArray.getJSONObject(i);
                SkuMetadata skuMetadata = new SkuMetadata(skuObject, defaultCountryId);
                skus.add(new SkuStatusEntry(skuObject, skuMetadata));
            } catch (Throwable t) {
                Log.error("GetSkusResponse", "", t);
            }
        }
    }

    /**
     * Collections2.transform returns a live view over skus, so the metadata collection is not
     * copied and getMetadata is called again on every iteration.
     */
    public Collection<SkuMetadata> getSkuMetadata() {
        return Collections2.transform(
                skus,
                new Function<SkuStatusEntry, SkuMetadata>() {
                    @Override
                    public SkuMetadata apply(SkuStatusEntry input) {
                        return toSkuMetadata(input);
                    }
                }
        );
    }

    private static SkuMetadata toSkuMetadata(SkuStatusEntry input) {
        return input.getMetadata();
    }

    public Collection<SkuStatusEntry> getSkus() {
        return skus;
    }
}
