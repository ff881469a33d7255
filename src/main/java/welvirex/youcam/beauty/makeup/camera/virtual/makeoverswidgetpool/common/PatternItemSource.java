package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.utility.AssetUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;

/**
 * Pattern list of a panel: one item per SKU pattern, shown in the fragment's recycler view.
 */
public abstract class PatternItemSource<ITEM extends PatternItemSource.PatternItem, VH extends PatternItemSource.PatternViewHolder>
        extends ItemListAdapter<ITEM, VH> {

    private final Fragment fragment;
    private final RecyclerView recyclerView;
    private OnTriggerListener inactiveListener;

    protected PatternItemSource(Fragment fragment, RecyclerView recyclerView, List<? extends ViewTypeFactory<VH>> viewTypeFactories) {
        super(fragment.getActivity(), viewTypeFactories);
        this.fragment = fragment;
        this.recyclerView = recyclerView;
    }

    public final Fragment getFragment() {
        return fragment;
    }

    public final RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** View type of the pattern rows. */
    protected abstract int getDefaultViewType();

    @Override
    public int getItemViewType(int position) {
        return getDefaultViewType();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    /** Listener for clicks on locked patterns, in place of their view type's own. */
    public final void setOnInactiveTriggerListener(OnTriggerListener listener) {
        inactiveListener = listener;
    }

    @Override
    protected OnTriggerListener getSpecialListener(BaseViewHolder holder) {
        final int position = holder.getItemPosition();
        if (inactiveListener != null && isValidPosition(position) && getItem(position).isLocked()) {
            return inactiveListener;
        }
        return super.getSpecialListener(holder);
    }

    /** The position of the pattern's item, or -1. */
    public int indexOfPattern(SkuUnit2.Pattern2 pattern) {
        return indexOfGuid(pattern.getGuid());
    }

    /** Selects the item of the pattern guid; false when no item holds it. */
    public boolean selectPattern(String patternGuid) {
        final int i = indexOfGuid(patternGuid);
        if (i < 0) {
            return false;
        }
        setSelectedPosition(i);
        recyclerView.scrollToPosition(i);
        return true;
    }

    /** The selected item's pattern guid; empty when nothing is selected. */
    public String getSelectedGuid() {
        return hasSelection() ? getSelectedItem().getGuid() : "";
    }


    public static class PatternItem implements PanelWidget.WidgetItem {
        private final SkuUnit2.Pattern2 pattern;

        public PatternItem(SkuUnit2.Pattern2 pattern) {
            this.pattern = pattern;
        }

        public PatternItem() {
            this(SkuUnit2.Pattern2.DEFAULT);
        }

        public SkuUnit2.Pattern2 getPattern() {
            return pattern;
        }

        @Override
        public SkuUnit2.Pattern2 getSkuItem() {
            return pattern;
        }

        @Override
        public String getGuid() {
            return pattern.getGuid();
        }

        public String getName() {
            return pattern.getName();
        }

        /** The engine pattern's own name (its guid when it has none). */
        public String getPatternName() {
            final YMKPrimitiveData.Pattern data = pattern.getData();
            return data == null || data.getName().isEmpty() ? pattern.getGuid() : data.getName();
        }

        public String getThumbnail() {
            final YMKPrimitiveData.Pattern data = pattern.getData();
            return data == null ? "" : data.getThumbnailPath();
        }

        public boolean isNew() {
            return false;
        }

        public boolean isLocked() {
            return false;
        }
    }

    public static class PatternViewHolder extends PanelWidget.WidgetHolder {
        public PatternViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /** Shows the pattern's thumbnail and name in the row's views that have them. */
        public void bind(SkuUnit2.Pattern2 pattern) {
            final YMKPrimitiveData.Pattern data = pattern.getData();
            setThumbnail(data == null ? "" : data.getThumbnailPath());
            setPatternName(pattern.getName());
        }

        public void setPatternName(String patternName) {
            final TextView name = findView(R.id.pattern_item_name);
            if (name != null) {
                name.setText(patternName);
            }
        }

        public void setThumbnail(String path) {
            final ImageView image = findView(R.id.pattern_item_image);
            if (image != null && AssetUtils.isAsset(path)) {
                image.setImageBitmap(AssetUtils.decodeBitmap(path)); // a built-in pattern's, shipped in the assets
            } else if (image != null && !TextUtils.isEmpty(path)) {
                image.setImageURI(Uri.parse(path));
            } else if (image != null) {
                image.setImageDrawable(null);
            }
        }
    }

    /** The panel that applies a pattern of the list downloaded in place, at its position. */
    public interface ApplyCallback {
        boolean isReadyToApply();

        void applyInPlaceDownload(int index);
    }
}
