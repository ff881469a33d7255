/*
 * Lists face contour pattern thumbnails, with a none row at the default position and a pattern row
 * for each Pattern2. loadPatterns shows the default row at once, then returns a Single that fills
 * in the remaining rows on the background scheduler. When the Single finishes, the same list is
 * handed to setItems on the main thread. getItemViewType and getDefaultViewType pick between the
 * two ViewType layouts, and every PatternItem reports itself unlocked.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppSchedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.FragmentSkuListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;

final class FaceContourPatternAdapter extends FragmentSkuListAdapter<FaceContourPatternAdapter.PatternItem, FaceContourPatternAdapter.PatternViewHolder> {
    FaceContourPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        // ViewType values are passed in declaration order, matching the ordinals that
        // getItemViewType and getDefaultViewType return.
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Override
    protected PatternItem createItem(SkuUnit2.Pattern2 pattern) {
        return createPatternItem(pattern);
    }

    protected PatternItem createPatternItem(SkuUnit2.Pattern2 pattern) {
        return new PatternItem(pattern);
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        PatternItem item = getItem(position);
        // Drawing the pattern is left to the shared PatternViewHolder's bind.
        holder.bind(item.getPattern());
    }

    @Override
    protected int getDefaultViewType() {
        // Rows other than the default row use the pattern layout.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        ViewType viewType = isDefaultPosition(position) ? ViewType.NONE : ViewType.PATTERN;
        return viewType.ordinal();
    }

    /**
     * Nothing is filled until the returned Single is subscribed, because fromCallable runs lazily;
     * until then only the default row shows. doFinally applies the list after success, error or
     * disposal, so a failed or cancelled load still applies whatever rows were filled by then.
     */
    public final Single<List<PatternItem>> loadPatterns(final Iterable<SkuUnit2.Pattern2> itemIt) {
        final List<PatternItem> itemList = new ArrayList<>();
        // The default row is the first entry of both the interim list and the final one.
        itemList.add(defaultItem);

        // A copy is handed to replaceItems, so the adapter does not see the list change while it
        // is filled on another thread before being applied.
        setItems(new ArrayList<>(itemList));

        // Items are filled on a background scheduler, then applied on the main thread.
        return Single.fromCallable((Callable<List<PatternItem>>) () -> fillPatterns(itemIt, itemList)).subscribeOn(AppSchedulers.BACKGROUND).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(() -> applyPatterns(itemList));
    }

    private static List<PatternItem> fillPatterns(Iterable<SkuUnit2.Pattern2> patternIt, List<PatternItem> patternItemList) throws Exception {
        // Appends the patterns in iteration order after the default row and returns the same list
        // object it was given.
        for (SkuUnit2.Pattern2 pattern : patternIt) {
            PatternItem patternItem = new PatternItem(pattern);
            patternItemList.add(patternItem);
        }
        return patternItemList;
    }

    private void applyPatterns(List<PatternItem> patternItemList) throws Exception {
        // Receives the list that fillPatterns filled, not a copy of it.
        setItems(patternItemList);
    }

    public static final class PatternItem extends PatternItemSource.PatternItem {
        PatternItem(SkuUnit2.Pattern2 pattern) {
            super(pattern);
        }

        @Override
        public boolean isLocked() {
            // Face contour patterns are never locked.
            return false;
        }
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                Context context = parent.getContext();
                View itemView = LayoutInflater.from(context).inflate(R.layout.item_thumbnail_face_contour_none, parent, false);
                return new PatternViewHolder(itemView);
            }
        },
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                Context context = parent.getContext();
                View itemView = LayoutInflater.from(context).inflate(R.layout.item_thumbnail_face_contour, parent, false);
                return new PatternViewHolder(itemView);
            }
        }
    }

    static class PatternViewHolder extends PatternItemSource.PatternViewHolder {
        PatternViewHolder(View itemView) {
            super(itemView);
        }
    }
}
