/*
 * Wires a three-column photo grid and a horizontal strip of picks into one dialog. The grid is
 * filled from the first album the repository returns. A grid tap wraps the tapped item in a
 * PhotoSelection and adds it to the strip's adapter. The done button, or that tap itself in single
 * mode, copies the strip's items out, dismisses the dialog and then reports them. With no listener
 * set, the picks are dropped.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.photopicker;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.AlbumRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.MediaRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoFile;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;

/**
 * Picks photos of the device's albums: the photos of the first album in a grid, the ones tapped in a
 * strip below (each one once, removable), handed to the listener on OK. With multiple off, a tap
 * picks that one photo at once.
 */
public class PhotoPickerDialog extends Dialog {

    /** A photo picked: its media record and its file row. */
    public static final class PhotoSelection implements ItemListAdapter.ListItem {
        public final MediaRecord photo;
        public final PhotoFile file;

        PhotoSelection(MediaRecord photo, PhotoFile file) {
            this.photo = photo;
            this.file = file;
        }
    }

    public interface OnPhotosPickedListener {
        void onPhotosPicked(List<PhotoSelection> photos);
    }

    /**
     * Chosen once at construction; false makes every grid tap end the dialog.
     */
    private final boolean multiple;
    private final PhotoViewAdapter photoAdapter;
    private final PhotoPickerAdapter pickedAdapter;
    private OnPhotosPickedListener listener;

    public PhotoPickerDialog(Activity activity, boolean multiple) {
        super(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        this.multiple = multiple;
        setContentView(R.layout.dialog_photo_picker);
        photoAdapter = new PhotoViewAdapter(activity);
        RecyclerView grid = findViewById(R.id.photoPickerGrid);
        grid.setLayoutManager(new GridLayoutManager(activity, 3));
        grid.setAdapter(photoAdapter);
        pickedAdapter = new PhotoPickerAdapter(activity);
        RecyclerView picked = findViewById(R.id.photoPickerSelected);
        picked.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        picked.setAdapter(pickedAdapter);
        // Clicks arrive as grid positions, which onPhotoClicked maps back to the grid's item.
        photoAdapter.setOnItemClickListener(this::onPhotoClicked);
        findViewById(R.id.photoPickerDone).setOnClickListener(v -> onDone());
        // With no albums the grid stays empty, and done then closes the dialog without a callback.
        List<AlbumRecord> albums = AlbumRepository.getInstance().getAlbums(true);
        if (!albums.isEmpty()) {
            photoAdapter.loadPhotoList(albums.get(0).getId());
        }
    }

    public void setOnPhotosPickedListener(OnPhotosPickedListener listener) {
        this.listener = listener;
    }

    private void onPhotoClicked(int position) {
        PhotoItem item = photoAdapter.getPhoto(position);
        // The grid item's photo and info fields become the selection's photo and file.
        pickedAdapter.addPhoto(new PhotoSelection(item.photo, item.info));
        if (!multiple) {
            onDone();
        }
    }

    private void onDone() {
        // A fresh list is built from the strip's adapter, so the listener gets its own list rather
        // than the adapter's storage.
        List<PhotoSelection> photos = new ArrayList<>();
        for (int i = 0; i < pickedAdapter.getItemCount(); i++) {
            photos.add(pickedAdapter.getItem(i));
        }
        // Dismissal comes first, so the listener always runs after the dialog has closed. An empty
        // strip, or a null listener, means no callback at all.
        dismiss();
        if (listener != null && !photos.isEmpty()) {
            listener.onPhotosPicked(photos);
        }
    }
}
