/*
 * Inflates the film item layout into itself and keeps its thumbnail, description and "new" mark
 * views for the grid to fill. The film id lets the code that fills the view tell which film it
 * shows now. The reset methods bring back the default picture and an empty description.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/** A beauty-tip film in the film grid: its thumbnail, description and "new" mark, and the film it shows. */
public class FilmItemView extends FrameLayout {
    private final ImageView thumbnailView;
    private final TextView descriptionView;
    private final View newIcon;
    /**
     * Stays -1 until setFilmId is called.
     */
    private long filmId = -1L;

    public FilmItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_item_film, this, true);
        thumbnailView = findViewById(R.id.filmItemThumbnail);
        descriptionView = findViewById(R.id.filmItemDescription);
        newIcon = findViewById(R.id.filmItemNewIcon);
    }

    /** Shown while a film's thumbnail loads. */
    public static int getDefaultThumbnail() {
        return R.drawable.photo_default;
    }

    public long getFilmId() {
        return filmId;
    }

    public void setFilmId(long filmId) {
        this.filmId = filmId;
    }

    /**
     * Returned so that callers can load a thumbnail straight into the view.
     */
    public ImageView getThumbnailView() {
        return thumbnailView;
    }

    public void resetThumbnail() {
        thumbnailView.setImageResource(getDefaultThumbnail());
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public void resetDescription() {
        descriptionView.setText("");
    }

    /**
     * GONE rather than INVISIBLE, so a hidden mark takes no room in the layout.
     */
    public void showNewIcon(boolean show) {
        newIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
