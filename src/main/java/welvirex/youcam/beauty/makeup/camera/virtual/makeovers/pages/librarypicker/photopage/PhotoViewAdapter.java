/*
 * Shows an album's photos in a RecyclerView grid, with an optional ad row at the top. loadPhotos
 * reads the album's media ids on a single background thread. applyPhotos then replaces the list,
 * putting PhotoItem.PLACEHOLDER first when an ad should show. Binding turns the placeholder into
 * the shared header view that holds the ad, and turns each photo into a PhotoItemView whose
 * thumbnail loads as a LibraryEntry on the global pool. Selection lives in selectedIds and is
 * redrawn on every bind, while the scroll listener sends one tile-ad impression event per list
 * that holds the placeholder.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.photopage;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.LifecycleUtils;
import com.pfAD.NativeAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSelectPhotoEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.LibraryEntry;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.libraryview.ItemViewTag;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DebugLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdListener2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdParams;

@UiThread
public final class PhotoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdParams.AdCallback
{
    /**
     * View types: the placeholder row binds as the ad header, and every other row binds as a photo
     * tile.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Listener handed to requestAd and showAd; it adds no overrides of its own.
     */
    private final AdListener2 adListener = new AdListener2()
    {
    };
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy)
        {
            // Reports the tile ad impression once the header row is scrolled into view
            if (tileAdPending && recyclerView.getFirstVisiblePosition() == 0)
            {
                new YMKSelectPhotoEvent.SelectPhotoEventSender(YMKSelectPhotoEvent.Operation.AD_SHOW, YMKSelectPhotoEvent.Page.NONE).setAdType("tile").send();
                Log.info("AdImpression", "send tile show in onScroll");
                // Clearing the flag limits the impression to one event until applyPhotos adds the
                // placeholder again and sets it back.
                tileAdPending = false;
            }
        }
    };
    /**
     * Static single-thread executor shared by all adapters, so album loads run one at a time in
     * submission order, and each later result replaces the earlier list.
     */
    public static final ExecutorService loadExecutor = Executors.newFixedThreadPool(1);
    private static final String TAG = "PhotoViewAdapter";
    private final List<PhotoItem> photoList;
    private final PhotoView recyclerView;
    /**
     * Global pool that runs the per-tile thumbnail loads started in bindItem.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Ordered selected photo ids, kept free of duplicates by selectPhoto; getSelectedIds returns
     * this same list, so changes made by callers show up here.
     */
    private final ArrayList<Long> selectedIds;
    @Nullable
    private OnPhotoClickListener clickListener;
    @Nullable
    private OnPhotoLongClickListener longClickListener;
    private boolean selectMode;
    private boolean selectable;
    @NonNull
    private final Activity activity;
    @Nullable
    private AdController adController;
    private boolean adShown;
    private boolean adEnabled;
    /**
     * True from the moment a placeholder row is added until the scroll listener reports its
     * impression.
     */
    private boolean tileAdPending;
    @NonNull
    private final FrameLayout headerView;
    @FunctionalInterface
    public interface OnPhotoLongClickListener {
        void onPhotoLongClick(int position);
    }
    @FunctionalInterface
    public interface OnPhotoClickListener {
        void onPhotoClick(int position);
    }
    /**
     * Needs the enabled flag and a controller with a native ad, plus either ads enabled globally
     * or an ad that has content; for example, global ads off but hasContent true still gives true.
     */
    private boolean shouldShowAd()
    {
        return adEnabled && adController != null && adController.getNativeAd() != null &&
                (AdController.isAdsEnabled() || adController.getNativeAd().hasContent());
    }

    /**
     * False for an empty or null collection and for any position outside 0..size-1, so
     * getItemViewType and isHeaderPosition never index out of range.
     */
    private static boolean isValidIndex(Collection<PhotoItem> items, int position) {
        return !CollectionUtils.isEmpty(items) && position >= 0 && position < items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createPhotoViewHolder(parent, viewType);
    }

    /**
     * Inflates the header with the RecyclerView as parent only for layout params, without
     * attaching it; when ads are globally disabled, setupAd is skipped and adController stays
     * null.
     */
    PhotoViewAdapter(@NonNull Activity activity, @NonNull PhotoView recyclerView, boolean isAdEnabled) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.executor = Globals.getInstance().getThreadPoolExecutor();
        this.photoList = new ArrayList<>();

        selectedIds = new ArrayList<>();
        adEnabled = isAdEnabled;
        recyclerView.addOnScrollListener(scrollListener);
        headerView = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.library_photo_banner_header, recyclerView, false);

        if (AdController.isAdsEnabled()) {
            setupAd();
        }
    }

    @NonNull
    public PhotoViewHolder createPhotoViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            if (headerView.getParent() != null)
                Log.error("fabric " + TAG, "", new Throwable("TYPE_HEADER, headerView's parent is not null."));
            return new PhotoViewHolder(headerView);
        }
        // Each photo holder gets a new PhotoItemView created with no attribute set.
        PhotoItemView photoItemView = new PhotoItemView(recyclerView.getContext(), null);
        if (photoItemView.getParent() != null)
            Log.error("fabric " + TAG, "", new Throwable("photoItemView's parent is not null."));
        return new PhotoViewHolder(photoItemView);
    }
    /**
     * For header holders photoItemView stays null, so getItemView is only used on TYPE_ITEM
     * holders.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        private PhotoItemView photoItemView;
        PhotoItemView getItemView() {
            return this.photoItemView;
        }
        public PhotoViewHolder(View headerView) {
            super(headerView);
        }
        public PhotoViewHolder(PhotoItemView photoItemView) {
            super(photoItemView);
            this.photoItemView = photoItemView;
        }
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Click listeners are rebuilt on each bind and read the holder's layout position at click
        // time, so a row that has moved reports its current index rather than the bound one.
        if (viewHolder.getItemViewType() != TYPE_HEADER) {
            PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
            PhotoItem photoItem = getPhoto(position);
            prepareItem(holder.getItemView(), photoItem);
            holder.getItemView().setOnClickListener(new LifecycleUtils().wrap(v -> {
                PhotoViewAdapter.this.onItemClick(holder, v);
            }));
            holder.getItemView().setOnLongClickListener(new LifecycleUtils().throttleLong(v -> {
                return PhotoViewAdapter.this.onItemLongClick(holder, v);
            }));
        } else {
            // The ad is attached to the header container and shown only while the controller has
            // no ad view, so rebinding the header does not attach it twice.
            if (adController.getAdView() == null) {
                adController.attachAd(headerView, R.id.library_photo_ad_container);
                adController.showAd(adListener);
            }
        }
    }

    private void onItemClick(@NonNull PhotoViewHolder holder, View v) {
        // A negative layout position means the holder has no current row, so the click is dropped.
        if (holder.getLayoutPosition() < 0)
            return;
        if (clickListener != null)
            clickListener.onPhotoClick(holder.getLayoutPosition());
    }

    private boolean onItemLongClick(@NonNull PhotoViewHolder holder, View v) {
        // Returns true in every case, so the long press counts as consumed even when it is dropped
        // or has no listener.
        if (holder.getLayoutPosition() < 0)
            return true;
        if (longClickListener != null)
            longClickListener.onPhotoLongClick(holder.getLayoutPosition());
        return true;
    }

    @Override
    public int getItemCount()
    {
        // The count includes the placeholder row when one was added.
        return photoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Compares by identity against the shared PLACEHOLDER instance, not by equality.
        if (isValidIndex(photoList, position) && photoList.get(position) == PhotoItem.PLACEHOLDER)
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    boolean isHeaderPosition(int position) {
        return isValidIndex(photoList, position) && photoList.get(position) == PhotoItem.PLACEHOLDER;
    }

    void setOnItemClickListener(@Nullable OnPhotoClickListener listener)
    {
        clickListener = listener;
    }

    void setOnLongClickListener(@Nullable OnPhotoLongClickListener listener)
    {
        longClickListener = listener;
    }

    /**
     * Loads the native ad, requests it, sets the fade-in animation and marks the ad as shown.
     */
    void setupAd()
    {
        adController = new AdController();
        adController.loadAd(activity, this, AdParams.getDefaultParams(), true);
        adController.requestAd(adListener);
        adController.playAnimation(AdController.AnimationType.FADE_IN);
        adShown = true;
    }


    /**
     * Empties the grid and then tries to fetch a fresh ad for the next list.
     */
    void clearPhotos()
    {
        photoList.clear();
        notifyDataSetChanged();
        refreshAd();
    }

    /**
     * Acts only when a native ad is already loaded: it clears adShown, makes the ad visible,
     * pauses it, then requests and refreshes it.
     */
    private void refreshAd()
    {
        if (adController == null)
            return;
        NativeAd metaData = adController.getNativeAd();
        if (metaData == null)
            return;
        if (metaData.isLoaded())
        {
            adShown = false;
            adController.setVisible(true);
            adController.pause();
            adController.requestAd(adListener);
            adController.refreshAd();
        }
    }

    void setAdEnabled(boolean adEnabled)
    {
        this.adEnabled = adEnabled;
    }

    void pauseAd()
    {
        if (adController != null)
            adController.release();
    }

    /**
     * Frees the ad and unregisters the scroll listener added in the constructor.
     */
    public void onDestroy()
    {
        if (adController != null)
            adController.destroy(activity);
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
    }

    /**
     * initPos is an index into the final list, placeholder included: with an ad, initPos 3 scrolls
     * to row 3, which is the album's fourth photo at index 2 of the loaded ids.
     */
    void loadPhotos(long albumId, int initPos)
    {
        DebugLogger.logDebug("PhotoViewAdapter", "resetPhotoList albumId:" + albumId);
        new PhotoListLoader(this, albumId, initPos).executeOnExecutor(loadExecutor);
    }

    /**
     * Returns PhotoItem.EMPTY only for an empty list; any other position is read straight from the
     * list.
     */
    @NonNull
    public PhotoItem getPhoto(final int position)
    {
        if (photoList.isEmpty())
        {
            return PhotoItem.EMPTY;
        }
        return photoList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The item id is the photo id; for an empty list it is EMPTY's id.
        return getPhoto(position).getPhotoId();
    }

    /**
     * Select icon, selected state and zoom button are refreshed on every bind, before the early
     * return, so they follow mode changes even when no reload is needed.
     */
    private void bindItem(@NonNull PhotoItemView photoItemView, @NonNull PhotoItem photo)
    {
        PhotoItem item = photoItemView.getItem();

        updateSelectMode(photoItemView);
        updateSelectedState(photoItemView, photo);
        updateSelectable(photoItemView);

        // Skips reloading when the view already shows this photo id in the Loaded or Loading
        // state.
        if (item.getPhotoId() == photo.getPhotoId() && (item.getState() == ItemViewTag.ItemState.Loaded || item.getState() == ItemViewTag.ItemState.Loading))
        {
            return;
        }

        // Cancels the view's earlier load so a recycled view cannot receive an old thumbnail, then
        // stores the new task on the view so the next bind can cancel it.
        cancelLoad(photoItemView);
        photoItemView.setItem(photo);

        LibraryEntry itemLoader = new LibraryEntry(photoItemView, photo);
        itemLoader.executeOnExecutor(executor);
        photoItemView.baseItem = itemLoader;
    }

    private static void cancelLoad(@Nullable PhotoItemView photoItemView)
    {
        if (photoItemView != null && photoItemView.baseItem != null)
        {
            photoItemView.baseItem.cancel(true);
            photoItemView.baseItem = null;
        }
    }

    /**
     * A new view with no item first gets this photo in the Init state; bindItem then sees the same
     * id, but Init is neither Loaded nor Loading, so it starts the load.
     */
    private void prepareItem(@NonNull PhotoItemView photoItemView, @NonNull PhotoItem photo)
    {
        if (photoItemView.getItem() == null)
        {
            photo.setState(ItemViewTag.ItemState.Init);
            photoItemView.setItem(photo);
        }

        bindItem(photoItemView, photo);
    }

    /**
     * The zoom button shows only when selectable is true and select mode is off; every other
     * combination hides it.
     */
    private void updateSelectable(@NonNull PhotoItemView photoItemView)
    {
        if (!selectable)
        {
            photoItemView.setZoomButtonVisible(false);
        }
        else
        {
            photoItemView.setZoomButtonVisible(!selectMode);
        }
    }

    private void updateSelectMode(@NonNull PhotoItemView photoItemView)
    {
        photoItemView.setSelectIconVisible(selectMode);
    }

    /**
     * An empty selection list deselects the tile without a search; otherwise the tile is selected
     * when its photo id is in the list.
     */
    private void updateSelectedState(@NonNull PhotoItemView photoItemView, @NonNull PhotoItem photo)
    {
        if (!selectedIds.isEmpty())
        {
            photoItemView.setSelected(selectedIds.contains(photo.getPhotoId()));
        }
        else
        {
            photoItemView.setSelected(false);
        }
    }

    @NonNull
    public ArrayList<Long> getSelectedIds()
    {
        return selectedIds;
    }

    /**
     * Changes only the list and does not notify the adapter, so tiles show the change on their
     * next bind.
     */
    public void selectPhoto(long id)
    {
        if (!selectedIds.contains(id))
        {
            selectedIds.add(id);
        }
    }

    void deselectPhoto(long id)
    {
        // Long.valueOf makes this remove(Object), matching the id; a plain long would call
        // remove(int) and treat the id as an index.
        selectedIds.remove(Long.valueOf(id));
    }

    void setSelectMode(boolean selectMode)
    {
        // Changing the mode in either direction empties the selection.
        this.selectMode = selectMode;
        selectedIds.clear();
    }

    void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
    }

    /**
     * Holds the adapter only weakly, so a pending load does not keep it alive; if the adapter is
     * collected first, the loaded photos are dropped.
     */
    private static final class PhotoListLoader extends AsyncTask<Void, Void, ArrayList<PhotoItem>>
    {
        final WeakReference<PhotoViewAdapter> adapterRef;
        final long albumId;
        final int position;

        private PhotoListLoader(@NonNull PhotoViewAdapter photoViewAdapter, long albumId, int position)
        {
            adapterRef = new WeakReference<>(photoViewAdapter);
            this.albumId = albumId;
            this.position = position;
        }

        @Override
        protected ArrayList<PhotoItem> doInBackground(Void... unused)
        {
            DebugLogger.logDebug(TAG, "doInBackground albumId:" + albumId);
            ArrayList<PhotoItem> photos = new ArrayList<>();

            // Each id becomes an item with no album (-1); getItemId, selection and matching use
            // its photo id.
            for (long id : AlbumRepository.getInstance().getMediaIds(albumId))
            {
                PhotoItem photo = new PhotoItem(-1L, id);
                photos.add(photo);
            }

            return photos;
        }

        @Override
        protected void onPostExecute(ArrayList<PhotoItem> result)
        {
            applyPhotos(result);
        }

        /**
         * Runs from onPostExecute on the main thread; it rebuilds the whole list, so no part of an
         * earlier album stays.
         */
        protected void applyPhotos(ArrayList<PhotoItem> photos)
        {
            PhotoViewAdapter photoViewAdapter = adapterRef.get();

            if (photoViewAdapter != null)
            {
                photoViewAdapter.photoList.clear();
                // The placeholder item occupies the first row and is rendered as the ad header
                if (photoViewAdapter.shouldShowAd())
                {
                    photoViewAdapter.photoList.add(PhotoItem.PLACEHOLDER);
                    photoViewAdapter.tileAdPending = true;
                }

                photoViewAdapter.photoList.addAll(photos);
                DebugLogger.logDebug(TAG, "mPhotoList size:" + photoViewAdapter.photoList.size());
                photoViewAdapter.notifyDataSetChanged();
                // Scrolls to the requested row only after the adapter has been notified of the new
                // list.
                photoViewAdapter.recyclerView.getLayoutManager().scrollToPosition(position);
            }
        }
    }
}
