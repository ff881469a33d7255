package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.pf.common.utility.AssetUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.photozoompage.transform.ImageTransforms;

/**
 * Loads the small images of the panels (thumbnails, gloss masks, textures) from asset or file
 * paths, keeping the decoded ones in a cache shared by all loaders.
 */
public final class ImageLoader2 {
    private static final LruCache<String, BitmapDrawable> CACHE = new LruCache<String, BitmapDrawable>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, BitmapDrawable value) {
            return value.getBitmap().getByteCount();
        }
    };

    private final Context context;
    private boolean cacheEnabled = true;

    private ImageLoader2(Context context) {
        this.context = context;
    }

    public static ImageLoader2 with(Context context) {
        return new ImageLoader2(context);
    }

    public static ImageLoader2 with(View view) {
        return new ImageLoader2(view.getContext());
    }

    /** Sets the image at the path into the view, or clears the view when it can't be read. */
    public static void load(ImageView imageView, String path) {
        imageView.setImageDrawable(with(imageView).load(path));
    }

    /** Sets the thumbnail at the path into the view (through this loader's cache setting), or clears it. */
    public void loadThumbnail(String path, ImageView imageView) {
        imageView.setImageDrawable(load(path));
    }

    /** Sets the image at the path, passed through the transform, into the view; clears the view when it can't be read. */
    public void load(String path, ImageView imageView, ImageTransforms.Transform transform) {
        final BitmapDrawable drawable = load(path);
        imageView.setImageDrawable(drawable == null ? null
                : new BitmapDrawable(context.getResources(), transform.transform(drawable.getBitmap())));
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /** The image at the asset or file path; null when it can't be read. */
    public BitmapDrawable load(String path) {
        if (path == null) {
            return null;
        }
        BitmapDrawable drawable = cacheEnabled ? CACHE.get(path) : null;
        if (drawable == null) {
            final Bitmap bitmap = AssetUtils.decodeBitmap(path);
            if (bitmap == null) {
                return null;
            }
            drawable = new BitmapDrawable(context.getResources(), bitmap);
            if (cacheEnabled) {
                CACHE.put(path, drawable);
            }
        }
        return drawable;
    }

    /** The bitmap at the path, from the cache only when fromCache is set; null when it can't be read. */
    public Bitmap getBitmap(String path, boolean fromCache) {
        final BitmapDrawable cached = fromCache ? CACHE.get(path) : null;
        return cached != null ? cached.getBitmap() : AssetUtils.decodeBitmap(path);
    }

    /** Keeps the drawable in the shared cache under the path, for the next load. */
    public void putDrawable(String path, BitmapDrawable drawable) {
        CACHE.put(path, drawable);
    }
}
