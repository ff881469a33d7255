/*
 * Lists the .jpg files in the export folder, sorts them newest first and adds up to five square,
 * centre-cropped thumbnails to the row. Each thumbnail is decoded subsampled, so its shorter side
 * stays at least the tile size.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;

/**
 * Fills a row with thumbnails of the newest photos in the app's save folder (the photos the cloud
 * album backs up).
 */
public class AlbumPhotoListMaker {
    private static final int MAX_PHOTOS = 5;

    public void fill(Activity activity, LinearLayout container) {
        // Clearing first lets repeated calls replace the row instead of appending to it.
        container.removeAllViews();
        File[] photos = new File(Exporter.getSaveFolder()).listFiles(
                file -> file.isFile() && file.getName().toLowerCase().endsWith(".jpg"));
        // listFiles gives null when the folder is missing or unreadable, and the row then stays
        // empty.
        if (photos == null) {
            return;
        }
        Arrays.sort(photos, Comparator.comparingLong(File::lastModified).reversed());
        int size = container.getLayoutParams() != null && container.getLayoutParams().height > 0
                ? container.getLayoutParams().height : ViewGroup.LayoutParams.WRAP_CONTENT;
        // Without a fixed row height the tiles wrap their content, so one fifth of the screen
        // width is decoded instead.
        int decodeSize = size > 0 ? size : activity.getResources().getDisplayMetrics().widthPixels / MAX_PHOTOS;
        for (int i = 0; i < Math.min(MAX_PHOTOS, photos.length); i++) {
            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            imageView.setImageBitmap(decodeThumbnail(photos[i].getPath(), decodeSize));
            container.addView(imageView);
        }
    }

    private static android.graphics.Bitmap decodeThumbnail(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while the shorter side would stay at or above size. For a 3000
        // px side and size 300 it stops at 8, which gives 375 px.
        while (size > 0 && Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
