/*
 * Adapters that turn a list of Pattern2 entities into PatternItems for a RecyclerView and choose
 * an item layout for each position. loadPatterns builds the items on
 * YmkDatabaseHelper.queryScheduler, moves delivery to the Android main thread, and in doFinally
 * passes the same list to setItems. Each nested subclass hands the superclass its ViewType enum as
 * the factory list. getItemViewType answers with enum ordinals, and
 * Arrays.asList(ViewType.values()) keeps each constant's index equal to its ordinal. Every factory
 * inflates an accessibility layout when ConsultationModeUnit.isAutoEnabled() is true at creation
 * time, else a regular one.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Pattern2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.FragmentSkuListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

abstract class OneBrandPatternAdapter
    extends FragmentSkuListAdapter<PatternItemSource.PatternItem, PatternItemSource.PatternViewHolder> {

    /**
     * Private, so only the classes nested in this file can extend it. They pass their own ViewType
     * list, which fixes which view types the superclass can create.
     */
    private OneBrandPatternAdapter(
        final Fragment parent, final RecyclerView list, final List<? extends ItemEventAdapter.ViewTypeFactory<PatternItemSource.PatternViewHolder>> viewTypeFactoryList)
    {
        super(parent, list, viewTypeFactoryList);
    }

    /**
     * The returned Single is cold: nothing is loaded until it is subscribed. The items reach the
     * adapter through setItems in doFinally, not through the success value.
     */
    public io.reactivex.Single<List<PatternItemSource.PatternItem>> loadPatterns(final List<Pattern2> patternList) {
        // Created outside the callable so that fillPatterns and the doFinally step share one
        // instance. If the fill throws part way, the items built before the failure are still
        // passed to setItems.
        final List<PatternItemSource.PatternItem> patternItems = new ArrayList<>();
        return io.reactivex.Single
            .fromCallable((Callable<List<PatternItemSource.PatternItem>>) () -> fillPatterns(patternList, patternItems))
            .subscribeOn(YmkDatabaseHelper.queryScheduler)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doFinally(() -> addPatterns(patternItems));
    }

    /**
     * Appends one item per pattern, in input order. An empty list yields an empty result. A null
     * list throws inside the callable and arrives as the Single's error.
     */
    private List<PatternItemSource.PatternItem> fillPatterns(final List<Pattern2> patterns, final List<PatternItemSource.PatternItem> result) throws Exception {
        for (final Pattern2 pattern2 : patterns) {
            result.add(createItem(pattern2));
        }
        return result;
    }

    private void addPatterns(final List<PatternItemSource.PatternItem> patterns) throws Exception {
        setItems(patterns);
    }

    @Override
    protected PatternItemSource.PatternItem createItem(final Pattern2 entity) {
        return new PatternItemSource.PatternItem(entity);
    }

    /** The position of the item showing the given pattern (same guid), or -1. */
    public int indexOfPattern(Pattern2 pattern) {
        // Linear scan over the current items. When guids repeat, the first match wins. A pattern
        // is found even if it is a different object, as long as its guid is equal.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getPattern().getGuid().equals(pattern.getGuid())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(final PatternItemSource.PatternViewHolder holder, final int position) {
        // The superclass binds first. Then the pattern view is filled and the selection state is
        // applied, so a view holder reused from another position loses its old highlight.
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position).getPattern());
        holder.setItemSelected(position == getSelectedPosition());
    }

    /**
     * Uses a single view type, so every row uses the same pattern layout.
     */
    protected static class LivePatternAdapter extends OneBrandPatternAdapter {
        LivePatternAdapter(final Fragment parent, final RecyclerView list) {
            super(parent, list, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            // Ignores the position, because only one view type exists.
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternItemSource.PatternViewHolder> {
            PATTERN {
                @Override
                public PatternItemSource.PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new PatternItemSource.PatternViewHolder(
                        inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.item_pattern_accessibility : R.layout.item_pattern, parent, false));
                }
            }
        }
    }

    /**
     * Same single-type scheme as LivePatternAdapter, but with the contour layouts.
     */
    protected static class LiveContourPatternAdapter extends OneBrandPatternAdapter {
        LiveContourPatternAdapter(final Fragment parent, final RecyclerView list) {
            super(parent, list, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternItemSource.PatternViewHolder> {
            PATTERN {
                @Override
                public PatternItemSource.PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new PatternItemSource.PatternViewHolder(
                        inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.item_contour_pattern_accessibility : R.layout.item_contour_pattern, parent, false));
                }
            }
        }
    }

    /**
     * Uses two view types: the item whose guid is "Eyebrow_general" gets the ORIGINAL layout, and
     * all others get PATTERN.
     */
    static class LiveEyebrowPatternAdapter extends OneBrandPatternAdapter {
        LiveEyebrowPatternAdapter(final Fragment parent, final RecyclerView list) {
            super(parent, list, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            // The comparison ignores case, so "eyebrow_GENERAL" also selects ORIGINAL. A null guid
            // gives PATTERN, because equalsIgnoreCase(null) is false.
            try {
                final String guid = this.getItem(position).getGuid();
                return ("Eyebrow_general".equalsIgnoreCase(guid) ?
                    ViewType.ORIGINAL : ViewType.PATTERN).ordinal();
            } catch (Exception e) {
                // Any failure while reading the item, for example a bad position, falls back to
                // the common layout instead of throwing during layout.
                return ViewType.PATTERN.ordinal();
            }
        }

        enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternItemSource.PatternViewHolder> {
            ORIGINAL {
                @Override
                public PatternItemSource.PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternItemSource.PatternViewHolder(
                        inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.item_pattern_original_accessibility : R.layout.item_pattern_original , parent, false));
                }
            },
            /**
             * In accessibility mode this reuses the generic item_pattern_accessibility layout.
             * Otherwise it uses the eyebrow-specific one.
             */
            PATTERN {
                @Override
                public PatternItemSource.PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternItemSource.PatternViewHolder(
                        inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.item_pattern_accessibility : R.layout.item_pattern_eyebrow, parent, false));
                }
            }
        }

        @Override
        public final io.reactivex.Single<List<PatternItemSource.PatternItem>> loadPatterns(final List<Pattern2> patternList) {
            final List<PatternItemSource.PatternItem> patternItems = new ArrayList<>();
            return io.reactivex.Single
                .fromCallable((Callable<List<PatternItemSource.PatternItem>>) () -> fillPatterns(patternList, patternItems))
                .subscribeOn(YmkDatabaseHelper.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> addPatterns(patternItems));
        }

        private List<PatternItemSource.PatternItem> fillPatterns(final List<Pattern2> patterns, final List<PatternItemSource.PatternItem> result) throws Exception {
            for (final Pattern2 pattern2 : patterns) {
                result.add(createItem(pattern2));
            }
            return result;
        }

        private void addPatterns(final List<PatternItemSource.PatternItem> patterns) throws Exception {
            setItems(patterns);
        }
    }

    /**
     * Shows a "none" entry at the default position and eye colour patterns at every other
     * position.
     */
    static class LiveEyeColorPatternAdapter extends OneBrandPatternAdapter {
        LiveEyeColorPatternAdapter(final Fragment parent, final RecyclerView list) {
            super(parent, list, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        /**
         * Static because it only maps the NONE constant to its ordinal.
         */
        private static int getNoneViewType() {
            return ViewType.NONE.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            // Positions the superclass reports as default get the NONE layout. Every other
            // position gets PATTERN.
            return isDefaultPosition(position) ? getNoneViewType() : getDefaultViewType();
        }

        enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternItemSource.PatternViewHolder> {
            NONE {
                @Override
                public PatternItemSource.PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new PatternItemSource.PatternViewHolder(
                        inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },
            PATTERN {
                @Override
                public PatternItemSource.PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new PatternItemSource.PatternViewHolder(
                        inflater.inflate(ConsultationModeUnit.isAutoEnabled() ? R.layout.item_pattern_eye_color_pattern_accessibility_consultation : R.layout.item_pattern_eye_color_pattern_consultation, parent, false));
                }
            }
        }

        @Override
        public final io.reactivex.Single<List<PatternItemSource.PatternItem>> loadPatterns(final List<Pattern2> patternList) {
            // The default item is shown at once; the patterns are appended once loaded.
            final List<PatternItemSource.PatternItem> patternItems = new ArrayList<>();
            // defaultItem comes from the superclass. It goes in first, so the loaded patterns
            // follow it; for three patterns, the final list has four items with the default at
            // index 0.
            patternItems.add(defaultItem);
            // A copy is published while it holds only the default item. The later fill appends
            // to this list, then sets it.
            setItems(new ArrayList<>(patternItems));
            // The copy passed to setItems above is not affected by the fill, which grows only
            // patternItems. The full list replaces the copy when doFinally runs.
            return io.reactivex.Single
                .fromCallable((Callable<List<PatternItemSource.PatternItem>>) () -> fillPatterns(patternList, patternItems))
                .subscribeOn(YmkDatabaseHelper.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> addPatterns(patternItems));
        }

        /**
         * Builds each PatternItem directly instead of calling createItem. Being static lets it run
         * on the query scheduler without touching adapter state.
         */
        private static List<PatternItemSource.PatternItem> fillPatterns(final List<Pattern2> patterns, final List<PatternItemSource.PatternItem> result) throws Exception {
            for (final Pattern2 pattern2 : patterns) {
                result.add(new PatternItemSource.PatternItem(pattern2));
            }
            return result;
        }

        /**
         * Replaces the single-item list that was shown before loading with the default item plus
         * all loaded patterns.
         */
        private void addPatterns(final List<PatternItemSource.PatternItem> patterns) throws Exception {
            setItems(patterns);
        }
    }
}
