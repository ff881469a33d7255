/*
 * Parses a list of named downloadable files. A reply whose status is not OK yields an empty list.
 * Otherwise each entry of "items" becomes a DownloadItem with its name and URI, and the first bad
 * entry fails the whole parse.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

/** Files the server offers by name (models, animations, banners): {"items": [{"name", "url"}]}. */
public class DownloadItemResponse extends ApiResponse {
    private final List<DownloadItem> items;

    public DownloadItemResponse(String response) throws IOException, JSONException {
        super(response);
        // The empty list returned here is immutable, so callers must not add to it.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            items = Collections.emptyList();
            return;
        }
        // getJSONArray throws JSONException when "items" is missing or not an array, so an OK
        // reply must carry it.
        JSONArray array = json.getJSONArray("items");
        items = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // A missing name becomes an empty string, but "url" is required: getString throws when
            // it is missing, and URI.create throws IllegalArgumentException on text that is not a
            // valid URI.
            items.add(new DownloadItem(item.optString("name"), URI.create(item.getString("url"))));
        }
    }

    public List<DownloadItem> getItems() {
        return items;
    }

    public static final class DownloadItem {
        public final String name;
        public final URI uri;

        DownloadItem(String name, URI uri) {
            this.name = name;
            this.uri = uri;
        }
    }
}
