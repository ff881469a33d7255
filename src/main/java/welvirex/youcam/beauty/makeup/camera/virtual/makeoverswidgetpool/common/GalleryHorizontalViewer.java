/*
 * Fills a horizontal scroller with thumbnails of the newest MediaStore images. startQuery runs the
 * content-resolver query on a new background thread, then post() hands the URI list back to the UI
 * thread, where show() clears the row and either reports onEmpty or adds one square ImageView per
 * photo before reporting onResult. Both listeners are read when show runs and when a thumbnail is
 * tapped, so they can be set any time before then.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pf.common.glide.module.GlideImageLoader;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the newest photos of the device's gallery. startQuery() reads them off the main thread;
 * with fewer than three photos (or no access) the listener hears onEmpty(), else onResult(count)
 * once the thumbnails are in place. A tap on a thumbnail goes to the image click listener.
 */
public class GalleryHorizontalViewer extends HorizontalScrollView {

    public interface OnPrepareListener {
        void onResult(int count);

        void onEmpty();
    }

    /**
     * A result under this count gets no thumbnails; onEmpty fires instead.
     */
    private static final int MIN_COUNT = 3;
    /**
     * Caps the cursor walk; later rows are never added.
     */
    private static final int MAX_COUNT = 10;

    private final LinearLayout row;
    private OnPrepareListener prepareListener;
    private OnClickListener imageClickListener;

    public GalleryHorizontalViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The scroll view's single child; every thumbnail goes into this row.
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setOnPrepareListener(OnPrepareListener listener) {
        prepareListener = listener;
    }

    public void setOnImageClickListener(OnClickListener listener) {
        imageClickListener = listener;
    }

    public void startQuery() {
        final Context context = getContext().getApplicationContext();
        new Thread(() -> {
            final List<Uri> photos = queryNewestPhotos(context);
            // show touches views, so it is posted to the UI thread rather than run on the query
            // thread.
            post(() -> show(photos));
        }, "GalleryHorizontalViewer").start();
    }

    private void show(List<Uri> photos) {
        // Clearing first makes a repeated startQuery replace the old thumbnails, even when the new
        // result is too small to show.
        row.removeAllViews();
        if (photos.size() < MIN_COUNT) {
            if (prepareListener != null) {
                prepareListener.onEmpty();
            }
            return;
        }
        // 72 dp in pixels: at density 2.0 each thumbnail is 144 px square.
        final int size = (int) (72 * getResources().getDisplayMetrics().density);
        for (Uri photo : photos) {
            final ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The field is read at tap time, so a listener set after show still gets the click,
            // with the tapped ImageView as v.
            image.setOnClickListener(v -> {
                if (imageClickListener != null) {
                    imageClickListener.onClick(v);
                }
            });
            row.addView(image, new LinearLayout.LayoutParams(size, size));
            GlideImageLoader.with(getContext()).load(photo).into(image);
        }
        if (prepareListener != null) {
            prepareListener.onResult(photos.size());
        }
    }

    private static List<Uri> queryNewestPhotos(Context context) {
        final List<Uri> photos = new ArrayList<>();
        final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(images, new String[]{MediaStore.Images.Media._ID},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // A null cursor yields an empty list, which show reports through onEmpty.
            while (cursor != null && cursor.moveToNext() && photos.size() < MAX_COUNT) {
                // Appends the row's _ID to the collection URI to form that image's content URI.
                photos.add(ContentUris.withAppendedId(images, cursor.getLong(0)));
            }
        } catch (RuntimeException e) {
            Log.error("GalleryHorizontalViewer", "query", e);
        }
        return photos;
    }
}
