/*
 * Drives a TextLoopView tab strip of category labels inside an editing screen. The constructor
 * makes the bar visible and asks the subclass for its items. bind then fills the loop view with
 * upper-cased labels, sets display count, starting index and colours, and routes index changes
 * back to onCategorySelected. Changes made by the user also send a CHANGE_TAB event whose tab
 * value is derived from the item's label resource. Until bind is called, the loop view has no
 * labels and no listener.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import com.pf.common.utility.DateUtils2;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureRoomOperationEvent;

import widget.TextLoopView;

public abstract class CategoryTabBar {

    /**
     * Called from the base constructor, before any subclass field initialisers run, so it must not
     * rely on subclass fields.
     */
    protected abstract List<CategoryItem> createItems();

    /**
     * Does nothing by default; runs on every index change the loop view reports, whether or not
     * the user made it.
     */
    protected void onCategorySelected(CategoryItem item, boolean fromUser) {
    }

    protected abstract int initialIndex();

    protected abstract float displayCount();

    private final View barView;
    private final TextLoopView loopView;
    private final List<CategoryItem> items;

    public CategoryTabBar(View root) {
        this.barView = root.findViewById(R.id.editingCategoryBar);
        this.barView.setVisibility(View.VISIBLE);
        this.loopView = (TextLoopView) root.findViewById(R.id.categoryLoopView);
        this.items = this.createItems();
    }

    public CategoryTabBar bind() {
        List<String> labels = new ArrayList<>();
        Resources resources = Globals.getInstance().getResources();

        for (CategoryItem item : this.items) {
            // Labels are added in item order, so a loop view index maps straight back to the same
            // position in items.
            labels.add(resources.getString(item.labelRes).toUpperCase(DateUtils2.getLocale()));
        }

        this.loopView.setCategoryList(labels);
        this.loopView.setDisplayCount(this.displayCount());
        this.loopView.setSelectedIndex(this.initialIndex());
        this.loopView.setNormalColor(Color.BLACK);
        this.loopView.setHighlightColor(Color.parseColor("#F23B77"));
        this.loopView.setTypeface(Typeface.SANS_SERIF);
        // The listener is attached after setSelectedIndex, so the initial selection is not
        // delivered through this callback.
        this.loopView.setOnIndexChangeListener(new TextLoopView.OnIndexChangeListener() {
            @Override
            public void onIndexChanged(int index, boolean changed, boolean fromUser) {
                // The index is used directly on items, which holds only if the loop view reports
                // indexes within the label list built above.
                CategoryItem item = CategoryTabBar.this.items.get(index);
                CategoryTabBar.this.onCategorySelected(item, fromUser);
                // Only user-made changes are reported as tab changes; programmatic selections
                // still reach onCategorySelected.
                if (fromUser) {
                    (new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.CHANGE_TAB))
                            .setFeatureTab(tabValueFor(item.labelRes))
                            .send();
                }

            }
        });
        this.loopView.invalidate();
        return this;
    }

    /**
     * Maps a label resource to a feature-tab value, starting from PATTERN as the fallback; for
     * example general_category_palette gives PALETTE, while any resource not listed in the switch
     * keeps PATTERN.
     */
    private final String tabValueFor(int categoryRes) {
        String value = FeatureTabUnit.FeatureTab.PATTERN.getValue();
        switch (categoryRes) {
            case R.string.blush_category_color:
            case R.string.eye_color_category_color:
            case R.string.eyeliner_category_color:
            case R.string.general_category_color:
            case R.string.lipstick_category_color:
                value = FeatureTabUnit.FeatureTab.COLOR.getValue();
                break;
            case R.string.eye_shadow_category_palette:
            case R.string.general_category_palette:
                value = FeatureTabUnit.FeatureTab.PALETTE.getValue();
                break;
            case R.string.eyelashes_category_eyelashes:
                value = FeatureTabUnit.FeatureTab.EYELASHES.getValue();
                break;
            case R.string.eyelashes_category_mascara:
                value = FeatureTabUnit.FeatureTab.MASCARA.getValue();
                break;
            case R.string.lipstick_category_texture:
                value = FeatureTabUnit.FeatureTab.TEXTURE.getValue();
                break;
            default:
                break;
        }

        return value;
    }

    public static class CategoryItem {
        public final int labelRes;

        public CategoryItem(int labelRes) {
            this.labelRes = labelRes;
        }
    }
}
