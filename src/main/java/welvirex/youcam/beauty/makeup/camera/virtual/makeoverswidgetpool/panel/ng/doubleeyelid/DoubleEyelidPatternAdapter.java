/*
 * Supplies the double-eyelid pattern list for the panel's RecyclerView, with a None cell always at
 * position 0 followed by one cell per available pattern. The None item is shown at once. The
 * pattern ids are read when loading starts, and the matching items are built on the database
 * scheduler and published on the main thread. Default patterns are always offered; collection and
 * premium patterns are added only when the purchase check passes. The panel reads the selection
 * back as a guid through getSelectedPatternId.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.doubleeyelid;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.rx.RxObservers;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Pattern2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;

final class DoubleEyelidPatternAdapter extends PatternItemSource<DoubleEyelidPatternAdapter.PatternItem, DoubleEyelidPatternAdapter.PatternViewHolder> {

    DoubleEyelidPatternAdapter(@NonNull final Fragment fragment, @NonNull RecyclerView recyclerView) {
        // Every ViewType value is registered, so both the None and pattern layouts can be created.
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));

        loadPatterns();
    }

    private void loadPatterns() {
        // The default source is always loaded; the two further sources are appended only when
        // IAPInfo reports a purchase.
        final List<String> templateList = PanelDataCenter.getPatternIds(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.DEFAULT);
        if (IAPInfo.getInstance().isPurchased()) {
            templateList.addAll(PanelDataCenter.getPatternIds(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION));
            templateList.addAll(PanelDataCenter.getPatternIds(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM));
        }

        final List<PatternItem> items = new ArrayList<>();
        // None is added first so it sits at index 0, which getItemViewType maps to the NONE
        // layout.
        items.add(new PatternItem.NonePatternItem());
        // Passes a copy, so the list shows only None until the background work finishes and
        // applyItems passes the full list.
        setItems(new ArrayList<>(items));

        // Collect the available patterns in the background, then refresh the list on the main thread.
        Single.fromCallable((Callable<List<PatternItem>>) () -> buildPatternItems(templateList, items))
                .subscribeOn(YmkDatabaseHelper.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> applyItems(items))
                .subscribe(RxObservers.empty());
    }

    /**
     * Runs on the database scheduler and appends to the list whose copy was handed to setItems, so
     * the extra patterns are shown only once applyItems publishes it again on the main thread.
     */
    private static List<PatternItem> buildPatternItems(@NonNull List<String> templateList, @NonNull List<PatternItem> items) throws Exception {
        // Ids that PanelDataCenter.hasPattern rejects are skipped. Each kept pattern is built with
        // PERFECT_SKU_METADATA.
        for (int i = 0; i < templateList.size(); i++) {
            if (PanelDataCenter.hasPattern(templateList.get(i))) {
                final Pattern2 pattern2 = new Pattern2(SkuManager2.PERFECT_SKU_METADATA, templateList.get(i));
                items.add(new PatternItem.PatternDataItem(pattern2));
            }
        }

        return items;
    }

    private void applyItems(final List<PatternItem> items) throws Exception {
        // Called from doFinally placed after observeOn, so it runs on the main thread on success
        // and on error, and passes whatever items were added.
        setItems(items);
    }

    @Nullable
    String getSelectedPatternId() {
        String patternId = null;
        // When several positions are selected, the guid of the last one wins; null is returned
        // when none is selected.
        for (Integer index : getSelectedPositions()) {
            patternId = getItem(index).getGuid();
        }

        return patternId;
    }

    @Override
    public void onBindViewHolder(@NonNull PatternViewHolder holder, int index) {
        super.onBindViewHolder(holder, index);

        // Each cell's thumbnail comes from its item's pattern.
        holder.setThumbnail(getItem(index).getThumbnail());
    }

    @Override
    protected int getDefaultViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int index) {
        // Only index 0 uses the None layout. For example, index 3 is a pattern cell.
        return (index == 0) ? ViewType.NONE.ordinal() :
                ViewType.PATTERN.ordinal();
    }

    static final class PatternViewHolder extends PatternItemSource.PatternViewHolder {

        PatternViewHolder(@NonNull View view) {
            super(view);
        }
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternViewHolder> {

        NONE {
            @Nullable
            @Override
            public PatternViewHolder createViewHolder(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup parent) {
                // Inflates from the parent's context rather than the passed inflater.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);

                return new PatternViewHolder(view);
            }
        },

        PATTERN {
            @Nullable
            @Override
            public PatternViewHolder createViewHolder(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);

                return new PatternViewHolder(view);
            }
        };

    }

    /**
     * Wraps a Pattern2; the None subclass uses Pattern2.NONE and data items use a pattern loaded
     * by id.
     */
    static class PatternItem extends PatternItemSource.PatternItem {

        private PatternItem(@NonNull Pattern2 pattern2) {
            super(pattern2);
        }

        static final class PatternDataItem extends PatternItem {
            PatternDataItem(@NonNull Pattern2 pattern2) {
                super(pattern2);
            }
        }

        static final class NonePatternItem extends PatternItem {
            NonePatternItem() {
                super(Pattern2.NONE);
            }
        }
    }

}
