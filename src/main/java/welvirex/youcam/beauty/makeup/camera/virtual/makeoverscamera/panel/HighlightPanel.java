/*
 * Configures the live-camera highlight panel on top of the face-contour panel. Its SKU builder
 * uses the default supported mode and accepts both highlight and highlight-contour items, while
 * the panel itself reports only the plain highlight subtype to callers.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.pf.ymk.model.ItemSubType;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SupportedMode;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.SkuUnitBuilder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel.SkuPanelListener;

public class HighlightPanel extends FaceContourCameraPanel {

    @Override
    SkuUnitBuilder createSkuUnitBuilder(TemplateItem item) {
        // Starts from the face-contour builder, so only the supported mode and subtypes differ
        // from the base configuration.
        return super.createSkuUnitBuilder(item)
                .setSupportedMode(SupportedMode.DEFAULT)
                .setSubTypes(ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public ItemSubType getSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanelListener getSkuPanelType() {
        return listener;
    }

    /**
     * Built during field initialization with this panel as the listener's enclosing instance.
     */
    SkuPanelListener listener = new HighlightTryoutListener(this);
}
