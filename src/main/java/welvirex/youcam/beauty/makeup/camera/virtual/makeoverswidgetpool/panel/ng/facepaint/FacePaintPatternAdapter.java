/*
 * Lists face-art patterns in a RecyclerView. loadPatterns puts the base adapter's default item
 * first and then one pattern item for each face-art pattern key that PanelDataCenter knows.
 * Position-based selection comes from the base adapter and drives the activated state and
 * getSelectedPatternNames. A separate set of key strings is kept apart from it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facepaint;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.FragmentSkuListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;

final class FacePaintPatternAdapter extends
        FragmentSkuListAdapter<PatternItemSource.PatternItem, FacePaintPatternAdapter.PatternViewHolder> {
    /**
     * Unordered, so duplicate keys collapse and findTypePosition returns a copy in no fixed order.
     */
    private final Set<String> selectedKeys = new HashSet<>();

    public FacePaintPatternAdapter(final Fragment fragment, final RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        // Items are loaded as soon as the adapter is built, so the list is never empty after
        // construction.
        loadPatterns();
    }

    List<String> findTypePosition() {
        return new ArrayList<>(selectedKeys);
    }

    void clearSelections() {
        selectedKeys.clear();
    }

    void addSelection(final String pattern) {
        selectedKeys.add(pattern);
    }

    public void loadPatterns() {
        // A raw list lets the base class's defaultItem and the PatternItems share one list, with
        // the default always at index 0. Keys that hasKey rejects are skipped, and each kept key
        // is wrapped with the PERFECT_SKU_METADATA metadata.
        final List patternItems = new ArrayList<>();
        patternItems.add(defaultItem);
        final List<String> patterns = PanelDataCenter.getPatterns(BeautyMode.FACE_ART, true);
        for (int i = 0; i < patterns.size(); i++) {
            if (PanelDataCenter.hasKey(patterns.get(i))) {
                final SkuUnit2.Pattern2 skuPattern = new SkuUnit2.Pattern2(SkuManager2.PERFECT_SKU_METADATA, patterns.get(i));
                patternItems.add(new PatternItemSource.PatternItem(skuPattern));
            }
        }
        setItems(patternItems);
    }

    public List<String> getSelectedPatternNames() {
        List<String> name = new ArrayList<>();
        // Walks the base adapter's selected positions and collects guids, skipping items whose
        // guid is null or empty.
        for (Integer position : getSelectedPositions()) {
            if (!TextUtils.isEmpty(getItem(position).getGuid())) {
                name.add(getItem(position).getGuid());
            }
        }
        return name;
    }

    @Override
    protected PatternItemSource.PatternItem createItem(final SkuUnit2.Pattern2 pattern) {
        return new PatternItemSource.PatternItem(pattern);
    }

    @Override
    public void onBindViewHolder(final PatternViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // Set on every bind, because a recycled holder would otherwise keep the activated state of
        // the item it showed before.
        holder.itemView.setActivated(isSelectedPosition(position));
        holder.bind(getItem(position).getPattern());
    }

    @Override
    protected int getDefaultViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(final int position) {
        // The ordinal works as the view type id because the constructor registers
        // ViewType.values() in declaration order. The default position gets NONE and every other
        // position gets PATTERN.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    static class PatternViewHolder extends PatternItemSource.PatternViewHolder {

        public PatternViewHolder(final View view) {
            super(view);
        }
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return inflateNoneHolder(inflater, parent);
            }

            public PatternViewHolder inflateNoneHolder(final LayoutInflater inflater, final ViewGroup parent) {
                // The inflater argument is ignored in favour of the parent's context. attachToRoot
                // is false because RecyclerView attaches the view itself.
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                return new PatternViewHolder(view);
            }
        },
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return inflatePatternHolder(inflater, parent);
            }

            public PatternViewHolder inflatePatternHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumbnail_face_paint, parent, false);
                return new PatternViewHolder(view);
            }
        };

    }
}
