/*
 * Parses a makeup item list reply once, in the constructor, into the MakeupItemMetadata objects
 * that getItems then hands out.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;

/** Makeup items (by ids, guids or category page), each as the metadata the database keeps. */
public class MakeupItemListResponse extends ApiResponse {
    private final List<MakeupItemMetadata> items = new ArrayList<>();

    public MakeupItemListResponse(String response) throws IOException, JSONException, ParseException {
        super(response);
        // A missing "items" array leaves the list empty; an element that is not an object makes
        // getJSONObject throw and bad metadata throws ParseException, and either aborts the whole
        // constructor, so no half-filled response is ever returned.
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(new MakeupItemMetadata(array.getJSONObject(i)));
        }
    }

    public List<MakeupItemMetadata> getItems() {
        return items;
    }
}
