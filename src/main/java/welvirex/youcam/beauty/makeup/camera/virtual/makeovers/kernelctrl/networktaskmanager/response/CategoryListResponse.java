/*
 * Reads the "categoryList" array twice, once into MakeupCategory objects and once into
 * BeautyTipCategory objects, and also reads "totalCount". On a non-OK status it sets no categories
 * and a count of 0, but keeps an empty makeup list. The no-argument constructor and the setters
 * let callers fill an instance without JSON.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.pf.common.utility.Log;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipCategory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupCategory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListResponse extends ApiResponse {
	private final static String className = "welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ak";
    private final String tag = "GetCategoryResponse";
	// data
	private Collection<BeautyTipCategory> categories;
    /** The same category list read as makeup categories. */
    List<MakeupCategory> makeupCategories;
	private int totalCount;
	
	public CategoryListResponse(String jsonObjectInString) throws IOException, JSONException
	{
		super(jsonObjectInString);
		if (status != YMKNetworkAPI.ResponseStatus.OK)
		{
			categories = null;
			totalCount = 0;
            // On failure categories is null but makeupCategories is an empty list, so
            // getMakeupCategories never returns null after this constructor.
            makeupCategories = new ArrayList<MakeupCategory>();
			return;
		}
		// JSON IS NOT NULL FROM NOW ON.
		final JSONObject json = this.json;
		
		final JSONArray categoryArray = json.getJSONArray("categoryList");
            JSONArray list = categoryArray;
            int count = list.length();
            makeupCategories = new ArrayList<MakeupCategory>(count);

            // An entry that fails to parse as a MakeupCategory is logged and skipped, so this list
            // can be shorter than the array.
            for (int i = 0; i < count; i++) {

                try {
                    MakeupCategory category = new MakeupCategory(list.getJSONObject(i));
                    makeupCategories.add(category);
                }
                catch(Exception e){
                    Log.debug(tag, "makeup category json parsing failed: " + list.getJSONObject(i), e);
                }
            }
		final int length = categoryArray.length();
		this.categories = new ArrayList<BeautyTipCategory> (length);
		for (int i = 0; i < length; i++){
			// The cast sits outside the try, so an entry that is not a JSON object throws
			// ClassCastException out of the constructor.
			final JSONObject category = (JSONObject)categoryArray.get(i);
			try
			{
				final BeautyTipCategory item = new BeautyTipCategory (category);
				categories.add(item);
			}
			catch (final Exception e)
			{
				// Unlike the makeup list, a failed entry keeps its slot as null, so positions
				// match the array: 3 entries with the second bad give [a, null, c].
				categories.add(null);
			}
		}

		// On success the count comes from JSON, and getInt throws if "totalCount" is absent.
		this.totalCount = json.getInt("totalCount");
	}
	
	/**
	 * Leaves categories and makeupCategories null and totalCount 0 until the setters run, and
	 * makeupCategories has no setter here.
	 */
	public CategoryListResponse() {

	}
	
	public Collection<BeautyTipCategory> getCategories() {
		return categories;
	}

    public List<MakeupCategory> getMakeupCategories() {
        return makeupCategories;
    }

	public void setCategories(Collection<BeautyTipCategory> categories) {
		this.categories = categories;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
