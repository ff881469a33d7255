package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common;

import android.app.Activity;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;

/**
 * Color adapter whose setItems puts one shared default item first.
 */
public abstract class DefaultColorListAdapter<ITEM extends ColorListAdapter.ColorItem, VH extends ColorListAdapter.ColorViewHolder> extends ColorListAdapter<ITEM, VH> {

    /**
     * Built in the field initializer, so bindItem runs before the subclass constructor body and
     * must not rely on subclass fields.
     */
    public final ITEM defaultItem = bindItem(SkuUnit2.Palette.DEFAULT);

    public DefaultColorListAdapter(Activity activity,
                                   List<? extends ViewTypeFactory<VH>> viewTypeFactories,
                                   boolean allowUnselect) {
        super(activity, viewTypeFactories, allowUnselect);
    }

    public DefaultColorListAdapter(Activity activity,
                                   List<? extends ViewTypeFactory<VH>> viewTypeFactories) {
        this(activity, viewTypeFactories, true);
    }

    @Override
    public void setItems(Iterable<SkuUnit2.Palette> paletteList) {
        List<ITEM> items = toItems(paletteList);
        // The default item always takes position 0 after setItems.
        items.add(0, defaultItem);
        setItems(items);
    }

    /**
     * Unlike setItems, it adds no default item. The rows are palettes (each bound to its row) or
     * rows the adapter made itself (such as its palette headers), taken as they are.
     */
    @SuppressWarnings("unchecked")
    public void replaceItems(Iterable<?> rows) {
        final List<ITEM> items = new ArrayList<>();
        for (Object row : rows) {
            items.add(row instanceof SkuUnit2.Palette ? bindItem((SkuUnit2.Palette) row) : (ITEM) row);
        }
        setItems(items);
    }

    public boolean isDefaultItem(ITEM item) {
        // Checks identity, so only this exact instance counts as default, not an equal palette.
        return defaultItem == item;
    }

    public boolean isDefaultPosition(int position) {
        // Bounds checks make -1 and out-of-range positions count as non-default instead of
        // throwing.
        return position != -1 && position < getItemCount() && isDefaultItem(getItem(position));
    }

    /** The position of the default item; -1 when the list holds none. */
    public int getDefaultPosition() {
        for (int pos = 0; pos < getItemCount(); pos++) {
            if (isDefaultPosition(pos)) {
                return pos;
            }
        }
        return -1;
    }

    public boolean isSelectedNonDefault() {
        final int pos = getSelectedPosition();
        return pos != -1 && !isDefaultPosition(pos);
    }

    /**
     * Returns -1 when the list is empty or holds only default items.
     */
    public int firstNonDefaultPosition() {
        for (int pos = 0; pos < getItemCount(); pos++) {
            if (!isDefaultPosition(pos)) {
                return pos;
            }
        }
        return -1;
    }

    public boolean allDefault() {
        return firstNonDefaultPosition() < 0;
    }

    /** Selects the row of the palette guid and redraws every row's selection mark. */
    public void setActiveGuid(String guid) {
        setSelectedPosition(indexOfGuid(guid));
        notifyItemsChanged();
    }

    /** Whether the row's palette can take colours the user picks (every palette row, not the default one). */
    public boolean isEditable(int position) {
        return isValidPosition(position) && !isDefaultPosition(position);
    }

    /** Patterns are chosen only with a palette: not while the default ("none") row is selected. */
    public boolean isPatternEnabled() {
        return !isDefaultPosition(getSelectedPosition());
    }

    public List<SkuUnit2.Pattern2> getTextureList(SkuUnit2 sku) {
        final int pos = firstNonDefaultPosition();
        if (pos == -1) {
            return Collections.emptyList();
        } else {
            List<SkuUnit2.Pattern2> textures = new ArrayList<>();

            final SkuUnit2.Palette palette = getItem(pos).getPalette();
            // Exclusive SKUs limit patterns to ALL and THREE_D modes; a null mode list is passed
            // for other SKUs.
            ImmutableList<YMKPrimitiveData.TextureSupportedMode> modes = sku.isExclusive() ?
                    ImmutableList.of(YMKPrimitiveData.TextureSupportedMode.ALL, YMKPrimitiveData.TextureSupportedMode.THREE_D) :
                    null;
            List<String> mappings =
                    PanelDataSource.PatternQuery
                            .getPatternGuids(
                                    YmkDatabaseHelper.getReadableDatabase2(),
                                    palette.getGuid(),
                                    palette.getItemGuid(),
                                    null,
                                    null,
                                    modes
                            );

            if (!CollectionUtils.isEmpty(mappings)) {
                for (String mapping : mappings) {
                    textures.add(new SkuUnit2.Pattern2(sku.getSkuGuid(), mapping));
                }
            }

            // Falls back to the SKU's own patterns when the query found none.
            return textures.isEmpty() ? sku.getPatterns() : textures;
        }
    }
}
