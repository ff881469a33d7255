package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;

/**
 * What the server says of one downloadable makeup item (a look): read from its JSON, which it
 * keeps for the item cache. Keys: "id", "guid", "name", "localizedName", "downloadUrl",
 * "thumbnail", "image", "inplaceUrl", "images" ({"name", "url"}), "lastModified", "typeId",
 * "versionStatus", "tag" and "isFree".
 */
public class MakeupItemMetadata {
    public static final MakeupItemMetadata EMPTY = new MakeupItemMetadata();

    private final JSONObject json;
    private final List<URI> imageUris = new ArrayList<>();
    private final List<String> imageNames = new ArrayList<>();

    private MakeupItemMetadata() {
        json = new JSONObject();
    }

    /** ParseException stands in the signature for callers that also read the item's dates. */
    public MakeupItemMetadata(JSONObject json) throws JSONException, ParseException {
        this.json = json;
        json.getString("guid");
        final JSONArray images = json.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            imageNames.add(images.getJSONObject(i).optString("name"));
            imageUris.add(URI.create(images.getJSONObject(i).getString("url")));
        }
    }

    /** From the JSON text, as a look keeps it (YMKPrimitiveData.Look.getRawMetadata). */
    public MakeupItemMetadata(String json) throws JSONException, ParseException {
        this(new JSONObject(json));
    }

    public JSONObject getRawMetadata() {
        return json;
    }

    public long getId() {
        return json.optLong("id", -1L);
    }

    public String getGuid() {
        return json.optString("guid");
    }

    public String getName() {
        return json.optString("name");
    }

    /** The name in the device's language, "" when the server gave none. */
    public String getLocalizedName() {
        return json.optString("localizedName");
    }

    public String getDownloadUrl() {
        return json.optString("downloadUrl");
    }

    public URI getThumbnailUri() {
        return URI.create(json.optString("thumbnail"));
    }

    public URI getImageUri() {
        return URI.create(json.optString("image"));
    }

    public String getInplaceUrl() {
        return json.optString("inplaceUrl");
    }

    public List<URI> getImageUris() {
        return Collections.unmodifiableList(imageUris);
    }

    public List<String> getImageNames() {
        return Collections.unmodifiableList(imageNames);
    }

    public long getLastModified() {
        return json.optLong("lastModified");
    }

    public int getTypeId() {
        return json.optInt("typeId");
    }

    public int getVersionStatus() {
        return json.optInt("versionStatus");
    }

    public String getTag() {
        return json.optString("tag");
    }

    public boolean isFree() {
        return json.optBoolean("isFree", true);
    }

    /** A look that is not free stays locked until it is bought. */
    public boolean isLocked() {
        return !isFree();
    }

    /** Whether the look has been downloaded and imported into the database. */
    public boolean isDownloaded() {
        return this != EMPTY && PanelDataCenter.isLookInstalled(getGuid());
    }
}
