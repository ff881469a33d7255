/*
 * When start() is called, fetches the whole makeup item tree and collects the guids of the items
 * in the chosen category and all its sub categories. It then fetches their metadata and starts one
 * download per item. Each download reports its progress, completion or failure through the
 * callback. Failures before the downloads begin are only logged.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import android.app.Activity;

import com.pf.common.network.DownloadKey;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CategoryType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetTreeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadTaskFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.MakeupImageUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.MakeupItemTreeManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

/** Downloads every makeup item of one category of the server's item tree (test settings). */
public final class MakeupCategoryDownloader {
    private static final String TAG = "MakeupCategoryDownloader";

    private final CategoryType category;
    private final DownloadItemUtility.Callback callback;

    public MakeupCategoryDownloader(Activity activity, CategoryType category, DownloadItemUtility.Callback callback) {
        this.category = category;
        this.callback = callback;
    }

    public void start() {
        // Each stage runs when the stage before it yields. A failure in the tree, guid or metadata
        // stage goes to the logging handler, and no callback is made.
        MakeupImageUtils.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All)
                .map(this::itemGuids)
                .flatMap(guids -> new NetworkCacheRequests.MetadataFetchSingle(guids).request())
                .subscribe(this::downloadAll, e -> Log.error(TAG, "[start]", e));
    }

    private List<String> itemGuids(GetTreeResponse response) {
        final List<String> guids = new ArrayList<>();
        // A response with no tree gives an empty list, so metadata is requested for no guids.
        if (response.getTree() != null) {
            collect(response.getTree().getCategories(), false, guids);
        }
        return guids;
    }

    /** The items of the category and of its sub categories. */
    private void collect(List<GetTreeResponse.MakeupItemCategory> categories, boolean inCategory, List<String> guids) {
        for (GetTreeResponse.MakeupItemCategory item : categories) {
            // Once a category matches, inCategory carries true down through its sub categories, so
            // their items count even when their own ids differ. For example, if category X matches
            // and has sub category Y, Y's items are added.
            final boolean matches = inCategory || item.getCategoryId() == CategoryType.toCategoryId(category);
            if (matches) {
                for (GetTreeResponse.MakeupItem makeupItem : item.getItems()) {
                    // An item listed under two matching categories is added twice.
                    guids.add(makeupItem.getGuid());
                }
            }
            if (item.getSubCategories() != null) {
                collect(item.getSubCategories(), matches, guids);
            }
        }
    }

    private void downloadAll(List<MakeupItemMetadata> items) {
        for (final MakeupItemMetadata item : items) {
            // Each download is keyed by the item's guid, and its progress events reach the
            // callback on the main thread.
            DownloadTaskFactory.MakeupDownloader.create(item).setKey(DownloadKey.Guid.of(item.getGuid())).build()
                    .observeProgress(event -> callback.onProgress(item, event.getProgress()), AndroidSchedulers.mainThread())
                    .subscribe(report -> callback.onComplete(item), e -> callback.onError(item, e));
        }
    }
}
