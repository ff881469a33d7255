package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupCategory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListResponse extends ApiResponse {
    private final String tag = "GetCategoryResponse";

    List<MakeupCategory> categories;

    public CategoryListResponse() {
        super();
    }

    public CategoryListResponse(String response) throws IOException, JSONException {
        super(response);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            // A non-OK status gives an empty list rather than null.
            categories = new ArrayList<MakeupCategory>();
        } else {
            JSONObject result = json;
            JSONArray list = result.getJSONArray("categoryList");
            int count = list.length();
            categories = new ArrayList<MakeupCategory>(count);

            for (int i = 0; i < count; i++) {

                try {
                    MakeupCategory category = new MakeupCategory(list.getJSONObject(i));
                    categories.add(category);
                }
                catch(Exception e){
                    // The failing entry is logged and skipped. getJSONObject is called again
                    // inside the catch, so a non-object element throws here and aborts the
                    // constructor.
                    Log.debug(tag, "makeup category json parsing failed: " + list.getJSONObject(i), e);
                }
            }
        }
    }

    public List<MakeupCategory> getCategories() {
        return categories;
    }
}
