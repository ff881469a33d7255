/*
 * Builds one collage page per template from the bitmaps in view engine slots -10 and -11, saves
 * each page to a file named collage_N.jpg under the cache's collage folder, and serves the pages
 * to a ViewPager as ImageViews. addTemplates is the only method that fills the page list. It
 * composes, saves and inserts a batch of pages, then refreshes the pager and calls the three
 * listeners in a fixed order. getItem, getBitmap and getCollagePath index the list directly, while
 * getTemplate checks the range first. release recycles every page bitmap and empties the list.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.editview.savemylook.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pf.common.utility.Bitmaps;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.collageBasicView.CollageTemplateSource.CollageTemplate;

/**
 * The collage pages of a look: one page a template, composed from the look's before and after
 * photos (the view engine's collage slots -10 and -11, which EventUnit fills), each saved as an
 * image file that the share pages hand on.
 */
public class CollagePagerAdapter extends PagerAdapter {

    public enum AddDirection { Front, Back }

    public interface AdapterChangeCallback {
        void adapterChanged(AddDirection direction);
    }

    public interface OnFinishListener {
        void onFinish();
    }

    public interface OnCollageReadyListener {
        void onCollageReady();
    }

    /** One page: its template, its image, the file the image is saved in and that file's URI. */
    public static final class Item {
        public final CollageTemplate template;
        public final Bitmap bitmap;
        public final String path;
        public final String sourceUrl;

        Item(CollageTemplate template, Bitmap bitmap, File file) {
            this.template = template;
            this.bitmap = bitmap;
            this.path = file.getAbsolutePath();
            this.sourceUrl = Uri.fromFile(file).toString();
        }
    }

    private static final String ASSET_PREFIX = "assets://";

    private final Context context;
    private final List<Item> items = new ArrayList<>();
    private AdapterChangeCallback adapterChangeCallback;
    private OnFinishListener onFinishListener;
    private OnCollageReadyListener onCollageReadyListener;
    /**
     * Numbers the saved files and only grows, so each batch gets new names instead of overwriting
     * pages already in the list.
     */
    private int fileCount;

    public CollagePagerAdapter(Context context) {
        this.context = context;
    }

    public void setAdapterChangeCallback(AdapterChangeCallback callback) {
        this.adapterChangeCallback = callback;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.onFinishListener = listener;
    }

    public void setOnCollageReadyListener(OnCollageReadyListener listener) {
        this.onCollageReadyListener = listener;
    }

    public void addTemplates(AddDirection direction, List<CollageTemplate> templates) {
        addTemplates(direction, templates, false);
    }

    /**
     * Composes a page for each template and adds them at the front or the back; with
     * fullTemplate the template covers the whole page over the photos, else it lies under them.
     */
    public void addTemplates(AddDirection direction, List<CollageTemplate> templates, boolean fullTemplate) {
        final Bitmap before = slotBitmap(-10L);
        final Bitmap after = slotBitmap(-11L);
        final List<Item> added = new ArrayList<>();
        // If the after slot has no buffer, no page is made, but the list is still refreshed and
        // every listener is still called.
        if (after != null && templates != null) {
            for (CollageTemplate template : templates) {
                final Bitmap page = compose(template, before, after, fullTemplate);
                final File file = new File(new File(context.getCacheDir(), "collage"), "collage_" + (fileCount++) + ".jpg");
                file.getParentFile().mkdirs();
                Bitmaps.Saver.DEFAULT.save(page, file);
                added.add(new Item(template, page, file));
            }
        }
        // Front inserts the whole batch at index 0 and keeps the templates' order; Back appends
        // the batch.
        items.addAll(direction == AddDirection.Front ? 0 : items.size(), added);
        notifyDataSetChanged();
        if (adapterChangeCallback != null) {
            adapterChangeCallback.adapterChanged(direction);
        }
        if (onFinishListener != null) {
            onFinishListener.onFinish();
        }
        if (onCollageReadyListener != null) {
            onCollageReadyListener.onCollageReady();
        }
    }

    private static Bitmap slotBitmap(long slot) {
        final ViewBuffer buffer = ViewEngine.getInstance().getBuffer(slot);
        return buffer == null ? null : buffer.getBitmap();
    }

    /** A one-photo template shows the after photo; else before and after stand side by side. */
    private Bitmap compose(CollageTemplate template, Bitmap before, Bitmap after, boolean fullTemplate) {
        final List<Bitmap> photos = new ArrayList<>();
        // The before photo is left out when the template takes one photo or the before slot is
        // empty, so such a page holds the after photo alone.
        if (template.photoCount > 1 && before != null) {
            photos.add(before);
        }
        photos.add(after);
        // Each photo is scaled to the after photo's height and keeps its aspect ratio, so the page
        // width is the sum of the scaled widths. For example, a 1000x1500 before photo and an
        // 800x1200 after photo give a height of 1200. The before photo's width becomes
        // 1000*1200/1500 = 800, so the page is 1600x1200.
        final int height = after.getHeight();
        int width = 0;
        for (Bitmap photo : photos) {
            width += photo.getWidth() * height / photo.getHeight();
        }
        final Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        final Bitmap frame = loadTemplate(template.path);
        final Rect whole = new Rect(0, 0, width, height);
        // The frame is stretched to the full page size, whatever its own aspect ratio.
        if (frame != null && !fullTemplate) {
            canvas.drawBitmap(frame, null, whole, null);
        }
        int left = 0;
        for (Bitmap photo : photos) {
            // This is the same integer formula as above, so the photos end exactly at the page's
            // right edge.
            final int w = photo.getWidth() * height / photo.getHeight();
            canvas.drawBitmap(photo, null, new Rect(left, 0, left + w, height), null);
            left += w;
        }
        if (frame != null && fullTemplate) {
            canvas.drawBitmap(frame, null, whole, null);
        }
        return page;
    }

    private Bitmap loadTemplate(String path) {
        if (path == null) {
            return null;
        }
        if (!path.startsWith(ASSET_PREFIX)) {
            return BitmapFactory.decodeFile(path);
        }
        // The prefix is stripped so the rest is a path inside the app's assets. Any failure to
        // open or decode gives no frame instead of failing the page.
        try (InputStream in = context.getAssets().open(path.substring(ASSET_PREFIX.length()))) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    /**
     * Unlike the other getters, an out-of-range position gives null rather than throwing.
     */
    public CollageTemplate getTemplate(int position) {
        return position >= 0 && position < items.size() ? items.get(position).template : null;
    }

    public Bitmap getBitmap(int position) {
        return items.get(position).bitmap;
    }

    public String getCollagePath(int position) {
        return items.get(position).path;
    }

    public String getImagePath(int position) {
        return getCollagePath(position);
    }

    /**
     * Recycled bitmaps cannot be drawn again. Clearing the list and refreshing the pager, with
     * getItemPosition returning POSITION_NONE, drops every page view that shows one.
     */
    public void release() {
        for (Item item : items) {
            item.bitmap.recycle();
        }
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, which front
        // insertion needs because the existing pages shift position.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageView view = new ImageView(container.getContext());
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(items.get(position).bitmap);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
