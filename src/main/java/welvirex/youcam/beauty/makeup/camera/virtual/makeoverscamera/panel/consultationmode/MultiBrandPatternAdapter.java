/*
 * Turns lists of SKU patterns into RecyclerView items for the consultation-mode panels, with one
 * nested adapter per feature. Each loadPatterns returns an RxJava Single that wraps every Pattern2
 * in a PatternItem on YmkDatabaseHelper.queryScheduler, switches to the Android main thread, and
 * applies the list with setItems there; the eye-colour adapter also shows its default item at
 * once, before the query runs. The subclasses differ mainly in their ViewType enum, which is both
 * the factory list given to the superclass constructor and the source of the ints returned by
 * getItemViewType. Each factory inflates an accessibility layout when
 * ConsultationModeUnit.isAutoEnabled() is true at inflation time.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource.PatternViewHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

/**
 * createItem is the one place the base flow converts a Pattern2, so a subclass whose loop calls it
 * can change item construction by overriding it.
 */
abstract class MultiBrandPatternAdapter extends FragmentSkuListAdapter<PatternItemSource.PatternItem, PatternViewHolder> {

    public MultiBrandPatternAdapter(
            Fragment fragment,
            RecyclerView view,
            List<? extends ItemEventAdapter.ViewTypeFactory<PatternViewHolder>> factories) {
        super(fragment, view, factories);
    }

    /**
     * The Single is lazy: nothing is built and setItems is not called until a caller subscribes.
     */
    public io.reactivex.Single<List<PatternItemSource.PatternItem>> loadPatterns(
            List<SkuUnit2.Pattern2> patterns) {
        // This one list is filled inside the callable and then passed to setItems, so the emitted
        // value and the published list are the same object.
        List<PatternItemSource.PatternItem> items = new ArrayList<>();

        // Items are built on the query scheduler and published on the main thread
        return io.reactivex.Single.fromCallable((Callable<List<PatternItemSource.PatternItem>>) () -> collectPatterns(patterns, items))
                .subscribeOn(YmkDatabaseHelper.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(list -> publishPatterns(items));
    }

    /**
     * Appends one item per pattern in input order, so [p1, p2] gives [item(p1), item(p2)] and an
     * empty input gives an empty list, which then clears the adapter. It runs on the query
     * scheduler, so createItem must not touch views.
     */
    private List collectPatterns(
            List<SkuUnit2.Pattern2> patterns, List<PatternItemSource.PatternItem> items)
            throws Exception {
        for (SkuUnit2.Pattern2 v : patterns) {
            items.add(createItem(v));
        }
        return items;
    }

    /**
     * Called from doOnSuccess, so it runs only when the callable finished without throwing; on an
     * error the adapter keeps its previous items.
     */
    private void publishPatterns(List<PatternItemSource.PatternItem> items) throws Exception {
        setItems(items);
    }

    @Override
    protected PatternItemSource.PatternItem createItem(SkuUnit2.Pattern2 pattern) {
        return new PatternItemSource.PatternItem(pattern);
    }

    /** The position of the item showing the given pattern (same guid), or -1. */
    public int indexOfPattern(SkuUnit2.Pattern2 pattern) {
        for (int i = 0; i < getItemCount(); i++) {
            // Items match by guid, not by object identity, so a different Pattern2 with the same
            // guid is found; with guids [a, b, b] and b it returns 1, the first match.
            if (getItem(i).getPattern().getGuid().equals(pattern.getGuid())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        // Called first so that the thumbnail, name and selection below are applied after the base
        // binding.
        super.onBindViewHolder(holder, position);
        holder.setThumbnail(getItem(position).getThumbnail());
        holder.setPatternName(getItem(position).getName());
        // Selection is recomputed on every bind, so a recycled holder does not keep a highlight
        // from its previous position.
        holder.setItemSelected(position == getSelectedPosition());
    }

    /**
     * The position of the default item uses the NONE layout; every other position uses PATTERN.
     */
    static class LiveEyeColorPatternAdapter extends MultiBrandPatternAdapter {
        enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternViewHolder> {
            NONE {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return inflateHolder(layoutInflater, parent);
                }

                public PatternViewHolder inflateHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    // The layout is chosen when the holder is created, so an existing holder keeps
                    // its layout if isAutoEnabled() later changes.
                    View view = layoutInflater.inflate(
                            ConsultationModeUnit.isAutoEnabled() ? R.layout.item_color_none_accessibility :
                                    R.layout.item_color_none, parent, false);
                    return new PatternViewHolder(view);
                }
            },
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return inflateHolder(layoutInflater, parent);
                }

                public PatternViewHolder inflateHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    View view = layoutInflater.inflate(
                            ConsultationModeUnit.isAutoEnabled() ? R.layout.item_pattern_eye_color_pattern_accessibility_consultation :
                                    R.layout.item_pattern_eye_color_pattern_consultation,
                            parent, false);

                    return new PatternViewHolder(view);
                }
            },
        }

        LiveEyeColorPatternAdapter(Fragment fragment, RecyclerView view) {
            // values() returns the constants in ordinal order, so each ordinal returned by
            // getItemViewType equals its factory's position in this list.
            super(fragment, view, Arrays.asList(ViewType.values()));
        }

        @Override
        public final io.reactivex.Single<List<PatternItemSource.PatternItem>> loadPatterns(
                List<SkuUnit2.Pattern2> patterns) {
            List<PatternItemSource.PatternItem> items = new ArrayList<>();
            // defaultItem is placed at index 0, ahead of the loaded patterns. A copy is shown at
            // once so the no-colour choice appears before the query finishes, and the copy keeps
            // the adapter's list apart from items, which the callable keeps appending to.
            items.add(defaultItem);
            setItems(new ArrayList<>(items));

            // The list whose copy was passed to setItems is appended to off the main
            // thread; setItems is called again on the main thread once the loop ends.
            return io.reactivex.Single.fromCallable(() -> collectPatterns(patterns, items))
                    .subscribeOn(YmkDatabaseHelper.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() -> publishPatterns(items));
        }

        /**
         * This version is static and builds PatternItem directly, so it bypasses any createItem
         * override; given [p1, p2] and items [default], it returns [default, p1, p2].
         */
        private static List<PatternItemSource.PatternItem> collectPatterns(
                List<SkuUnit2.Pattern2> patterns, List<PatternItemSource.PatternItem> items)
                throws Exception {
            for (SkuUnit2.Pattern2 v : patterns) {
                items.add(new PatternItemSource.PatternItem(v));
            }
            return items;
        }

        /**
         * Reached through doFinally, so it runs after success, after an error and on disposal, and
         * it publishes whatever items holds at that moment, which always includes the default
         * item.
         */
        private void publishPatterns(List<PatternItemSource.PatternItem> items) throws Exception {
            setItems(items);
        }

        private static int findTypePosition() {
            // NONE has ordinal 0 and PATTERN has ordinal 1 in this enum.
            return ViewType.NONE.ordinal();
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            // If isDefaultPosition is true only at 0, position 0 returns 0 (NONE) and position 3
            // returns 1 (PATTERN).
            return isDefaultPosition(position) ? findTypePosition() :
                    getDefaultViewType();
        }
    }

    /**
     * No default item is prepended here; the ORIGINAL row is whichever loaded pattern has the guid
     * Eyebrow_general.
     */
    static class LiveEyebrowPatternAdapter extends MultiBrandPatternAdapter {
        enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternViewHolder> {
            ORIGINAL {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return inflateHolder(layoutInflater, parent);
                }

                public PatternViewHolder inflateHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    View view = layoutInflater.inflate(
                            ConsultationModeUnit.isAutoEnabled() ? R.layout.item_pattern_original_accessibility :
                                    R.layout.item_pattern_original, parent, false);
                    return new PatternViewHolder(view);
                }
            },
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return inflateHolder(layoutInflater, parent);
                }

                public PatternViewHolder inflateHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    View view = layoutInflater.inflate(
                            ConsultationModeUnit.isAutoEnabled() ? R.layout.item_pattern_accessibility :
                                    R.layout.item_pattern_eyebrow,
                            parent, false);

                    return new PatternViewHolder(view);
                }
            },
        }

        LiveEyebrowPatternAdapter(Fragment fragment, RecyclerView view) {
            super(fragment, view, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            try {
                // The comparison ignores case, so "eyebrow_GENERAL" also selects ORIGINAL, and a
                // null guid simply gives false.
                boolean original = "Eyebrow_general".equalsIgnoreCase(getItem(position).getGuid());
                ViewType viewType = original ? ViewType.ORIGINAL : ViewType.PATTERN;
                return viewType.ordinal();
            } catch (Exception e) {
                return ViewType.PATTERN.ordinal();
            }
        }

        @Override
        public final io.reactivex.Single<List<PatternItemSource.PatternItem>> loadPatterns(
                List<SkuUnit2.Pattern2> patterns) {
            // This follows the base flow: nothing is shown until the query completes, and an error
            // leaves the current items in place.
            List<PatternItemSource.PatternItem> items = new ArrayList<>();

            return io.reactivex.Single.fromCallable(() -> collectPatterns(patterns, items))
                    .subscribeOn(YmkDatabaseHelper.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSuccess(list -> publishPatterns(items));
        }

        /**
         * Unlike the eye-colour version, this goes through createItem for each pattern.
         */
        private List<PatternItemSource.PatternItem> collectPatterns(
                List<SkuUnit2.Pattern2> patterns, List<PatternItemSource.PatternItem> items)
                throws Exception {
            for (SkuUnit2.Pattern2 v : patterns) {
                items.add(createItem(v));
            }
            return items;
        }

        private void publishPatterns(List<PatternItemSource.PatternItem> items) throws Exception {
            setItems(items);
        }
    }

    /**
     * There is only one view type, so every row uses the contour layout and getItemViewType always
     * returns 0.
     */
    protected static class LiveContourPatternAdapter extends MultiBrandPatternAdapter {
        enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return inflateHolder(layoutInflater, parent);
                }

                public PatternViewHolder inflateHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    View view = layoutInflater.inflate(
                            ConsultationModeUnit.isAutoEnabled() ? R.layout.item_contour_pattern_accessibility :
                                    R.layout.item_contour_pattern,
                            parent, false);

                    return new PatternViewHolder(view);
                }
            },
        }

        LiveContourPatternAdapter(Fragment fragment, RecyclerView view) {
            super(fragment, view, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            // Ignores position, because PATTERN is the only constant and its ordinal, 0, matches
            // the single factory.
            return ViewType.PATTERN.ordinal();
        }
    }

    /**
     * Single view type with the generic pattern layout; its accessibility layout is the same one
     * the eyebrow PATTERN type uses.
     */
    protected static class LivePatternAdapter extends MultiBrandPatternAdapter {
        enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return inflateHolder(layoutInflater, parent);
                }

                public PatternViewHolder inflateHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    View view = layoutInflater.inflate(
                            ConsultationModeUnit.isAutoEnabled() ? R.layout.item_pattern_accessibility :
                                    R.layout.item_pattern,
                            parent, false);
                    return new PatternViewHolder(view);
                }
            }
        }

        LivePatternAdapter(Fragment fragment, RecyclerView view) {
            super(fragment, view, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }
    }
}
