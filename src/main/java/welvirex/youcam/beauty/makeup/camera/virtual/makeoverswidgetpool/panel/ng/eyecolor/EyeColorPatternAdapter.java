/*
 * Lists eye-color pattern SKUs for a fragment's RecyclerView, with a default entry first.
 * loadItems prepares the list on the database query scheduler and applies it on the main thread.
 * Position 0 always uses the ORIGINAL layout and every later position uses the editable PATTERN
 * layout. getFirstPatternPosition and getLastPatternName read from the item list and the base
 * class's selection, so they give meaningful results only after items have been applied.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyecolor;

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

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.FragmentSkuListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;

final class EyeColorPatternAdapter extends FragmentSkuListAdapter<EyeColorPatternAdapter.PatternItem, EyeColorPatternAdapter.PatternViewHolder> {
    EyeColorPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    /**
     * Visits every selected position in the order the base class returns them and keeps the last
     * name. With selections [0, 3] it returns item 3's pattern name, and with no selection it
     * returns null.
     */
    String getLastPatternName() {
        String name = null;
        for (int selectedPos : getSelectedPositions()) {
            name = getItem(selectedPos).getPatternName();
        }
        return name;
    }

    public void onBindViewHolder(PatternViewHolder patternViewHolder, int i) {
        super.onBindViewHolder(patternViewHolder, i);
        patternViewHolder.bind(getItem(i).getPattern());
    }

    @Override
    protected int getDefaultViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position decides the type: index 0 is ORIGINAL and every other index is
        // PATTERN, whatever the item holds.
        return (position == 0 ? ViewType.ORIGINAL : ViewType.PATTERN).ordinal();
    }

    int getFirstPatternPosition() {
        // Under the rule in getItemViewType, this returns 1 whenever there are at least two items,
        // such as the default plus four patterns. It falls through to 0 when there is at most one
        // item.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == ViewType.PATTERN.ordinal()) {
                return i;
            }
        }
        return 0;
    }

    final Single<List<PatternItem>> loadItems(List<SkuUnit2.Pattern2> pattern2s) {
        // The list is created when loadItems is called, not per subscription. Subscribing twice to
        // the same Single therefore adds the default item and the patterns to it a second time,
        // while a new loadItems call starts from an empty list.
        final List<PatternItem> patternItems = new ArrayList<>();
        return Single.fromCallable((Callable<List<PatternItem>>) () -> buildItems(patternItems, pattern2s))
                .subscribeOn(YmkDatabaseHelper.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(items -> applyItems(items));
    }

    private List buildItems(List list, List patterns) throws Exception {
        // the default item always takes the first position
        list.add(defaultItem);
        // Each element is cast to Pattern2, so a wrong element type throws. That becomes an error
        // of the Single and leaves the current items untouched.
        for (SkuUnit2.Pattern2 pattern : (List<SkuUnit2.Pattern2>) patterns) {
            list.add(toPatternItem(pattern));
        }
        return list;
    }

    private void applyItems(List list) throws Exception {
        setItems(list);
    }

    static class PatternViewHolder extends PatternItemSource.PatternViewHolder {
        PatternViewHolder(View view) {
            super(view);
        }

        private static final class PatternEditViewHolder extends PatternViewHolder {
            PatternEditViewHolder(View view) {
                super(view);
            }
        }

        /**
         * These two subclasses add nothing beyond the constructor; they only give the ORIGINAL and
         * PATTERN holders distinct classes.
         */
        private static final class OriginalViewHolder extends PatternViewHolder {
            OriginalViewHolder(View view) {
                super(view);
            }
        }
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternViewHolder> {
        ORIGINAL {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                return new PatternViewHolder.OriginalViewHolder(view);
            }
        }, PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_eye_color_pattern_edit, parent, false);
                return new PatternViewHolder.PatternEditViewHolder(view);
            }
        }
    }

    static class PatternItem extends PatternItemSource.PatternItem {
        PatternItem(SkuUnit2.Pattern2 pattern) {
            super(pattern);
        }
    }

    @Override
    protected PatternItem createItem(SkuUnit2.Pattern2 pattern) {
        return toPatternItem(pattern);
    }

    protected PatternItem toPatternItem(SkuUnit2.Pattern2 pattern) {
        return new PatternItem(pattern);
    }

}
