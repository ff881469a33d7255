/*
 * Reuses the contour panel's behavior for the highlight subtype, reporting ItemSubType.HIGHLIGHT
 * and handing out a listener that sends a face highlight event once the panel is ready.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import com.pf.ymk.model.ItemSubType;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;

public class HighlightPanel extends ContourPanel{

    @Override
    public ItemSubType getSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuPanelListener;
    }

    SkuPanel.SkuPanelListener skuPanelListener = new HighlightPanelSkuListener(this);
}
