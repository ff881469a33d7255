/*
 * Parses a reply listing collage templates under "templates" together with a "totalCount" number.
 * The base constructor settles the status first. For an OK reply the templates are built one by
 * one with bad ones dropped, and the count is read afterwards. For any other status the count is
 * -1 and the template list stays null. parseTemplates is public and static, so an already parsed
 * object can be scanned the same way.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.CollageEntity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollageTemplateListResponse extends ApiResponse {
    /**
     * Null unless the status was OK.
     */
    private List<CollageEntity> templates;
    /**
     * -1 marks a failed reply; on OK it is the reply's own number, read apart from the list, so it
     * can differ from getTemplates().size(), for example when templates were skipped.
     */
    private int totalCount;

    public CollageTemplateListResponse(String response) throws IOException, JSONException {
        super(response);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            totalCount = -1;
        } else {
            JSONObject result = json;

            templates = parseTemplates(result);
            // getInt throws JSONException when "totalCount" is missing or not a number, aborting
            // construction even though templates were already parsed.
            totalCount = result.getInt("totalCount");
        }
    }

    public static List<CollageEntity> parseTemplates(JSONObject result) throws JSONException {
        // A missing or non-array "templates" member throws JSONException.
        JSONArray templatesJson = result.getJSONArray("templates");
        int count = templatesJson.length();
        List<CollageEntity> templates = new ArrayList<CollageEntity>(count);

        for (int i = 0; i < count; i++) {

            // An element that is not an object, or that CollageEntity rejects, is skipped; five
            // entries with one bad give a list of four.
            try {
                CollageEntity template = new CollageEntity(templatesJson.getJSONObject(i));
                templates.add(template);
            } catch (Exception e) {
                // skip the invalid template
            }
        }
        return templates;
    }

    public List<CollageEntity> getTemplates() {
        return templates;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
