/*
 * Parses one page of templates once, in the constructor, into CollageEntity objects that
 * getTemplates then hands out.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.CollageEntity;

/** One page of the product list (product/list): the templates of the asked category. */
public class PagedListResponse extends ApiResponse {
    private final List<CollageEntity> templates = new ArrayList<>();

    public PagedListResponse(String response) throws IOException, JSONException {
        super(response);
        // When the reply has no "templates" array the page is empty; an element that is not an
        // object makes getJSONObject throw and the constructor fails.
        JSONArray array = json.optJSONArray("templates");
        for (int i = 0; array != null && i < array.length(); i++) {
            templates.add(new CollageEntity(array.getJSONObject(i)));
        }
    }

    /**
     * Returns the held list itself, not a copy, so a caller's changes show in later calls.
     */
    public List<CollageEntity> getTemplates() {
        return templates;
    }
}
