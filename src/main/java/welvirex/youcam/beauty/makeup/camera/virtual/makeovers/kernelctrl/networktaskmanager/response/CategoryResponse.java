/*
 * Parses the status reply. The constructor reads the tree and server timestamps, the makeup
 * category status and the beauty-tip film summaries into fields. The other values are read from
 * the JSON each time their getter is called. A missing object gives a null field, and a missing
 * number gives 0.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipFilmSummary;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MKCategoryV2Status;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuStatus;

/**
 * The status reply of the config request: when the server last changed its tree, categories,
 * SKUs and notices, and the beauty-tip and extras versions behind the "new" badges.
 */
public class CategoryResponse extends ApiResponse {
    /**
     * Null when the reply has no "treeInfo" object, as are serverTimestamp and
     * makeupCategoryStatus for their keys, so callers must check them.
     */
    private final TreeInfo treeInfo;
    private final ServerTimestamp serverTimestamp;
    private final MKCategoryV2Status makeupCategoryStatus;
    private final List<BeautyTipFilmSummary> filmSummaries = new ArrayList<>();

    public CategoryResponse(String response) throws IOException, JSONException {
        super(response);
        // Only an object's "lastModified" is kept; a tree object without it yields a TreeInfo of
        // 0.
        JSONObject tree = json.optJSONObject("treeInfo");
        treeInfo = tree != null ? new TreeInfo(tree.optLong("lastModified")) : null;
        JSONObject timestamp = json.optJSONObject("serverTimestamp");
        serverTimestamp = timestamp != null ? new ServerTimestamp(timestamp.optLong("lastModified")) : null;
        JSONObject category = json.optJSONObject("mkCategoryV2Status");
        makeupCategoryStatus = category != null ? new MKCategoryV2Status(category) : null;
        JSONArray films = json.optJSONArray("filmSummaries");
        // A missing "filmSummaries" array leaves the list empty. A non-object entry makes
        // getJSONObject throw, which fails the whole constructor.
        for (int i = 0; films != null && i < films.length(); i++) {
            filmSummaries.add(new BeautyTipFilmSummary(films.getJSONObject(i)));
        }
    }

    /**
     * Static so other replies can reuse it. A null array gives an empty list, and entries that are
     * not objects are skipped, so [{…}, 5, {…}] gives two statuses.
     */
    public static List<SkuStatus> parseSkuStatusList(JSONArray array) {
        List<SkuStatus> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(new SkuStatus(item));
            }
        }
        return list;
    }

    public TreeInfo getTreeInfo() {
        return treeInfo;
    }

    public ServerTimestamp getServerTimestamp() {
        return serverTimestamp;
    }

    public MKCategoryV2Status getMakeupCategoryStatus() {
        return makeupCategoryStatus;
    }

    /**
     * Returns the live list field itself, not a copy.
     */
    public Collection<BeautyTipFilmSummary> getFilmSummaries() {
        return filmSummaries;
    }

    /**
     * optLong yields 0 when the key is missing, as do the other version and time getters below.
     */
    public long getBeautyTipVersion() {
        return json.optLong("beautyTipVersion");
    }

    public long getExtraVersion() {
        return json.optLong("extraVersion");
    }

    /** The version of the SKU brand order on the server. */
    public long getSkuBrandOrderVersion() {
        return json.optLong("skuBrandOrderVersion");
    }

    /** The version of the SKU preview (the customers and their logos) on the server. */
    public long getSkuPreviewVersion() {
        return json.optLong("skuPreviewVersion");
    }

    /** When the beauty tip category list last changed ("categoryStatus"). */
    public long getCategoryLastModified() {
        // A missing "categoryStatus" object gives 0, the same as an object without "lastModified".
        JSONObject category = json.optJSONObject("categoryStatus");
        return category != null ? category.optLong("lastModified") : 0L;
    }

    /** The brand SKU status stamp. */
    public long getLastModified() {
        return json.optLong("lastModified");
    }

    /**
     * Never null: a missing array becomes a new empty JSONArray.
     */
    public JSONArray getSkuStatusArray() {
        JSONArray array = json.optJSONArray("skuStatus");
        return array != null ? array : new JSONArray();
    }

    /**
     * Parses again on each call, so each call returns a new list.
     */
    public List<SkuStatus> getSkuStatusList() {
        return parseSkuStatusList(getSkuStatusArray());
    }

    /** The ids of the SKUs the status covers ("skuIds"). */
    public List<String> getSkuIds() {
        JSONArray array = json.optJSONArray("skuIds");
        List<String> ids = new ArrayList<>();
        // Each entry is read with optString, so entries that are not strings are turned into text
        // rather than skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optString(i));
        }
        return ids;
    }

    /**
     * Holds the tree's "lastModified" as read at parse time.
     */
    public static final class TreeInfo {
        private final long lastModified;

        TreeInfo(long lastModified) {
            this.lastModified = lastModified;
        }

        public long getLastModified() {
            return lastModified;
        }
    }

    public static final class ServerTimestamp {
        private final long lastModified;

        ServerTimestamp(long lastModified) {
            this.lastModified = lastModified;
        }

        public long getLastModified() {
            return lastModified;
        }
    }
}
