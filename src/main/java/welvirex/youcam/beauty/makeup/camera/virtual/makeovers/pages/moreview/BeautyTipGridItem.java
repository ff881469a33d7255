/*
 * A grid cell view for the beauty-tips list that inflates its own layout into itself and keeps
 * references to four child views. Callers fill the cell with a description, a "new" badge, a
 * thumbnail with an error overlay, and a film id tag. resetThumbnail prepares a cell for reuse by
 * hiding the error overlay and showing a placeholder.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public class BeautyTipGridItem extends RelativeLayout {
    private TextView description;
    private long filmId;
    private View newIcon;
    private ImageView thumbnail;
    private View thumbnailError;

    public BeautyTipGridItem(Context context) {
        super(context);
        inflateViews(context);
    }

    private void inflateViews(Context context) {
        // Inflating with this as the root attaches the layout's children to this RelativeLayout,
        // and the returned view is this, so findViewById searches its own tree. requireNonNull
        // throws a NullPointerException if the inflater service is unavailable.
        View view = Objects.requireNonNull((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_item_beauty_tips_grid_item, this);
        this.newIcon = view.findViewById(R.id.beautyTipsGridItemNewIcon);
        this.description = (TextView) view.findViewById(R.id.beautyTipsGridItemDescription);
        this.thumbnail = (ImageView) view.findViewById(R.id.beautyTipsGridItemThumbnail);
        this.thumbnailError = view.findViewById(R.id.beautyTipsGridItemThumbnailError);
    }

    public void setNewIconVisible(boolean visible) {
        // 0 is View.VISIBLE and 8 is View.GONE, so a hidden badge takes no layout space.
        int visibility = visible ? 0 : 8;
        this.newIcon.setVisibility(visibility);
    }

    public void setDescription(CharSequence descriptionText) {
        TextView textView = this.description;
        if (textView != null) {
            textView.setText(descriptionText);
        }
    }

    public ImageView getThumbnailView() {
        return this.thumbnail;
    }

    /**
     * Call before a recycled cell receives a new image, so the previous error state and image do
     * not show.
     */
    public void resetThumbnail() {
        setThumbnailError(false);
        this.thumbnail.setImageResource(getDefaultThumbnail());
    }

    private void setThumbnailError(boolean visible) {
        int visibility = visible ? 0 : 8;
        this.thumbnailError.setVisibility(visibility);
    }

    /**
     * The id is only stored here for callers to read back; no child view shows it.
     */
    public void setFilmId(long filmId) {
        this.filmId = filmId;
    }

    public long getFilmId() {
        return this.filmId;
    }

    public void clearDescription() {
        TextView textView = this.description;
        if (textView != null) {
            textView.setText("");
        }
    }

    public static int getDefaultThumbnail() {
        return R.drawable.preloading_frame;
    }
}
