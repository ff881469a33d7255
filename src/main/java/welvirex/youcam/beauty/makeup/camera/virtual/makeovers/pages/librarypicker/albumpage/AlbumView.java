/*
 * Vertical list of albums that installs an AlbumViewAdapter and turns a row click into either
 * showSampleAlbum or openAlbum on the attached LibraryViewFragment. setLibraryViewFragment must be
 * called before the first click, because the click handler uses the fragment without a null check.
 * reload asks the adapter to fetch the album list again.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.albumpage;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.LibraryViewFragment;

public final class AlbumView extends RecyclerView {
    private AlbumViewAdapter adapter;
    private LibraryViewFragment libraryFragment;

    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setup(context);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setup(context);
    }

    public void setup(Context context) {
        // In the layout editor no adapter is created, so adapter stays null and reload does
        // nothing.
        if (this.isInEditMode()) {
            return;
        }
        LinearLayoutManager lm = new LinearLayoutManager(context);
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        this.setLayoutManager(lm);
        // The argument is a dimension resource id; the decoration converts it to pixels itself.
        this.addItemDecoration(new AlbumViewAdapter.DividerItemDecoration(R.dimen.t1dp));
        this.adapter = new AlbumViewAdapter(context);
        // Stable ids come from getItemId, which returns each album's id, so rows keep their
        // identity across reloads.
        this.adapter.setHasStableIds(true);

        this.setAdapter(this.adapter);
        AlbumViewAdapter.OnItemClickListener l = new AlbumViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position is a layout position; it is mapped to the current adapter position
                // so it indexes the current album list, and the click is ignored if it is unknown.
                RecyclerView.ViewHolder holder = AlbumView.this.findViewHolderForLayoutPosition(position);
                int index = holder == null ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                Album album = AlbumView.this.adapter.getAlbum(index);
                // Sample albums go to showSampleAlbum; every other album is opened by its id, with
                // the flag passed as true.
                if (album.isSample()) { // sample album
                    AlbumView.this.libraryFragment.showSampleAlbum();
                } else {
                    long albumId = album.getAlbumId();
                    AlbumView.this.libraryFragment.openAlbum(albumId, true);
                }
            }
        };
        this.adapter.setOnItemClickListener(l);
    }

    public void setLibraryViewFragment(LibraryViewFragment libraryFragment) {
        this.libraryFragment = libraryFragment;
    }

    public void reload() {
        if (AlbumView.this.adapter != null) {
            AlbumView.this.adapter.loadAlbums();
        }
    }
}
