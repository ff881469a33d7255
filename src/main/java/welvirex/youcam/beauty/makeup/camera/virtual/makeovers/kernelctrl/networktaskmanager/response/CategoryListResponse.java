package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipCategory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListResponse extends ApiResponse {
	private final static String className = "welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ak";
	// data
	private Collection<BeautyTipCategory> categories;
	private int totalCount;
	
	public CategoryListResponse(String jsonObjectInString) throws IOException, JSONException
	{
		super(jsonObjectInString);
		if (status != YMKNetworkAPI.ResponseStatus.OK)
		{
			// A non-OK status leaves categories null and totalCount 0.
			categories = null;
			totalCount = 0;
			return;
		}
		// JSON IS NOT NULL FROM NOW ON.
		final JSONObject json = this.json;
		
		final JSONArray categoryArray = json.getJSONArray("categoryList");
		final int length = categoryArray.length();
		this.categories = new ArrayList<BeautyTipCategory> (length);
		for (int i = 0; i < length; i++){
			// A non-object entry throws ClassCastException here, outside the try, and fails the
			// whole response.
			final JSONObject category = (JSONObject)categoryArray.get(i);
			try
			{
				final BeautyTipCategory item = new BeautyTipCategory (category);
				categories.add(item);
			}
			catch (final Exception e)
			{
				// A category that fails to parse keeps its slot as null, so positions match the
				// JSON array.
				categories.add(null);
			}
		}

		// Read after the list, so a missing "totalCount" throws even when every category parsed.
		this.totalCount = json.getInt("totalCount");
	}
	
	public CategoryListResponse() {

	}
	
	public Collection<BeautyTipCategory> getCategories() {
		return categories;
	}

	public void setCategories(Collection<BeautyTipCategory> categories) {
		this.categories = categories;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
