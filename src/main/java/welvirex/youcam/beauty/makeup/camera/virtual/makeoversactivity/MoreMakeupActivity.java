/*
 * Shows the makeup categories and sends each tap to its page. onCreate starts the adapter with no
 * items and registers one openCategory listener for both the one-column and the two-column
 * category rows, plus a store launcher for the premium row. It then fetches the item tree, and
 * after that the details of the tree's categories, and on the main thread replaces the adapter's
 * items with the result. openCategory passes the id and name extras that ExtraDownloadActivity
 * reads.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pf.common.rx.MainScheduler;

import java.util.Collections;

import io.reactivex.android.schedulers.AndroidSchedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupCategory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview.MoreMakeupAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.MakeupImageUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPWebStoreHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.MakeupItemTreeManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

/**
 * The looks page of the launcher's looks tile: the makeup categories of the server's item tree,
 * with their names from the server, listed by MoreMakeupAdapter. A category row opens its downloads
 * page (ExtraDownloadActivity), the premium row the premium store.
 */
public class MoreMakeupActivity extends BaseFragmentActivity {
    /** The new-badge key of the look categories' last-modified times. */
    public static final String BADGE_KEY = "MoreMakeupCategory";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_makeup);
        setTitle(R.string.more_makeup_title);
        // The list starts empty and stays so until both requests below succeed.
        final MoreMakeupAdapter adapter = new MoreMakeupAdapter(this, Collections.emptyList());
        RecyclerView list = findViewById(R.id.moreMakeupList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // The position is read when the row is tapped, so the lookup uses the adapter's current
        // items.
        ItemEventAdapter.OnTriggerListener openCategory = holder -> openCategory(adapter.getItem(holder.getAdapterPosition()).getCategory());
        adapter.setOnTriggerListener(MoreMakeupAdapter.ViewType.ONE_COLUMN_CATEGORY.ordinal(), openCategory);
        adapter.setOnTriggerListener(MoreMakeupAdapter.ViewType.TWO_COLUMN_CATEGORY.ordinal(), openCategory);
        // The premium row opens the web store at the helper's store URL (built with a null
        // argument), tagged with "More" as its source.
        adapter.setOnTriggerListener(MoreMakeupAdapter.ViewType.PREMIUM_COLLECTIONS.ordinal(), holder -> {
            ActivityLauncher.openWebStore(this, IAPWebStoreHelper.getStoreUrl(null), "More");
            return true;
        });
        // All selects every displayed makeup type, both for the tree fetch and for the categories
        // taken from it.
        final MakeupItemTreeManager.DisplayMakeupType type = MakeupItemTreeManager.DisplayMakeupType.All;
        // flatMap orders the calls: getCategories reads the manager only after the tree fetch has
        // emitted, so the category request sees the fetched tree.
        addDisposable(MakeupImageUtils.fetchMakeupItems(type)
                .flatMap(tree -> new NetworkCacheRequests.MakeupCategoriesRequest(MakeupItemTreeManager.INSTANCE.getCategories(type)).fetch())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::setItems, MainScheduler.ERROR_CONSUMER));
    }

    /** A category row opens the category's downloads page. */
    private boolean openCategory(MakeupCategory category) {
        // The extra keys must match the strings ExtraDownloadActivity reads, or that page gets id
        // -1 and the default title.
        startActivity(new Intent(this, ExtraDownloadActivity.class)
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", category.getId())
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", category.getName()));
        return true;
    }
}
