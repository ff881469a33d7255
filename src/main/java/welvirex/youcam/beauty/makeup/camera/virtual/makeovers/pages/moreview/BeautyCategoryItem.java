package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/** A beauty-tip category's banner: its cover image with the category name over it, and the category it shows. */
public class BeautyCategoryItem extends FrameLayout {
    private final ImageView thumbnailView;
    private final TextView nameView;
    private long categoryItemId = -1L;

    public BeautyCategoryItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_item_beauty_category, this, true);
        thumbnailView = findViewById(R.id.beautyCategoryThumbnail);
        nameView = findViewById(R.id.beautyCategoryName);
    }

    public long getCategoryItemId() {
        return categoryItemId;
    }

    public void setCategoryItemId(long categoryItemId) {
        this.categoryItemId = categoryItemId;
    }

    /** Clears the cover image. */
    public void reset() {
        thumbnailView.setImageDrawable(null);
    }

    public void setCategoryName(String name) {
        nameView.setText(name);
    }

    public void setThumbnail(int resId) {
        thumbnailView.setImageResource(resId);
    }

    public void setThumbnail(Bitmap bitmap) {
        thumbnailView.setImageBitmap(bitmap);
    }

    /** The name's shadow: its colour, offset and blur radius. */
    public void setShadow(int color, float dx, float dy, float radius) {
        nameView.setShadowLayer(radius, dx, dy, color);
    }
}
