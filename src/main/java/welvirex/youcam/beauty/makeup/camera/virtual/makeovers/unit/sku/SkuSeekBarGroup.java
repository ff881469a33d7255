/*
 * Shows or hides up to two seek bars, one for contour and one for highlight, based on the SKU
 * items currently selected. The constructor adds one binding for each seek bar that is not null,
 * and each binding has its own matching rules. apply passes the subtype and items to every
 * binding, and each binding hides its bar when its rules match. setVisible forces every bound bar
 * on or off without looking at any items. Matching asks BeautifierHolder.skuManager, passing each
 * item's SKU and item GUIDs plus the SKU's whitelist flag.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

import android.view.View;

import com.pf.ymk.model.ItemSubType;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Palette;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.SkuItem;

// OUT sku 表示出來的 seek bar 可能同時會有兩個，當出現一個綁一個表示出現兩個都綁
class SkuSeekBarGroup {

    private abstract static class SeekBarBinding {

        private final SeekBarUnit seekBarUnit;

        SeekBarBinding(SeekBarUnit seekBarUnit) {
            this.seekBarUnit = seekBarUnit;
        }

        /**
         * A hidden bar is set to View.GONE, so it takes no layout space, rather than just becoming
         * invisible.
         */
        void update(ItemSubType type, SkuItem<?>... items) {
            setVisible(!isHidden(type, items));
        }

        void setVisible(boolean visible) {
            seekBarUnit.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * For contour and highlight subtypes the result comes from matchesType alone. For any
         * other subtype the bar is hidden as soon as one item with non-null data matches, and it
         * stays visible when items is empty or nothing matches.
         */
        private boolean isHidden(ItemSubType type, SkuItem<?>... items) {

            // current all skuUnits with customized contour/highlight are using palettes
            if (type == ItemSubType.CONTOUR || type == ItemSubType.HIGHLIGHT)
                return matchesType(type, items);

            for (SkuItem<?> item : items) {
                if (item.getData() != null && matchesItem(item))
                    return true;
            }

            return false;

        }

        /**
         * @return {@code true} if the seek bar should be hidden for the given contour or highlight items
         */
        abstract boolean matchesType(ItemSubType type, SkuItem<?>... items);

        abstract boolean matchesItem(SkuItem<?> item);
    }

    /**
     * Bindings are added contour first and then highlight, so apply and setVisible update them in
     * that order.
     */
    private final List<SeekBarBinding> bindings = new ArrayList<>(2);

    SkuSeekBarGroup(SeekBarUnit contourSeekBar, SeekBarUnit highlightSeekBar) {

        if (contourSeekBar != null) this.bindings.add(
                new SeekBarBinding(contourSeekBar) {
                    @Override
                    boolean matchesItem(SkuItem<?> item) {
                        return BeautifierHolder.skuManager.matchesContour(item.getSkuGuid(), item.getItemGuid(),
                                SkuUnit2.isWhiteListed(item.getSkuGuid()));
                    }

                    @Override
                    boolean matchesType(ItemSubType type, SkuItem<?>... items) {
                        // Only the first Palette in items is checked, because the method returns
                        // inside the loop. Since && binds tighter than ||, the test reads (single
                        // colour && type == CONTOUR) || matchesItem. For example, a one-colour
                        // palette under HIGHLIGHT hides the contour bar only if skuManager matches
                        // it as contour.
                        for (SkuItem<?> item : items) {
                            if (item instanceof Palette) {
                                Palette palette = (Palette) item;
                                return (palette.getData().getColorCount()
                                        == 1 || palette.getColors().size() == 1)
                                        && type == ItemSubType.CONTOUR || this.matchesItem(palette);
                            }
                        }
                        // With no palette among the items, the contour bar stays visible.
                        return false;
                    }
                }
        );

        if (highlightSeekBar != null) this.bindings.add(
                new SeekBarBinding(highlightSeekBar) {
                    @Override
                    boolean matchesItem(SkuItem<?> item) {
                        return BeautifierHolder.skuManager.matchesHighlight(item.getSkuGuid(), item.getItemGuid(),
                                SkuUnit2.isWhiteListed(item.getSkuGuid()));
                    }

                    @Override
                    boolean matchesType(ItemSubType type, SkuItem<?>... items) {
                        // Has the same shape as the contour rule, with HIGHLIGHT in the subtype
                        // test. The fallback goes through matchesPalette below instead of
                        // matchesItem.
                        for (SkuItem<?> item : items) {
                            if (item instanceof Palette) {
                                Palette palette = (Palette) item;
                                return (palette.getData().getColorCount()
                                        == 1 || palette.getColors().size() == 1)
                                        && type == ItemSubType.HIGHLIGHT || this
                                        .matchesPalette(palette);
                            }
                        }
                        return false;
                    }

                    // Asks skuManager.matchesContour, not matchesHighlight, using the palette's
                    // GUIDs and whitelist flag.
                    boolean matchesPalette(SkuItem<?> item) {
                        return BeautifierHolder.skuManager.matchesContour(item.getSkuGuid(), item.getItemGuid(),
                                SkuUnit2.isWhiteListed(item.getSkuGuid())
                        );
                    }
                }
        );
    }

    /**
     * Each binding decides on its own, so the two bars can end up in different states after one
     * call.
     */
    void apply(ItemSubType type, SkuItem<?>... items) {
        for (SeekBarBinding binding : this.bindings) {
            binding.update(type, items);
        }
    }

    void setVisible(boolean visible) {
        for (SeekBarBinding binding : this.bindings) {
            binding.setVisible(visible);
        }
    }

}
