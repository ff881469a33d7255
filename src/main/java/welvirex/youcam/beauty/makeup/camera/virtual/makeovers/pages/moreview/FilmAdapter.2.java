package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import android.app.Activity;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;
import com.pf.common.network.NetworkRequest;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.Collection;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipFilm;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.BeautyTipCategoryActivity;

/**
 * Grid adapter for one beauty-tip category that shows the films it starts with, then appends pages
 * of 16 fetched from the network as the user scrolls to the end.
 */
public class FilmAdapter extends ArrayAdapter<BeautyTipFilm> {
    private Activity activity;
    private long categoryId;
    private LongSparseArray<BeautyTipFilm> filmMap;
    private View.OnClickListener itemClickListener;
    private NetworkManager2 networkManager;
    private boolean forceNetwork = false;
    private boolean hasMore = true;
    private int lastLoadTriggerCount = 0;
    /**
     * Starts at -1 but the constructor always sets it to 0 or higher before any load runs.
     */
    private int loadedCount = -1;

    /**
     * When requestNetwork is true, every page request skips the cache and goes to the network.
     */
    public FilmAdapter(Activity activity, long categoryId, Collection<BeautyTipFilm> summaryFilms, View.OnClickListener clickListener, boolean requestNetwork) {
        super(activity, 0);
        this.loadedCount = 0;
        this.activity = activity;
        this.categoryId = categoryId;
        this.itemClickListener = clickListener;
        this.forceNetwork = requestNetwork;
        this.filmMap = new LongSparseArray<>();
        // A null summaryFilms starts the grid empty, and the first page is loaded from the
        // network.
        if (summaryFilms != null) {
            for (BeautyTipFilm film : summaryFilms) {
                this.filmMap.put(film.getId(), film);
            }
            // Grows by one more than the batch size, e.g. 5 seeded films give 6, so it runs ahead
            // of getCount().
            this.loadedCount = summaryFilms.size() + 1;
            addAll(summaryFilms);
        }
        this.networkManager = NetworkManager2.getInstance();
        if (this.networkManager != null) {
            // The first page is always requested here if a NetworkManager exists, even when
            // summary films were supplied.
            loadFilms();
        }
        // Reset after loadFilms() so the first time the last row is drawn, a further page can
        // still be requested.
        this.lastLoadTriggerCount = 0;
    }

    /**
     * Drops the activity and the id map. Later callbacks then skip the map update, but they still
     * add items to the adapter.
     */
    public void release() {
        this.activity = null;
        LongSparseArray<BeautyTipFilm> longSparseArray = this.filmMap;
        if (longSparseArray != null) {
            longSparseArray.clear();
            this.filmMap = null;
        }
        MoreviewDialogHelper.updateCategoryBadge(BeautyTipCategoryActivity.BADGE_KEY, this.categoryId);
    }

    /**
     * Fetches the category list first, because the page request is built from that response.
     */
    private void loadFilms() {
        buildRequest().flatMap(new Function<CategoryResponse, SingleSource<Collection<BeautyTipFilm>>>() {
            @Override
            public SingleSource<Collection<BeautyTipFilm>> apply(CategoryResponse obj) throws Exception {
                return FilmAdapter.this.fetchFilms(obj);
            }
        }).compose(RxHangUpSingle.create(PermissionChecker.forActivity(this.activity))).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Collection<BeautyTipFilm>>() {
            @Override
            public void accept(Collection<BeautyTipFilm> objects) throws Exception {
                // An empty page ends paging for good. The "coming soon" toast is shown only when
                // nothing was ever listed.
                if (CollectionUtils.isEmpty(objects)) {
                    FilmAdapter.this.hasMore = false;
                    if (FilmAdapter.this.getCount() == 0) {
                        ToastUtils.show(R.string.more_coming_soon);
                        return;
                    }
                    return;
                }
                for (BeautyTipFilm film : objects) {
                    long id = film.getId();
                    if (FilmAdapter.this.filmMap != null) {
                        FilmAdapter.this.filmMap.put(id, film);
                    }
                }
                FilmAdapter.this.loadedCount += objects.size() + 1;
                FilmAdapter.this.addAll(objects);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Any failure empties the whole grid, not just the page that was being loaded.
                FilmAdapter.this.clearAndLog(YMKNetworkAPI.getErrorMessage(throwable.getCause()));
            }
        });
    }

    private Single<CategoryResponse> buildRequest() {
        return new NetworkCacheRequests.CategoryListRequest().build(this.activity).toSingle();
    }

    // Requests the next page of 16 films, starting after the items already shown.
    private SingleSource<Collection<BeautyTipFilm>> fetchFilms(CategoryResponse categoryList) {
        // The start index is 1-based, so with 16 items shown the next request starts at 17.
        NetworkRequest<Collection<BeautyTipFilm>> request = new NetworkCacheRequests.FilmPageRequest(categoryList, this.categoryId, getCount() + 1, 16).build(this.activity);
        if (this.forceNetwork) {
            request.setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }
        return request.toSingle();
    }

    private static void resetGridItem(BeautyTipFilmItem item) {
        item.resetThumbnail();
    }

    private void bindFilm(BeautyTipFilm summaryFilm, BeautyTipFilmItem item) {
        if (!ActivityUtils.isAlive(this.activity)) {
            return;
        }
        // The default thumbnail is the placeholder while loading. The image is bound only while
        // the activity is alive, because loading into a dead activity's context would fail.
        Glide.with(this.activity).a(Uri.parse(summaryFilm.getThumbnailUrl().toString())).a(new com.bumptech.glide.request.RequestOptions().l().a(BeautyTipFilmItem.getDefaultThumbnail())).a(item.getThumbnailView());
        item.setDescription(summaryFilm.getDescription());
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        View view2;
        BeautyTipFilmItem gridItem;
        if (view != null) {
            view2 = view;
            // Recycled views are assumed to be BeautyTipFilmItem instances created by this
            // adapter.
            gridItem = (BeautyTipFilmItem) view;
        } else {
            gridItem = new BeautyTipFilmItem(this.activity);
            view2 = gridItem;
        }
        long filmId = Long.valueOf(gridItem.getFilmId());
        BeautyTipFilm summaryFilm = getItem(index);
        if (summaryFilm != null) {
            long id = summaryFilm.getId();
            // The view is rebound, and the film marked as read, only when the recycled view held a
            // different film, so a repeat draw of the same row does no work.
            if (filmId != id) {
                gridItem.setFilmId(id);
                resetGridItem(gridItem);
                bindFilm(summaryFilm, gridItem);
                recordItemView(gridItem);
            }
        }
        // Load the next page once the last row is shown, at most once per item count.
        if (this.hasMore && index == getCount() - 1 && this.lastLoadTriggerCount != getCount()) {
            this.lastLoadTriggerCount = getCount();
            loadFilms();
        }
        return view2;
    }

    private void recordItemView(BeautyTipFilmItem item) {
        // Showing any film in the grid marks the whole category badge as read.
        this.networkManager.getBadgeState().markAsRead(BeautyTipCategoryActivity.BADGE_KEY, this.categoryId);
        item.setNewIconVisible(false);
    }

    private void clearAndLog(String errorMessage) {
        clear();
        // Without the permission pass, the error is shown only as an emptied grid with no retry
        // dialog.
        if (!PermissionChecker.forActivity(this.activity).pass()) {
            return;
        }
        View dialogContainer = this.activity.findViewById(R.id.videoPlaybackRetryDialogContainer);
        if (dialogContainer == null) {
            return;
        }
        dialogContainer.setVisibility(0);
        MoreviewDialogHelper.showErrorDialog(Globals.ActivityType.BeautyTipOneFilm, this.itemClickListener, errorMessage);
    }
}
