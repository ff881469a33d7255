package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pf.common.rx.MainScheduler;

import java.util.Collections;

import io.reactivex.android.schedulers.AndroidSchedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview.MoreMakeupAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.MakeupImageUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.MakeupItemTreeManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

/**
 * The looks page of the launcher's looks tile: the makeup categories of the server's item tree,
 * with their names from the server, listed by MoreMakeupAdapter.
 */
public class MoreMakeupActivity extends BaseFragmentActivity {
    /** The new-badge key of the look categories' last-modified times. */
    public static final String BADGE_KEY = "MoreMakeupCategory";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_makeup);
        setTitle(R.string.more_makeup_title);
        final MoreMakeupAdapter adapter = new MoreMakeupAdapter(this, Collections.emptyList());
        RecyclerView list = findViewById(R.id.moreMakeupList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        final MakeupItemTreeManager.DisplayMakeupType type = MakeupItemTreeManager.DisplayMakeupType.All;
        addDisposable(MakeupImageUtils.fetchMakeupItems(type)
                .flatMap(tree -> new NetworkCacheRequests.MakeupCategoriesRequest(MakeupItemTreeManager.INSTANCE.getCategories(type)).fetch())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::setItems, MainScheduler.ERROR_CONSUMER));
    }
}
