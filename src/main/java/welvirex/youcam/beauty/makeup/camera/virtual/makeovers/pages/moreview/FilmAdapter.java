package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import com.pf.common.utility.PermissionChecker;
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

/**
 * Paged list of beauty tip films for one category; each page is requested when the last row is
 * shown.
 */
public class FilmAdapter extends ArrayAdapter<BeautyTipFilm> {
    private final NetworkManager2 networkManager;
    private final long categoryId;
    private final View.OnClickListener externalListener;
    private BaseFragmentActivity activity;
    private final List<BeautyTipFilm> films;
    /**
     * Stays true until a page comes back empty; after that no more pages are requested.
     */
    private boolean hasMore = true;
    private final boolean forceNetwork;
    public static float defaultScale = 1.0f;
    /**
     * Lookup by film id for the click handler; release() sets it to null, so every use must allow
     * for that.
     */
    private LongSparseArray<BeautyTipFilm> filmMap;
    /**
     * Item count at the last paging request, so one end of list does not fire the same request
     * twice.
     */
    private int loadedCount;
    private boolean released;
    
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
     * Drops the activity and id map so late network results cannot touch them; loadFilms still
     * completes its future after this.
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
     * Fetches the category list, then the next film page, and appends it on the main thread; the
     * future completes with the page, or with the error.
     */
    public ListenableFuture<Collection<BeautyTipFilm>> loadFilms() {
        final SettableFuture<Collection<BeautyTipFilm>> future= SettableFuture.create();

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
                // After release the result is only passed on, and the adapter's contents are left
                // unchanged.
                if(released){
                    future.set(films);
                    return;
                }

                if (CollectionUtils.isEmpty(films)) {
                    hasMore = false;
                    // The "coming soon" toast appears only when the very first page is empty, not
                    // when later paging ends.
                    if (getCount() == 0) {
                        ToastUtils.show(R.string.more_coming_soon);
                    }
                } else {
                    // Films are kept in three places: the id map for clicks, the films list passed
                    // to playback, and the adapter's own items.
                    for(BeautyTipFilm film:films) {
                        Long filmId = film.getId();
                        if(filmMap != null) {
                            filmMap.put(filmId, film);
                        }
                        FilmAdapter.this.films.add(film);
                    }
                    addAll(films);
                }
                future.set(films);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                String reason = YMKNetworkAPI.getErrorMessage(throwable.getCause());
                // Any failure clears the whole list and shows an error dialog, not just the page
                // that failed.
                FilmAdapter.this.clearAndLog(reason);
                future.setException(throwable);
            }
        });

        // Tying the subscription to the activity lets it be disposed with the activity; this
        // dereferences activity, so it must not run after release.
        activity.addDisposable(disposable);
        return future;
    }

    private Single<CategoryResponse> buildRequest(){
        return new NetworkCacheRequests.CategoryListRequest()
            .build(activity)
            .toSingle();
    }

    private io.reactivex.SingleSource<Collection<BeautyTipFilm>> fetchFilms(CategoryResponse categoryResponse){
        // The next page is count + 1; for example, with 32 items shown, page 33 is requested with
        // a size of 16.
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
        if (convertView != null){
            view = (FilmItemView) convertView;
        }else{
            view = new FilmItemView(activity);
            view.setOnClickListener(itemClickListener);
        }

        long viewId = view.getFilmId();
        BeautyTipFilm film = (BeautyTipFilm)getItem(position);
        if(film != null){
            Long filmId = film.getId();
            // Rebinding is skipped when the recycled view already shows this film, which avoids
            // reloading its thumbnail.
            if(viewId != filmId) {
                view.setFilmId(filmId);
                resetView(view);
                bindFilm(film, view);
                updateNewMark(filmId, view);
            }
        }

        // Paging fires only on the last row and only once per item count; loadedCount is updated
        // before the request starts.
        if(hasMore && position == getCount() - 1 && loadedCount != getCount()) {
            loadedCount = getCount();
            loadFilms();
        }
        return view;
    }

    public void updateNewMark(Long filmId, FilmItemView view){
        long time = networkManager.getBadgeState().getLastSeenId(BeautyTipCategoryActivity.BADGE_TYPE, categoryId);
        // Film ids are compared with the last seen id for this category; only ids above it are
        // marked as new.
        view.showNewIcon(filmId > time);
    }

    private void resetView(FilmItemView view){
        view.resetThumbnail();
        view.resetDescription();
    }

    private void bindFilm(BeautyTipFilm film, FilmItemView view){
        Glide.with(activity).load(Uri.parse(film.getThumbnailUri().toString()))
                .apply(new RequestOptions().l().a(FilmItemView.getDefaultThumbnail()))
                .into(view.getThumbnailView());

        view.setDescription(film.getDescription());
    }

    private void clearAndLog(String reason) {
        clear();
        MoreviewDialogHelper.showErrorDialog(Globals.ActivityType.BeautyTipFilm, externalListener, reason);
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            final Long filmId = ((FilmItemView)view).getFilmId();
            // filmMap is null after release, so a click after release would fail here.
            BeautyTipFilm curFilm = filmMap.get(filmId);
            if(curFilm != null) {
                RequestBuilderHelper.getFilmsByIds(filmId)
                        .build(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io())
                        .a(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());

                // Youtube films open in-app playback with the whole loaded list and the selected
                // film; other films open their URL in an outside viewer.
                if (curFilm.getSource() != null && curFilm.getSource().equals("Youtube")) {
                    StatusManager.getInstance().setRecords(films);
                    StatusManager.getInstance().setKey(curFilm);
                    Intent intent = new Intent(activity, VideoPlaybackActivity.class);
                    activity.startActivity(intent);
                } else {
                    // A film with no URL or no URL path is ignored, and no click event or
                    // last-seen update is recorded.
                    if(curFilm.getUrl() == null || curFilm.getUrl().getPath()==null) {
                        return;
                    }
                    String url = curFilm.getUrl().toString();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                }
                new FilmClickEvent(Long.toString(categoryId), Long.toString(curFilm.getId()))
                        .send();
                // Marking the category seen after a click clears the new badges on the next bind.
                recordCategoryView();
            }
        }
    };
}
