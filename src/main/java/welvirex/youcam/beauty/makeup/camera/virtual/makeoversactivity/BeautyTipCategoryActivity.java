package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;
import android.widget.GridView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview.FilmAdapter;

/** A beauty-tip category's page: the category's films from the server (FilmAdapter), a tap plays one. */
public class BeautyTipCategoryActivity extends BaseFragmentActivity {
    /** The new-badge key of the beauty-tip categories' last-modified times. */
    public static final String BADGE_TYPE = "BeautyTipCategory";
    /** The category (a long) whose films the page lists. */
    public static final String EXTRA_CATEGORY_ID = "CategoryId";

    private FilmAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty_tip_category);
        setTitle(R.string.beauty_tip_title);
        // The error dialog's retry asks for the page again.
        adapter = new FilmAdapter(this, getIntent().getLongExtra(EXTRA_CATEGORY_ID, 0L), false, v -> adapter.loadFilms());
        ((GridView) findViewById(R.id.beautyTipFilmGrid)).setAdapter(adapter);
        adapter.loadFilms();
    }

    @Override
    protected void onDestroy() {
        adapter.release();
        super.onDestroy();
    }
}
