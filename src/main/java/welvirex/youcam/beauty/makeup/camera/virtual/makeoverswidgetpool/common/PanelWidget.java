package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common;

import android.text.TextUtils;
import android.view.View;

import com.pf.ymk.model.BeautyMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;

/**
 * The parts the panels' SKU list widgets share: the item a row shows and the row holder. The
 * widget itself is {@link ItemListAdapter}; the rotation its rows turn by is {@link DisplayRotation}.
 */
public final class PanelWidget {

    private PanelWidget() {
    }

    /** A row's item: the SKU item (a palette or a pattern) it shows. */
    public interface WidgetItem extends ItemListAdapter.ListItem {
        SkuUnit2.SkuItem<?> getSkuItem();

        default String getGuid() {
            return getSkuItem().getGuid();
        }

        default String getName() {
            return getSkuItem().getName();
        }

        default SkuMetadata getSkuInfo() {
            return getSkuItem().getSkuInfo();
        }

        /** The series the item's SKU belongs to. */
        default String getSeriesId() {
            return getSkuInfo().getSkuSeriesId();
        }

        /** A downloaded item (one of a SKU) can be deleted; a built-in one cannot. */
        default boolean isDeletable() {
            return !TextUtils.isEmpty(getSkuItem().getSkuGuid());
        }

        /** The feature of the item's SKU; UNDEFINED for a built-in item. */
        default BeautyMode getBeautyMode() {
            return SkuTemplateUtils.toBeautyMode(getSkuItem().getSkuInfo().getType());
        }
    }

    /** A row holder of the panels' lists. */
    public static class WidgetHolder extends ItemEventAdapter.BaseViewHolder {
        public WidgetHolder(View itemView) {
            super(itemView);
        }

        public WidgetHolder(View itemView, boolean clickable) {
            super(itemView, clickable);
        }

        public final int getViewType() {
            return getItemViewType();
        }
    }
}
