/*
 * Lists eyebrow pattern SKUs for a fragment's RecyclerView, with a default entry first. When the
 * Single from loadItems is subscribed, it builds the items on the database query scheduler and
 * applies them with setItems on the main thread. getItemViewType gives position 0 the NONE layout,
 * the pattern named "Eyebrow_general" the ORIGINAL layout and every other pattern the PATTERN
 * layout. Each bind lets the base class run first, then the holder shows the item's pattern.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyebrows;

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

public class EyebrowsPatternAdapter extends FragmentSkuListAdapter<EyebrowsPatternAdapter.PatternItem, EyebrowsPatternAdapter.PatternViewHolder> {
    EyebrowsPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position).getPattern());
    }

    @Override
    protected int getDefaultViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        try {
            if (position == 0) {
                return ViewType.NONE.ordinal();
            }
            // The name test ignores case, so "EYEBROW_GENERAL" also gets ORIGINAL. A null name
            // gives PATTERN, because equalsIgnoreCase returns false for null.
            ViewType viewType = "Eyebrow_general".equalsIgnoreCase(getItem(position).getPatternName()) ? ViewType.ORIGINAL : ViewType.PATTERN;
            return viewType.ordinal();
        } catch (Exception exc) {
            return ViewType.PATTERN.ordinal();
        }
    }

    public final Single<List<PatternItem>> loadItems(Iterable<SkuUnit2.Pattern2> patterns) {
        // Nothing runs until subscription. With an empty patterns argument the applied list holds
        // only the default item. If buildItems throws, doOnSuccess is skipped, the error reaches
        // the subscriber and the adapter keeps its previous items.
        return Single.defer(() -> {
            // Each subscription gets its own list, which both lambdas share, so applyItems gets
            // the same items that buildItems filled.
            final List<PatternItem> items = new ArrayList<>();
            return Single.fromCallable((Callable<List<PatternItem>>) () -> buildItems(items, patterns))
                    .subscribeOn(YmkDatabaseHelper.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSuccess(result -> applyItems(items));
        });
    }

    /**
     * Elements are cast to Pattern2 while iterating, so any other element type throws a
     * ClassCastException on the query thread, which surfaces as an error of the Single.
     */
    private List buildItems(List list, Iterable iterable) throws Exception {
        // the default item always takes the first position
        list.add(defaultItem);
        for (SkuUnit2.Pattern2 pattern : (Iterable<SkuUnit2.Pattern2>) iterable) {
            list.add(toPatternItem(pattern));
        }
        return list;
    }

    private void applyItems(List list) throws Exception {
        // Because of the observeOn in loadItems, this runs on the main thread, so the adapter's
        // items are replaced on Android's UI thread.
        setItems(list);
    }


    enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_none, parent, false);
                return new PatternViewHolder(view);
            }
        }, ORIGINAL {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_eyebrow_original, parent, false);
                return new PatternViewHolder(view);
            }
        }, PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
                return new PatternViewHolder(view);
            }
        }
    }

    public static class PatternViewHolder extends PatternItemSource.PatternViewHolder {
        public PatternViewHolder(View view) {
            super(view);
        }
    }

    public static final class PatternItem extends PatternItemSource.PatternItem {
        public PatternItem(SkuUnit2.Pattern2 pattern) {
            super(pattern);
        }
    }

    @Override
    protected PatternItem createItem(SkuUnit2.Pattern2 pattern) {
        // Delegates to toPatternItem, so the base class's item creation and loadItems both produce
        // the same PatternItem type.
        return toPatternItem(pattern);
    }

    protected PatternItem toPatternItem(SkuUnit2.Pattern2 pattern) {
        return new PatternItem(pattern);
    }

}
