/*
 * onCreate builds the screen from the launching intent's extras, with an empty single-choice list
 * and a wired button, before any look arrives. The fetch result comes on the main thread and fills
 * looks and the list's names in the same order, so a list position indexes looks. tryLook reads
 * that position when the button is clicked.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

/**
 * The week-star page of a launcher banner: the banner's try image ("ImageURI"), the looks of its
 * guids ("Guid", fetched from the server) to pick from, and its button ("Button") that tries the
 * picked look through the app's look link, as a notification's link is opened (DeepLinkActivity).
 */
public class WeekStarActivity extends BaseFragmentActivity {
    /**
     * Fetched looks in the order of the list's rows, filled only by the fetch callback on the main
     * thread.
     */
    private final List<MakeupItemMetadata> looks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_week_star);
        setTitle(R.string.week_star_title);
        final Intent intent = getIntent();
        // The image extra is a file path, decoded on the main thread; an unreadable file gives a
        // null bitmap.
        final String image = intent.getStringExtra("ImageURI");
        if (image != null) {
            ((ImageView) findViewById(R.id.weekStarImage)).setImageBitmap(BitmapFactory.decodeFile(image));
        }
        final ListView list = findViewById(R.id.weekStarLooks);
        final ArrayAdapter<String> names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
        list.setAdapter(names);
        final Button button = findViewById(R.id.weekStarButton);
        if (!TextUtils.isEmpty(intent.getStringExtra("Button"))) {
            button.setText(intent.getStringExtra("Button"));
        }
        // The checked position is read at click time, so a click before any look is checked gives
        // -1 and tryLook does nothing.
        button.setOnClickListener(v -> tryLook(list.getCheckedItemPosition()));
        final List<String> guids = intent.getStringArrayListExtra("Guid");
        // Without guids nothing is fetched and the list stays empty, so the button never opens a
        // look; a failed fetch is only logged, with the same result.
        if (guids == null) {
            return;
        }
        addDisposable(new NetworkCacheRequests.MetadataFetchSingle(guids).build(this).toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    looks.addAll(items);
                    for (MakeupItemMetadata look : items) {
                        names.add(look.getName());
                    }
                    // The first look is checked so that a click without a pick tries it.
                    list.setItemChecked(0, true);
                }, e -> Log.error("WeekStarActivity", "looks", e)));
    }

    private void tryLook(int position) {
        // The bounds check rejects -1 and stale positions; for example, three looks accept 0 to 2.
        if (position >= 0 && position < looks.size()) {
            // Uri.encode keeps reserved characters in a guid from breaking the link's query.
            startActivity(new Intent(this, DeepLinkActivity.class)
                    .setData(Uri.parse("ymk://action/trymakeupcamlooks/?Guid=" + Uri.encode(looks.get(position).getGuid()))));
        }
    }
}
