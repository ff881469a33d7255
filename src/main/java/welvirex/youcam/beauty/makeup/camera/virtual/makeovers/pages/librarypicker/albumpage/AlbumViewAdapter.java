/*
 * Feeds album rows to a RecyclerView: loadAlbums reads album records on a background thread, wraps
 * them as Album objects and swaps them into the albums list on the main thread before notifying
 * the view. Binding a row hands its AlbumItemView an Album and starts a cover thumbnail load on
 * the shared thread pool, keeping the task on the view so a later rebind can cancel it. Clicks are
 * forwarded by layout position to the single registered listener. The nested decoration draws a
 * thin divider under each row.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.albumpage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.controller.adapter.BaseViewHolder;
import com.pf.common.utility.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.AlbumRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.LibraryEntry;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.libraryview.ItemViewTag;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DebugLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.Md5Utils;

public final class AlbumViewAdapter extends RecyclerView.Adapter<AlbumViewAdapter.AlbumViewHolder> {
    private final Context context;
    private final List<Album> albums;
    private final ThreadPoolExecutor thumbnailExecutor;
    /**
     * Static and single-threaded, so album loads from every adapter instance run one after another
     * in call order, and the latest loadAlbums result is published last.
     */
    private static final ExecutorService loadExecutor = Executors.newFixedThreadPool(1);
    private OnItemClickListener itemClickListener = null;
    /**
     * When false, the sample album is never appended to the loaded list.
     */
    private final boolean showSample;

    AlbumViewAdapter(Context context) {
        this(context, true);
    }

    public AlbumViewAdapter(Context context, boolean showSample) {
        this.context = context;
        this.thumbnailExecutor = Globals.getInstance().getThreadPoolExecutor();
        this.albums = new ArrayList<>();
        this.showSample = showSample;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.library_photo_cardview, parent, false);
        AlbumViewHolder view_holder = new AlbumViewHolder(view);
        return view_holder;
    }

    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, int position) {
        this.bindItem(holder.albumItemView, getAlbum(position));
        // The handler reads the holder's position at click time rather than the bound position, so
        // it stays correct after rows move; a negative value means the row is no longer laid out.
        holder.albumItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getLayoutPosition() < 0) {
                    return;
                }
                if (AlbumViewAdapter.this.itemClickListener != null) {
                    AlbumViewAdapter.this.itemClickListener.onItemClick(holder.getLayoutPosition());
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return this.albums.size();
    }

    @Override
    public long getItemId(int i) {
        // Serves as the stable id AlbumView enables, so album ids must be unique within the list.
        return getAlbum(i).getAlbumId();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    class AlbumViewHolder extends BaseViewHolder {
        private AlbumItemView albumItemView;

        AlbumViewHolder(View itemView) {
            super(itemView);
            this.albumItemView = new AlbumItemView(AlbumViewAdapter.this.context, null);
            CardView cv = (CardView)itemView.findViewById(R.id.photo_library_cardView);
            cv.addView(this.albumItemView);
            cv.setCardElevation(0);
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.itemClickListener = l;
    }

    public void loadAlbums() {
        AlbumLoadTask albumLoadTask = new AlbumLoadTask(this);
        // Each call starts a new task; the current list stays on screen until the new one is
        // published.
        albumLoadTask.executeOnExecutor(loadExecutor);
    }


    public Album getAlbum(int index) {
        return albums.get(index);
    }

    private void bindItem(AlbumItemView view, Album album) {
        // Only a fresh view gets this first setAlbum; its album is marked Init so the check in
        // updateItemView does not skip the first thumbnail load.
        if (view.getItem() == null) {
            album.setState(ItemViewTag.ItemState.Init);
            view.setAlbum(album);
        }
        this.updateItemView(view, album);
        if (album.isSample()) {
            view.getImageView().setImageResource(R.drawable.sample_thumbnail);
        }
    }
    private void updateItemView(AlbumItemView itemView, Album albumItem) {
        Album tag = itemView.getItem();
        DebugLogger.logDebug("AlbumViewAdapter", "updateView AlbumItem name" + albumItem.albumName);

        // A rebind is skipped when the view already shows an album with the same cover id and
        // photo count whose state is Loaded or Loading, so scrolling back over a row does not
        // restart its load; any other change cancels the old load and starts a new one.
        if (tag.getCoverImageId() == albumItem.getCoverImageId() && tag.getPhotoCount() == albumItem.getPhotoCount()) {
            if (tag.getState() == ItemViewTag.ItemState.Loaded || tag.getState() == ItemViewTag.ItemState.Loading) {
                return;
            }
        }

        // The previous album's load is cancelled before the recycled view is given another album.
        this.cancelPendingLoad(itemView);
        itemView.setAlbum(albumItem);

        LibraryEntry task = new LibraryEntry(itemView, albumItem.getCoverImageId());
        task.executeOnExecutor(thumbnailExecutor);
        itemView.thumbnailTask = task;
    }

    private void cancelPendingLoad(AlbumItemView albumItemView) {
        if (albumItemView != null) {
            // Checks both the view and its task, so it can be called when no load is pending.
            if (albumItemView.thumbnailTask != null) {
                albumItemView.thumbnailTask.cancel(true);
                albumItemView.thumbnailTask = null;
            }
        }
    }

    private static final class AlbumLoadTask extends AsyncTask<Void, Void, ArrayList<Album>> {
        /**
         * Held weakly so a pending load does not keep a discarded adapter alive; if it is gone,
         * the result is dropped.
         */
        final WeakReference<AlbumViewAdapter> adapterRef;
        final boolean showSample;

        private AlbumLoadTask(AlbumViewAdapter adapter) {
            this.adapterRef = new WeakReference<>(adapter);
            // Copied now so doInBackground never reads the adapter off the main thread.
            this.showSample = adapter.showSample;
        }

        protected ArrayList<Album> doInBackground(Void... params) {
            DebugLogger.logDebug("AlbumViewAdapter", "doInBackground start");
            if (Md5Utils.hasSample()) {
                Md5Utils.prepareSample();
            }
            Md5Utils.clearCache();
            ArrayList<Album> albumList = new ArrayList<>();
            List<AlbumRecord> albumRecords = AlbumRepository.getInstance().getAlbums(true);
            // The sample entry is appended after the repository's albums, so when present it is
            // the last row.
            if (this.showSample && Md5Utils.hasSample()) {
                albumRecords.add(new AlbumRecord(-1L, "Youcam Beauty  Sample", 0, -1, -1, null, 0, true));
            }
            for (AlbumRecord albumRecord : albumRecords) {
                Album item = new Album(albumRecord);
                DebugLogger.logDebug("AlbumViewAdapter", "album name:" + item.albumName + " album id:" + item.albumId);
                albumList.add(item);
            }
            DebugLogger.logDebug("AlbumViewAdapter", "doInBackground end");
            return albumList;
        }

        protected void onPostExecute(ArrayList<Album> albumList) {
            this.publishAlbums(albumList);
        }

        protected void publishAlbums(ArrayList<Album> albumList) {
            AlbumViewAdapter adapter = this.adapterRef.get();
            if (adapter != null) {
                // Runs on the main thread, where the view also reads albums, so the list is
                // replaced in full before one whole-list refresh.
                adapter.albums.clear();
                adapter.albums.addAll(albumList);
                DebugLogger.logDebug("AlbumViewAdapter", "mAlbumList size:" + adapter.albums.size());
                adapter.notifyDataSetChanged();
            }
        }
    }

    public static final class DividerItemDecoration extends RecyclerView.ItemDecoration {
        private Paint paint;
        private int dividerHeight = 0;
        /**
         * height is a dimension resource id, converted here to pixels.
         */
        public DividerItemDecoration(int height) {
            dividerHeight = ResourceUtils.getDimensionPixelSize(height);
            paint = new Paint();
            paint.setColor(ResourceUtils.getColor(R.color.main_top_divider_line_color));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Each row reserves half the divider height below it; with integer division a 3 px
            // dimension gives 1 px and a 1 px dimension gives none.
            outRect.bottom = dividerHeight/2;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                // The bar spans the padded width and fills the reserved gap from the child's
                // bottom edge downward.
                final int top = child.getBottom();
                final int bottom = top + dividerHeight / 2;
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }
}
