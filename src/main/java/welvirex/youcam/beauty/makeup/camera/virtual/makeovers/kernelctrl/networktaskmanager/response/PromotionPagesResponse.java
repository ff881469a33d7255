package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

/** The consultation promotion pages asked for by id: {"pages": [{"id", ...}]}. */
public class PromotionPagesResponse extends ApiResponse {
    private final Map<String, PromotionPage> pages = new HashMap<>();

    public PromotionPagesResponse(String response) throws IOException, JSONException {
        super(response);
        JSONArray array = status == YMKNetworkAPI.ResponseStatus.OK ? json.optJSONArray("pages") : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject page = array.getJSONObject(i);
            pages.put(page.getString("id"), new PromotionPage(page));
        }
    }

    /** Null when the reply has no page of that id. */
    public PromotionPage getPage(String id) {
        return pages.get(id);
    }

    public static final class PromotionPage {
        public final JSONObject json;
        /** Where the page's files are fetched from. */
        public final String downloadUrl;

        public PromotionPage(JSONObject json) {
            this.json = json;
            this.downloadUrl = json.optString("downloadUrl");
        }
    }

    /** The pages by id, from the cache or from a reply. */
    public static final class PromotionPages {
        private final Map<String, PromotionPage> pages;

        private PromotionPages(Map<String, PromotionPage> pages) {
            this.pages = Collections.unmodifiableMap(pages);
        }

        public static PromotionPages of(Map<String, PromotionPage> pages) {
            return new PromotionPages(new HashMap<>(pages));
        }

        public static PromotionPages of(PromotionPagesResponse response) {
            return of(response.pages);
        }

        /** Null when there is no page of that id. */
        public PromotionPage getItem(String id) {
            return pages.get(id);
        }
    }
}
