package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.photopage.BasePhotoItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.libraryview.ItemViewTag;

/**
 * Loads the thumbnail of an item view's photo (from its file when the path is known, else from
 * the media store) and shows it, or the bad-photo image when it cannot be read. A result that
 * comes after the view moved on to another item is dropped.
 */
public class LibraryEntry extends AsyncTask<Void, Void, Bitmap> {

    private static final int THUMBNAIL_SIZE = 256;

    private final WeakReference<ItemView> viewRef;
    private final ContentResolver resolver;
    private final MediaItem item;
    private final long imageId;
    private final String path;

    /** The view's own item, shown by the media-store image with the given id (an album cover). */
    public LibraryEntry(ItemView view, long imageId) {
        this(view, view.getItem(), imageId);
    }

    public LibraryEntry(ItemView view, MediaItem item) {
        this(view, item, item.getPhotoId());
    }

    private LibraryEntry(ItemView view, MediaItem item, long imageId) {
        this.viewRef = new WeakReference<>(view);
        this.resolver = view.getContext().getContentResolver();
        this.item = item;
        this.imageId = imageId;
        this.path = item instanceof BasePhotoItem ? ((BasePhotoItem) item).getPath() : null;
    }

    @Override
    protected void onPreExecute() {
        item.setState(ItemViewTag.ItemState.Loading);
    }

    @Override
    protected Bitmap doInBackground(Void... unused) {
        if (path != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        }
        return MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ItemView view = viewRef.get();
        if (view == null || view.getItem() != item) {
            item.setState(ItemViewTag.ItemState.Init);
            return;
        }
        if (bitmap != null) {
            view.getImageView().setImageBitmap(bitmap);
        } else {
            view.getImageView().setImageDrawable(ItemView.badDrawable);
        }
        item.setState(ItemViewTag.ItemState.Loaded);
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        item.setState(ItemViewTag.ItemState.Init);
    }
}
