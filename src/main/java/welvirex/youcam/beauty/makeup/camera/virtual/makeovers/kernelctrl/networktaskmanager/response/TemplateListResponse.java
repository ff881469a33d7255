/*
 * Parses a "templates" array into CollageEntity objects. The field starts as an empty list, so
 * getTemplates never returns null. A non-OK status keeps the list empty.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.CollageEntity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TemplateListResponse extends ApiResponse
{
    /**
     * Collections.emptyList is immutable, so adding to the list from a failed response throws
     * UnsupportedOperationException, while a successful parse gives an ArrayList.
     */
    private List<CollageEntity> templates = Collections.emptyList();

    public TemplateListResponse(String jsonObjectInString) throws IOException, JSONException
    {
        super(jsonObjectInString);
        if (status != YMKNetworkAPI.ResponseStatus.OK)
            return;
        templates = parseTemplates(json);
    }

    private static List<CollageEntity> parseTemplates(JSONObject json) throws JSONException
    {
        // A missing "templates" array throws a JSONException out of the constructor.
        final JSONArray templatesArray = json.getJSONArray("templates");
        final int length = templatesArray.length();
        final List<CollageEntity> templates = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            try {
                // Entries whose CollageEntity constructor throws are dropped without logging, so
                // the list can be shorter than the array.
                templates.add(new CollageEntity(templatesArray.getJSONObject(i)));
            } catch (final Exception ignored) {
            }
        }
        return templates;
    }

    public List<CollageEntity> getTemplates()
    {
        return templates;
    }
}
