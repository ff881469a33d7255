package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache;

import com.pf.common.cache.provider.JSONPreferenceCacheProvider;
import com.pf.common.utility.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetTreeResponse;

/**
 * The makeup item tree the server last sent, per display type: its categories and items (id and
 * last-modified time), the category status and tree stamps it was built from (kept in preferences,
 * so a later start knows whether the cached tree is current), and the newest item time of each
 * category, which feeds the "new" badges.
 */
public enum MakeupItemTreeManager {
    INSTANCE;

    public enum DisplayMakeupType {
        All;

        JSONPreferenceCacheProvider getTreeCache() {
            return CacheProviders.JSONCacheProviders.INSTANCE.fullTree;
        }
    }

    public static class TreeItem {
        public final long id;
        public final long lastModified;

        TreeItem(long id, long lastModified) {
            this.id = id;
            this.lastModified = lastModified;
        }
    }

    public static final class CategoryItem extends TreeItem {
        public final List<TreeItem> items = new ArrayList<>();
        long newest;

        CategoryItem(long id, long lastModified) {
            super(id, lastModified);
        }
    }

    private final PreferenceStore stamps = new PreferenceStore("MakeupItemTreeManager");
    private final Map<DisplayMakeupType, List<CategoryItem>> trees = new HashMap<>();
    private Map<Long, Long> newItemMap = Collections.emptyMap();

    /** Keeps the tree for the type with the stamps of the status it came with; a null status leaves the stamps unset, so the tree counts as stale. */
    public synchronized void updateTree(DisplayMakeupType type, CategoryResponse status, GetTreeResponse.MakeupItemTree tree) {
        List<CategoryItem> categories = new ArrayList<>();
        Map<Long, Long> newest = new HashMap<>();
        for (GetTreeResponse.MakeupItemCategory category : tree.getCategories()) {
            collect(category, categories, newest);
        }
        trees.put(type, categories);
        newItemMap = newest;
        long categoryStamp = status != null && status.getMakeupCategoryStatus() != null ? status.getMakeupCategoryStatus().getLastModified() : -1L;
        long treeStamp = status != null && status.getTreeInfo() != null ? status.getTreeInfo().getLastModified() : -1L;
        stamps.put(type.name() + "_category", categoryStamp);
        stamps.put(type.name() + "_tree", treeStamp);
    }

    /** Walks a category and its sub-categories; bad entries of the reply stand as nulls and are skipped. */
    private static long collect(GetTreeResponse.MakeupItemCategory category, List<CategoryItem> categories, Map<Long, Long> newest) {
        if (category == null) {
            return 0L;
        }
        CategoryItem item = new CategoryItem(category.getCategoryId(), category.getLastModified());
        categories.add(item);
        long latest = 0L;
        for (GetTreeResponse.MakeupItem makeupItem : category.getItems() != null ? category.getItems() : Collections.<GetTreeResponse.MakeupItem>emptyList()) {
            if (makeupItem != null) {
                item.items.add(new TreeItem(makeupItem.getItemId(), makeupItem.getLastModified()));
                latest = Math.max(latest, makeupItem.getLastModified());
            }
        }
        for (GetTreeResponse.MakeupItemCategory sub : category.getSubCategories() != null ? category.getSubCategories() : Collections.<GetTreeResponse.MakeupItemCategory>emptyList()) {
            latest = Math.max(latest, collect(sub, categories, newest));
        }
        newest.put(item.id, latest);
        item.newest = latest;
        return latest;
    }

    /** True when a tree of the type is kept and was built from the given category and tree stamps. */
    public synchronized boolean isUpToDate(DisplayMakeupType type, long categoryLastModified, long treeLastModified) {
        return trees.containsKey(type)
                && stamps.getLong(type.name() + "_category", -1L) == categoryLastModified
                && stamps.getLong(type.name() + "_tree", -1L) == treeLastModified;
    }

    /** The categories of the tree kept for the type, in the server's order; empty before one is kept. */
    public synchronized List<CategoryItem> getCategories(DisplayMakeupType type) {
        return trees.containsKey(type) ? new ArrayList<>(trees.get(type)) : Collections.<CategoryItem>emptyList();
    }

    /** The newest item time of each category of the tree updated last. */
    public synchronized Map<Long, Long> getNewItemMap() {
        return newItemMap;
    }

    /** The newest item time of each category of every kept tree. */
    public synchronized Map<Long, Long> getBadgeStates() {
        Map<Long, Long> states = new HashMap<>();
        for (List<CategoryItem> categories : trees.values()) {
            for (CategoryItem category : categories) {
                states.merge(category.id, category.newest, Math::max);
            }
        }
        return states;
    }

    public synchronized void cleanCache() {
        trees.clear();
        newItemMap = Collections.emptyMap();
        stamps.clearNow();
        CacheProviders.clearTreeCaches();
    }
}
