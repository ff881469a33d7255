/*
 * Parses a makeup item tree. A root "makeupItemTree" array holds categories, and each category
 * holds items and nested subcategories that are parsed recursively. MakeupItemTree builds the root
 * list and keeps the raw JSON, MakeupItemCategory recurses through "subCategoryList", and
 * MakeupItem reads one item's id, guid and timestamp. At every level an entry that fails to parse
 * is stored as null so list positions are kept, which means code walking the tree must handle null
 * elements. A response can also wrap an existing tree or be created empty.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTreeResponse extends ApiResponse {
	
	private final String responseName = "GetTreeResponse";
	private MakeupItemTree tree = null;
	
	public static class MakeupItem {
		private long itemId;
		private String guid;
		private long lastModified;
		
		public MakeupItem(final JSONObject object) throws Exception {
			// getLong throws if "mkId" or "lastModified" is missing or not numeric, and the
			// enclosing category catches this and stores null for the item.
			this.itemId = object.getLong("mkId");
			this.guid = object.optString("guid"); // important not throw exception
			this.lastModified = object.getLong("lastModified");
		}

		public long getItemId() {
			return itemId;
		}

		public String getGuid() {
			return guid;
		}

		public long getLastModified() {
			return lastModified;
		}
	}
	
	public static class MakeupItemCategory {
		
		private static String typeName = "MakeupItemCategory";
		private long categoryId;
		private long lastModified;
		private String internalName;
		private List<MakeupItem> items;
		private List<MakeupItemCategory> subCategories;
		
		/**
		 * Uses -1 ids and empty lists here, unlike the JSON constructor, which can leave the lists
		 * null.
		 */
		public MakeupItemCategory() {
			this.categoryId = -1L;
			this.lastModified = -1L;
			this.internalName = "";
			this.items = new ArrayList<GetTreeResponse.MakeupItem>();
			this.subCategories = new ArrayList<GetTreeResponse.MakeupItemCategory>();
		}

		public MakeupItemCategory(final JSONObject object) throws Exception  {
			// Both fields are read as strings and parsed, so non-numeric text throws
			// NumberFormatException and the whole category becomes a null entry in its parent
			// list.
			this.categoryId = Long.parseLong(object.getString("categoryId"));
			this.lastModified = Long.parseLong(object.getString("lastModified"));
			this.internalName = object.getString("internalName");
			// Without "makeupItems" or "subCategoryList" the matching list stays null rather than
			// empty.
			if (object.has("makeupItems")) {
				final JSONArray itemsArray = object.getJSONArray("makeupItems");
				final int length = itemsArray.length();
				this.items = new ArrayList<MakeupItem>(length);
				for(int i = 0; i < length; i++) {
					MakeupItem item = null;
					try {
						item = new MakeupItem(itemsArray.getJSONObject(i));
					} catch(final Exception ex) {
					}
					this.items.add(item);
				}
			}
			if (object.has("subCategoryList")) {
				final JSONArray subCategoryArray = object.getJSONArray("subCategoryList");
				final int length = subCategoryArray.length();
				this.subCategories = new ArrayList<MakeupItemCategory>(length);
				for(int i = 0; i < length; i++) {
					MakeupItemCategory subCategory = null;
					try {
						// Recursion follows the nesting depth, and a failure in a subcategory's
						// own fields replaces that subcategory, with everything under it, by null.
						subCategory = new MakeupItemCategory(subCategoryArray.getJSONObject(i));
					} catch(final Exception ex) {
					}
					this.subCategories.add(subCategory);
				}
			}
		}

		public long getCategoryId() {
			return categoryId;
		}

		public long getLastModified() {
			return lastModified;
		}

		public List<MakeupItem> getItems() {
			return items;
		}

		public List<MakeupItemCategory> getSubCategories() {
			return subCategories;
		}

		public void setSubCategories(List<MakeupItemCategory> subCategories) {
			this.subCategories = subCategories;
		}
	}
	
	public static class MakeupItemTree {
		
		private static String treeName = "MakeupItemTree";
		
		List<MakeupItemCategory> categories;
		/**
		 * Kept so that getJson returns the whole response object the tree was built from.
		 */
		JSONObject json;
		
		public MakeupItemTree(final JSONObject json) throws JSONException {
			this.json = json;
			// A missing root array throws a JSONException that leaves the GetTreeResponse
			// constructor, because only per-category failures are caught here.
			final JSONArray rootCategoryArray = json.getJSONArray("makeupItemTree");
			final int length = rootCategoryArray.length();
			this.categories = new ArrayList<MakeupItemCategory>(length);
			for(int i = 0; i < length; i++) {
				MakeupItemCategory category = null;
				try {
					category = new MakeupItemCategory(rootCategoryArray.getJSONObject(i));
				} catch(final Exception ex) {
				}
				this.categories.add(category);
			}
		}

		public List<MakeupItemCategory> getCategories() {
			return categories;
		}

		public JSONObject getJson() {
			return json;
		}
	}
	
	public GetTreeResponse() {
		
	}
	
	/**
	 * Wraps an already built tree without parsing anything, so the inherited status and json stay
	 * as the ApiResponse no-argument constructor leaves them.
	 */
	public GetTreeResponse(final MakeupItemTree tree) {
		this.tree = tree;
	}
	
	public GetTreeResponse(String jsonObjectInString) throws IOException, JSONException {
		super(jsonObjectInString);
		if (status != YMKNetworkAPI.ResponseStatus.OK) {
			// On a non-OK status getTree returns null.
			this.tree = null;
			return;
		}
		// JSON IS NOT NULL FROM NOW ON.
		final JSONObject json = this.json;
		this.tree = new MakeupItemTree(json);
	}



	public MakeupItemTree getTree() {
		return tree;
	}
	
}
