/*
 * Backs a paged list of beauty-tip films for one category, plus a nested grid variant seeded with
 * an optional first batch. Each load fetches the category list, then feeds that response into a
 * request for the next 16 films. The result is handled on the main thread, where it is added to
 * the adapter and to an id-keyed map. getView starts the next load when the last row is drawn,
 * until an empty page turns hasMore off. In the outer adapter, clicks find the film through that
 * map, then play YouTube films in-app or open the film URL.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import com.pf.common.utility.PermissionChecker;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.network.NetworkRequest;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FilmClickEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipFilm;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.BeautyTipCategoryActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.VideoPlaybackActivity;

public class FilmAdapter extends ArrayAdapter<BeautyTipFilm> {
    private final NetworkManager2 networkManager;
    private final long categoryId;
    private final View.OnClickListener externalListener;
    private BaseFragmentActivity activity;
    /**
     * Own list of every film added, in load order. It is handed whole to StatusManager when a
     * YouTube film is clicked, and clear() on the adapter leaves it untouched.
     */
    private final List<BeautyTipFilm> films;
    /**
     * Becomes false for good once any load returns an empty page; getView then stops requesting
     * more.
     */
    private boolean hasMore = true;
    /**
     * When true, each page request uses ALWAYS_NETWORK; the category list request keeps its own
     * cache strategy.
     */
    private final boolean forceNetwork;
    public static float defaultScale = 1.0f;
    /**
     * Maps film id to film, filled alongside films. The click listener finds films here by the id
     * stored on the item view. It is null after release.
     */
    private LongSparseArray<BeautyTipFilm> filmMap;
    /**
     * Item count at which getView last started a load, so repeated draws of the last row do not
     * fire a second request for the same count.
     */
    private int loadedCount;
    /**
     * Set by release; a load that completes afterwards only completes its future and leaves the
     * adapter untouched.
     */
    private boolean released;
    
    /**
     * Passes 0 as the resource id because getView builds FilmItemView rows itself. No load starts
     * here, and with no items getView is never reached, so a caller must start the first
     * loadFilms.
     */
    public FilmAdapter(BaseFragmentActivity activity, long categoryId, boolean forceNetwork, View.OnClickListener externalListener) {
        super(activity, 0);
        this.activity = activity;
        this.categoryId = categoryId;
        this.externalListener = externalListener;
        this.films = new ArrayList<BeautyTipFilm>();
        this.networkManager = NetworkManager2.getInstance();
        this.forceNetwork = forceNetwork;
        this.filmMap = new LongSparseArray<>();
        this.loadedCount = 0;
        this.released = false;
    }

    /**
     * Drops the activity and the film map and marks the adapter released. Unlike
     * SummaryGrid.release, it does not update the last-seen badge value; recordCategoryView does
     * that after clicks.
     */
    public void release(){
        activity = null;
        if(filmMap != null) {
            filmMap.clear();
            filmMap = null;
        }
        released = true;
    }

    public void recordCategoryView(){
        MoreviewDialogHelper.updateLastSeen(BeautyTipCategoryActivity.BADGE_TYPE, categoryId);
    }

    /**
     * Returns a future that completes with the page just received, or fails with the error. The
     * adapter is updated before the future is set, so listeners see the new count.
     */
    public ListenableFuture<Collection<BeautyTipFilm>> loadFilms() {
        final SettableFuture<Collection<BeautyTipFilm>> future= SettableFuture.create();

        // flatMap is needed because the page request is built from the category list response.
        // observeOn moves result handling to the main thread, since it changes adapter contents
        // and shows toasts.
        final Disposable disposable = buildRequest()
                .flatMap(new Function<CategoryResponse, io.reactivex.SingleSource<Collection<BeautyTipFilm>>>() {
            @Override
            public io.reactivex.SingleSource<Collection<BeautyTipFilm>> apply(CategoryResponse categoryResponse) throws Exception {
                return FilmAdapter.this.fetchFilms(categoryResponse);
            }

        })
                .compose(RxHangUpSingle.create(PermissionChecker.forActivity(activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Collection<BeautyTipFilm>>() {
            @Override
            public void accept(Collection<BeautyTipFilm> films) throws Exception {
                if(released){
                    future.set(films);
                    return;
                }

                // A null or empty page ends paging. The toast appears only when nothing at all has
                // been loaded, such as for a category with no films.
                if (CollectionUtils.isEmpty(films)) {
                    hasMore = false;
                    if (getCount() == 0) {
                        ToastUtils.show(R.string.more_coming_soon);
                    }
                } else {
                    // A duplicate id overwrites its map entry but is still appended to both the
                    // films list and the adapter.
                    for(BeautyTipFilm film:films) {
                        Long filmId = film.getId();
                        if(filmMap != null) {
                            filmMap.put(filmId, film);
                        }
                        FilmAdapter.this.films.add(film);
                    }
                    // addAll notifies the attached view, which redraws; if the last row is drawn
                    // again, the next page is requested.
                    addAll(films);
                }
                future.set(films);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Only the throwable's cause is passed to getErrorMessage. The adapter is emptied
                // and an error dialog shown before the future fails.
                String reason = YMKNetworkAPI.getErrorMessage(throwable.getCause());
                FilmAdapter.this.clearAndLog(reason);
                future.setException(throwable);
            }
        });

        // The subscription is handed to the activity through addDisposable; this dereferences
        // activity, so it must still be set when loadFilms runs.
        activity.addDisposable(disposable);
        return future;
    }

    /**
     * Category list request built with the activity; its response is the input FilmPageRequest
     * needs.
     */
    private Single<CategoryResponse> buildRequest(){
        return new NetworkCacheRequests.CategoryListRequest()
            .build(activity)
            .toSingle();
    }

    private io.reactivex.SingleSource<Collection<BeautyTipFilm>> fetchFilms(CategoryResponse categoryResponse){
        // The page argument is the current item count plus one: 0 items gives 1, 16 items gives
        // 17, with 16 films requested each time.
        int page = getCount() +1;
        NetworkRequest<Collection<BeautyTipFilm>> request = new NetworkCacheRequests.FilmPageRequest(categoryResponse, categoryId, page, 16).build(activity);
        if (forceNetwork) {
            request.setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }
        return request.toSingle();
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        FilmItemView view;
        // Only newly created rows get the click listener; recycled rows keep the one they were
        // given.
        if (convertView != null){
            view = (FilmItemView) convertView;
        }else{
            view = new FilmItemView(activity);
            view.setOnClickListener(itemClickListener);
        }

        long viewId = view.getFilmId();
        BeautyTipFilm film = getItem(position);
        if(film != null){
            Long filmId = film.getId();
            // Rebinding is skipped when the recycled row already shows this film id, so scrolling
            // back does not reload the thumbnail or recompute the new mark.
            if(viewId != filmId) {
                view.setFilmId(filmId);
                resetView(view);
                bindFilm(film, view);
                updateNewMark(filmId, view);
            }
        }

        // Example: with 16 items and loadedCount 0, drawing position 15 sets loadedCount to 16 and
        // loads. Drawing position 15 again before the page arrives does nothing. Once 32 items
        // exist, position 31 loads again.
        if(hasMore && position == getCount() - 1 && loadedCount != getCount()) {
            loadedCount = getCount();
            loadFilms();
        }
        return view;
    }

    /**
     * The item counts as new only when its id is strictly greater than the last-seen value stored
     * for this category and badge type.
     */
    public void updateNewMark(Long filmId, FilmItemView view){
        long time = networkManager.getBadgeState().getLastSeenId(BeautyTipCategoryActivity.BADGE_TYPE, categoryId);
        view.showNewIcon(filmId > time);
    }

    /**
     * Clears the previous film's thumbnail and text first, so a recycled row does not show old
     * content while Glide loads.
     */
    private void resetView(FilmItemView view){
        view.resetThumbnail();
        view.resetDescription();
    }

    private void bindFilm(BeautyTipFilm film, FilmItemView view){
        // The thumbnail URI goes through its string form into an android Uri. The default
        // thumbnail shows until the image arrives, with animation turned off.
        Glide.with(activity).load(Uri.parse(film.getThumbnailUri().toString()))
                .apply(new RequestOptions().dontAnimate().placeholder(FilmItemView.getDefaultThumbnail()))
                .into(view.getThumbnailView());

        view.setDescription(film.getDescription());
    }

    /**
     * Empties only the adapter's items, not films or filmMap, and shows the BeautyTipFilm error
     * dialog with the listener given to the constructor.
     */
    private void clearAndLog(String reason) {
        clear();
        MoreviewDialogHelper.showErrorDialog(Globals.ActivityType.BeautyTipFilm, externalListener, reason);
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            final Long filmId = ((FilmItemView)view).getFilmId();
            // filmMap is null after release, so a click after release is ignored here.
            BeautyTipFilm curFilm = filmMap != null ? filmMap.get(filmId) : null;
            if(curFilm != null) {
                // Fires a request for this film by id on the io scheduler and ignores both its
                // result and any error; the click goes on without waiting.
                RequestBuilderHelper.getFilmsByIds(filmId)
                        .build(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io())
                        .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());

                // Films whose source equals "Youtube" play in VideoPlaybackActivity, which
                // receives the full film list and the clicked film through StatusManager. All
                // others open their URL with ACTION_VIEW.
                if (curFilm.getSource() != null && curFilm.getSource().equals("Youtube")) {
                    StatusManager.getInstance().setRecords(films);
                    StatusManager.getInstance().setCurrentRecord(curFilm);
                    Intent intent = new Intent(activity, VideoPlaybackActivity.class);
                    activity.startActivity(intent);
                } else {
                    // Without a URL or URL path the click stops here, so no click event is sent
                    // and the last-seen value is not updated.
                    if(curFilm.getUrl() == null || curFilm.getUrl().getPath()==null) {
                        return;
                    }
                    String url = curFilm.getUrl().toString();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                }
                new FilmClickEvent(Long.toString(categoryId), Long.toString(curFilm.getId()))
                        .send();
                recordCategoryView();
            }
        }
    };

    /**
     * Grid form of the same paging, seeded with films passed to the constructor. The caller's
     * click listener is used only for the error dialog, not set on grid items.
     */
    public static class SummaryGrid extends ArrayAdapter<BeautyTipFilm> {
        private Activity activity;
        private long categoryId;
        private LongSparseArray<BeautyTipFilm> filmMap;
        private View.OnClickListener itemClickListener;
        private NetworkManager2 networkManager;
        private boolean forceNetwork = false;
        private boolean hasMore = true;
        /**
         * Item count at which getView last started a load, used as loadedCount is in the outer
         * adapter.
         */
        private int lastLoadTriggerCount = 0;
        private int loadedCount = -1;

        /**
         * Seeds the map and items from summaryFilms when given, then starts the first load at once
         * if NetworkManager2 returned an instance. The page argument comes from getCount() when
         * the category response arrives.
         */
        public SummaryGrid(Activity activity, long categoryId, Collection<BeautyTipFilm> summaryFilms, View.OnClickListener clickListener, boolean requestNetwork) {
            super(activity, 0);
            this.loadedCount = 0;
            this.activity = activity;
            this.categoryId = categoryId;
            this.itemClickListener = clickListener;
            this.forceNetwork = requestNetwork;
            this.filmMap = new LongSparseArray<>();
            if (summaryFilms != null) {
                for (BeautyTipFilm film : summaryFilms) {
                    this.filmMap.put(film.getId(), film);
                }
                this.loadedCount = summaryFilms.size() + 1;
                addAll(summaryFilms);
            }
            this.networkManager = NetworkManager2.getInstance();
            if (this.networkManager != null) {
                loadFilms();
            }
            this.lastLoadTriggerCount = 0;
        }

        /**
         * Besides dropping the activity and map, this stores the category's last-seen badge value,
         * which the outer adapter does only on clicks.
         */
        public void release() {
            this.activity = null;
            LongSparseArray<BeautyTipFilm> longSparseArray = this.filmMap;
            if (longSparseArray != null) {
                longSparseArray.clear();
                this.filmMap = null;
            }
            MoreviewDialogHelper.updateLastSeen(BeautyTipCategoryActivity.BADGE_TYPE, this.categoryId);
        }

        /**
         * Same request chain as the outer adapter, but it returns nothing and keeps no separate
         * film list besides the map and adapter items.
         */
        private void loadFilms() {
            buildRequest().flatMap(new Function<CategoryResponse, SingleSource<Collection<BeautyTipFilm>>>() {
                @Override
                public SingleSource<Collection<BeautyTipFilm>> apply(CategoryResponse response) throws Exception {
                    return SummaryGrid.this.fetchFilms(response);
                }
            }).compose(RxHangUpSingle.create(PermissionChecker.forActivity(this.activity))).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Collection<BeautyTipFilm>>() {
                @Override
                public void accept(Collection<BeautyTipFilm> objects) throws Exception {
                    if (CollectionUtils.isEmpty(objects)) {
                        SummaryGrid.this.hasMore = false;
                        if (SummaryGrid.this.getCount() == 0) {
                            ToastUtils.show(R.string.more_coming_soon);
                            return;
                        }
                        return;
                    }
                    for (BeautyTipFilm film : objects) {
                        long id = film.getId();
                        if (SummaryGrid.this.filmMap != null) {
                            SummaryGrid.this.filmMap.put(id, film);
                        }
                    }
                    SummaryGrid.this.loadedCount += objects.size() + 1;
                    SummaryGrid.this.addAll(objects);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    SummaryGrid.this.clearAndLog(YMKNetworkAPI.getErrorMessage(throwable.getCause()));
                }
            });
        }

        private Single<CategoryResponse> buildRequest() {
            return new NetworkCacheRequests.CategoryListRequest().build(this.activity).toSingle();
        }

        // Requests the next page of 16 films, starting after the items already shown.
        private SingleSource<Collection<BeautyTipFilm>> fetchFilms(CategoryResponse categoryList) {
            NetworkRequest<Collection<BeautyTipFilm>> request = new NetworkCacheRequests.FilmPageRequest(categoryList, this.categoryId, getCount() + 1, 16).build(this.activity);
            if (this.forceNetwork) {
                request.setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
            }
            return request.toSingle();
        }

        private static void resetGridItem(FilmItemView item) {
            item.resetThumbnail();
        }

        private void bindFilm(BeautyTipFilm summaryFilm, FilmItemView item) {
            // Leaves the reset placeholder in place when ActivityUtils.isAlive reports the
            // activity not alive.
            if (!ActivityUtils.isAlive(this.activity)) {
                return;
            }
            Glide.with(this.activity).load(Uri.parse(summaryFilm.getThumbnailUri().toString())).apply(new com.bumptech.glide.request.RequestOptions().dontAnimate().placeholder(FilmItemView.getDefaultThumbnail())).into(item.getThumbnailView());
            item.setDescription(summaryFilm.getDescription());
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            View view2;
            FilmItemView gridItem;
            if (view != null) {
                view2 = view;
                // Recycled views are assumed to be FilmItemView instances created by this
                // adapter.
                gridItem = (FilmItemView) view;
            } else {
                gridItem = new FilmItemView(this.activity);
                view2 = gridItem;
            }
            long filmId = Long.valueOf(gridItem.getFilmId());
            BeautyTipFilm summaryFilm = getItem(index);
            if (summaryFilm != null) {
                long id = summaryFilm.getId();
                if (filmId != id) {
                    gridItem.setFilmId(id);
                    resetGridItem(gridItem);
                    bindFilm(summaryFilm, gridItem);
                    // Binding any newly shown film marks the whole category read for the badge
                    // type and hides that item's new icon.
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

        private void recordItemView(FilmItemView item) {
            this.networkManager.getBadgeState().markAsRead(BeautyTipCategoryActivity.BADGE_TYPE, this.categoryId);
            item.showNewIcon(false);
        }

        /**
         * Empties the items, then shows the retry container and the BeautyTipOneFilm error dialog
         * only when the permission check passes and the activity has that container. Otherwise the
         * only visible effect is the empty grid.
         */
        private void clearAndLog(String errorMessage) {
            clear();
            if (!PermissionChecker.forActivity(this.activity).pass()) {
                return;
            }
            View dialogContainer = this.activity.findViewById(R.id.videoPlaybackRetryDialogContainer);
            if (dialogContainer == null) {
                return;
            }
            dialogContainer.setVisibility(View.VISIBLE);
            MoreviewDialogHelper.showErrorDialog(Globals.ActivityType.BeautyTipOneFilm, this.itemClickListener, errorMessage);
        }
    }
}
