/*
 * Reads the customers of a reply's "customerList" array into CustomerInfo objects and can present
 * them as SKU series keyed by customer id. The constructor lets the base class parse text and
 * status, then, only for an OK reply, fills a set from the static parseCustomers. That method logs
 * a JSON error and returns what it built so far instead of throwing. The set is never null; a
 * non-OK reply leaves it empty.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.CustomerInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSeriesInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerResponseParser extends ApiResponse {
    /**
     * A HashSet, so entries equal by CustomerInfo's equals are kept once and the iteration order
     * is not defined.
     */
    private final Collection<CustomerInfo> customers;

    public CustomerResponseParser(String response) throws IOException, JSONException {
        super(response);

        customers = new HashSet<>();
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            // error occurs
        } else {
            customers.addAll(parseCustomers(json));
        }
    }

    /**
     * Any JSONException, from a missing array or a missing or wrongly typed member, ends the loop
     * and the customers built before it are returned; with three entries whose second lacks
     * "imageURL", only the first comes back.
     */
    public static Collection<CustomerInfo> parseCustomers(JSONObject jObject) {
        Collection<CustomerInfo> customers = new HashSet<>();
        try {
            JSONArray list = jObject.getJSONArray("customerList");
            for (int i = 0; i < list.length(); i++) {
                // A non-object element throws ClassCastException, which the catch below does not
                // cover, so it reaches the caller.
                JSONObject customerJson = (JSONObject) list.get(i);

                customers.add(new CustomerInfo.Builder()
                        .setCustomerId(customerJson.getLong("customerId"))
                        .setImageUrl(customerJson.getString("imageURL"))
                        .setLastModified(customerJson.getLong("lastModified"))
                        .build());
            }
        } catch (JSONException e) {
            Log.error("GetCustomerInfoByAppResponse", "parse exception", e);
        }

        return customers;
    }

    public Collection<CustomerInfo> getCustomers() {
        return customers;
    }

    /** The customers as SKU series: each customer's id names its series, with its logo's address. */
    public Collection<SkuSeriesInfo> getSkuSeries() {
        // Built fresh on each call with one entry per customer, in the set's iteration order;
        // customer id 42 gives a series id of "42".
        Collection<SkuSeriesInfo> series = new ArrayList<>();
        for (CustomerInfo customer : customers) {
            series.add(new SkuSeriesInfo(String.valueOf(customer.customerId), customer.imageUrl));
        }
        return series;
    }
}
