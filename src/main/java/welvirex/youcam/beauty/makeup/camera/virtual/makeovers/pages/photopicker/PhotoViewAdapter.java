/*
 * Fills a grid of photo cards for one album. loadPhotoList runs the album query on
 * PhotoPageExecutors.loadExecutor, then replaces photoList and refreshes the whole view on the
 * main-thread executor; getItemCount, getPhoto and getItemId all read that list. Binding a card
 * hands its PhotoItem to a PhotoItemView, starts a LibraryEntry task on the global thread pool and
 * keeps that task in baseItem so a later bind can cancel it. Taps are reported to the registered
 * OnItemClickListener by adapter position.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.photopicker;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.controller.adapter.BaseViewHolder;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.CursorHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.MediaRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoFile;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoFileDao;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.LibraryEntry;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.photopage.BasePhotoItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.photopage.PhotoItemView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.photopage.PhotoPageExecutors;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.libraryview.ItemViewTag;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DebugLogger;

public final class PhotoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    private final ThreadPoolExecutor executor;
    private final List<PhotoItem> photoList;
    private OnItemClickListener listener;

    PhotoViewAdapter(final Activity activity) {
        this.activity = activity;
        Globals g = Globals.getInstance();
        this.executor = g.getThreadPoolExecutor();
        photoList = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.library_photo_cardview, parent, false);
        return new PhotoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final PhotoViewHolder pvh = (PhotoViewHolder) viewHolder;
        bindPhoto(pvh.photoView, getPhoto(position));
        // The lambda captures the holder rather than the position, so a tap reports the holder's
        // current adapter position even if items moved without a rebind.
        pvh.photoView.setOnClickListener(new LifecycleUtils().wrap((view) -> onItemViewClicked(pvh, view)));
    }

    private void onItemViewClicked(final PhotoViewHolder viewHolder, final View view) {
        // A negative adapter position means the holder is no longer tied to an item, so the tap is
        // dropped.
        if (viewHolder.getAdapterPosition() < 0) {
            return;
        }

        // Read once into a local so the null check and the call use the same listener.
        final OnItemClickListener listener = this.listener;
        if (listener != null) {
            listener.onItemClick(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener = listener;
    }

    void clearPhotos() {
        photoList.clear();
        notifyDataSetChanged();
    }

    ListenableFuture<List<PhotoItem>> loadPhotoList(final long albumId) {
        DebugLogger.logDebug("PhotoViewAdapter", "loadPhotoList albumId:"+albumId);
        final PhotoListLoader loader = new PhotoListLoader(this, albumId);
        final ListenableFutureTask<List<PhotoItem>> future = ListenableFutureTask.create(loader);
        PhotoPageExecutors.loadExecutor.execute(future);
        // PhotoListLoader is both the Callable that queries and the Function that applies the
        // result. The transform runs apply on the main-thread executor only after the query
        // succeeds; a failed query fails the returned future without touching photoList.
        return Futures.transform(future, loader, CallingThread.MAIN.executor());
    }

    public PhotoItem getPhoto(final int position) {
        return photoList.get(position);
    }

    @Override
    public long getItemId(final int i) {
        // Uses the photo id, so an item's id follows the photo rather than its place in the list.
        return getPhoto(i).getPhotoId();
    }

    private void loadItem(final PhotoItemView itemView, final PhotoItem item) {
        final BasePhotoItem curItem = (BasePhotoItem) itemView.getItem();
        // Skips work when the view already holds the same photo id and that item is Loaded or
        // Loading, so rebinding a card to its own photo neither restarts nor cancels its load.
        if (curItem.getPhotoId() == item.getPhotoId()) {
            final ItemViewTag.ItemState state = curItem.getState();
            if (state == ItemViewTag.ItemState.Loaded || state == ItemViewTag.ItemState.Loading) {
                return;
            }
        }

        // Any task still running for the photo the view showed before is cancelled before the view
        // takes the new item.
        cancelLoading(itemView);

        itemView.setItem(item);

        final LibraryEntry loadTask = new LibraryEntry(itemView, item);
        loadTask.executeOnExecutor(executor);

        // Stored on the view so the next loadItem or cancelLoading call for this view can cancel
        // it.
        itemView.baseItem = loadTask;
    }

    private static void cancelLoading(final PhotoItemView itemView) {
        if (itemView != null && itemView.baseItem != null) {
            itemView.baseItem.cancel(true);
            itemView.baseItem = null;
        }
    }

    private void bindPhoto(final PhotoItemView itemView, final PhotoItem item) {
        // On a fresh view getItem() is null, and loadItem would dereference it, so the item is set
        // first in state Init. Because Init is neither Loaded nor Loading, loadItem still goes on
        // to start the load.
        if (itemView.getItem() == null) {
            item.setState(ItemViewTag.ItemState.Init);
            itemView.setItem(item);
        }
        loadItem(itemView, item);
    }


    @FunctionalInterface
    public interface OnItemClickListener {
        void onItemClick(final int position);
    }

    static class PhotoViewHolder extends BaseViewHolder {
        private final PhotoItemView photoView;

        PhotoViewHolder(final View itemView) {
            super(itemView);
            // The PhotoItemView is built in code with no attributes and added into the card found
            // in the inflated layout.
            photoView = new PhotoItemView(itemView.getContext(), null);

            final CardView cardView = (CardView)itemView.findViewById(R.id.photo_library_cardView);
            cardView.addView(photoView);
        }
    }

    public static final class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        public SpacingDecoration(final int spacing) {
            this.spacing = ResourceUtils.getDimensionPixelSize(spacing);
        }

        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
            // Each side gets half the spacing, so two neighbours add up to the full gap: 10 px
            // gives 5 on every side and 10 between cards. Odd values lose a pixel to integer
            // division, so 9 px gives 4 per side and an 8 px gap.
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
            outRect.bottom = spacing / 2;
            outRect.top = spacing / 2;
        }
    }


    private static final class PhotoListLoader implements Function<List<PhotoItem>, List<PhotoItem>>, Callable<List<PhotoItem>> {

        /**
         * Held weakly so a pending load does not keep the adapter alive; if the adapter has been
         * collected, onPhotosLoaded skips the update but still returns the list.
         */
        final WeakReference<PhotoViewAdapter> adapterRef;
        final long albumId;

        private PhotoListLoader(final PhotoViewAdapter adapterRef, final long albumId) {
            this.adapterRef = new WeakReference<>(adapterRef);
            this.albumId = albumId;
        }

        @Override
        public List<PhotoItem> apply(final List<PhotoItem> input) {
            return onPhotosLoaded(input);
        }

        @Override
        public List<PhotoItem> call() throws Exception {
            return queryPhotos();
        }

        public List<PhotoItem> queryPhotos() {
            DebugLogger.logDebug("PhotoViewAdapter", "call albumId:"+albumId);
            final List<PhotoItem> itemList = new ArrayList<>();
            final long[] photoIDs = AlbumRepository.getInstance().getMediaIds(albumId);
            final PhotoFileDao db = AlbumRepository.getPhotoFileDao();

            // Each id must resolve to a MediaRecord, and that record's file id to a PhotoFile. Ids
            // missing either are skipped, so the result can be shorter than photoIDs but keeps its
            // order; an empty album gives an empty list.
            for (final long photoID : photoIDs) {
                final MediaRecord photo = CursorHelper.getRecord(photoID);
                if (photo != null) {
                    final PhotoFile dbRecord = db.getPhotoFile(photo.getFileId());
                    if (dbRecord != null) {
                        itemList.add(new PhotoItem(photo, dbRecord));
                    }
                }
            }

            return Collections.unmodifiableList(itemList);
        }

        public List<PhotoItem> onPhotosLoaded(final List<PhotoItem> photoList) {
            final PhotoViewAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // Replaces the contents in place, because photoList is final and is read by the
                // adapter's other methods.
                adapter.photoList.clear();
                adapter.photoList.addAll(photoList);

                DebugLogger.logDebug("PhotoViewAdapter", "mPhotoList size:"+adapter.photoList.size());
                adapter.notifyDataSetChanged();
            }

            return photoList;
        }
    }
}
