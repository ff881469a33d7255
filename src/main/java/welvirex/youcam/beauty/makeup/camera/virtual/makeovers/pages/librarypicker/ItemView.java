/*
 * Base grid cell for the library picker: a FrameLayout whose ImageView is supplied by a subclass,
 * with a getItem hook and placeholder and error drawables shared statically by all instances.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public abstract class ItemView extends FrameLayout {
    protected static Drawable defaultDrawable;
    protected static Drawable badDrawable;
    protected final Context context;
    protected ImageView imageView;

    public ItemView(Context context) {
        super(context);

        this.context = context;
        // The shared drawables are reloaded each time this constructor runs; the three-argument
        // constructor leaves them as they are, so they stay null until some instance is built this
        // way.
        defaultDrawable = getResources().getDrawable(R.drawable.photo_default);
        badDrawable = getResources().getDrawable(R.drawable.photo_bad);
    }

    public ItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    abstract public MediaItem getItem();

    public void showDefaultImage() {
        // A subclass must have assigned imageView before this is called.
        imageView.setImageDrawable(defaultDrawable);
    }

    public ImageView getImageView() {
        return imageView;
    }
}
