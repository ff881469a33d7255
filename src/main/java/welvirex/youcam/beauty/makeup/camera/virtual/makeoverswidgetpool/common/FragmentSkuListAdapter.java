/*
 * Lists patterns with a default row made once, at construction, from Pattern2.DEFAULT through the
 * subclass's createItem. The default checks compare items by identity with that instance, while
 * getDefaultPosition finds the first row of the default view type. getSkuList takes the pattern at
 * that row and queries the database for the palette guids mapped to it. It makes one palette per
 * guid for the given SKU, falling back to the SKU's own palettes when none come back.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.pf.common.utility.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;

public abstract class FragmentSkuListAdapter<ITEM extends PatternItemSource.PatternItem, VH extends PatternItemSource.PatternViewHolder>
        extends PatternItemSource<ITEM, VH>
{

    /**
     * Runs in a field initializer, so createItem can be called before the subclass's own fields
     * are set.
     */
    public final ITEM defaultItem = createItem(SkuUnit2.Pattern2.DEFAULT);

    public FragmentSkuListAdapter(Fragment fragment,
                                  RecyclerView recyclerView,
                                  List<? extends ViewTypeFactory<VH>> viewTypeFactories) {
        super(fragment, recyclerView, viewTypeFactories);
    }

    protected abstract ITEM createItem(SkuUnit2.Pattern2 pattern);

    public boolean isDefaultItem(ITEM item) {
        return defaultItem == item;
    }

    public boolean isDefaultPosition(int position) {
        // -1 and positions past the end count as not default instead of failing the lookup.
        return position != -1 && position < getItemCount() && isDefaultItem(getItem(position));
    }

    public boolean isSelectedNonDefault() {
        final int pos = getSelectedPosition();
        return pos != -1 && !isDefaultPosition(pos);
    }

    public int getDefaultPosition() {
        for (int pos = 0; pos < getItemCount(); pos++) {
            // Matches by view type rather than by identity with defaultItem.
            if (getItemViewType(pos) == getDefaultViewType()) {
                return pos;
            }
        }
        return -1;
    }

    public List<SkuUnit2.Palette> getSkuList(SkuUnit2 sku) {
        final int pos = getDefaultPosition();
        // With no default-type row it returns an empty list, without the SKU fallback.
        if (pos == -1) {
            return Collections.emptyList();
        }
        else {
            List<SkuUnit2.Palette> skuList = new ArrayList<>();
            List<String> mappings =
                    PanelDataSource.PatternQuery
                        .getPaletteGuids(
                                YmkDatabaseHelper.getReadableDatabase2(),
                                getItem(pos).getPattern().getData().getGuid(),
                                null
                        );

            if (!CollectionUtils.isEmpty(mappings)) {
                for (String mapping : mappings) {
                    skuList.add(new SkuUnit2.Palette(sku.getSkuGuid(), mapping));
                }
            }

            // Falls back to the SKU's own palettes when the query found none.
            return skuList.isEmpty() ? sku.getPalettes() : skuList;
        }
    }
}
