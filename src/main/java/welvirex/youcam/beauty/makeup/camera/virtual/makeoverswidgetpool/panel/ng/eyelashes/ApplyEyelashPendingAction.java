/*
 * Finishes a template apply once the mascara palettes are loaded. It points the color picker at
 * the current sub type's SKU and puts the seek bar back to the session intensity when nothing
 * needed applying. It then updates the shown SKU, and when both units or neither are applied, it
 * selects the first item of the tab now shown.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyelashes;

import com.pf.ymk.model.ItemSubType;

class ApplyEyelashPendingAction implements MascaraPanel.PendingAction {
    final ApplyEyelashCallback callback;

    ApplyEyelashPendingAction(ApplyEyelashCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFinished() {
        // Any sub type other than EYELASHES, NONE included, uses the mascara unit.
        SkuPanelBase sku = callback.panel.currentSubType == ItemSubType.EYELASHES ?
                callback.panel.eyelashUnit : callback.panel.mascaraUnit;
        sku.getSkuManager().notifySelectionChanged();
        callback.panel.colorPicker.setSkuGuid(sku.getSkuManager().getSku().getGuid());

        if (!callback.refreshPreview) {
            callback.panel.resetViewer();
        }
        callback.panel.onFinishStylist();
        if (callback.panel.isBothApplied() || callback.panel.isNeitherActive()) {
            if (callback.panel.mTab.getSelectedSubType() == ItemSubType.EYELASHES) {
                final EyelashesController eyelashUnit = callback.panel.eyelashUnit;
                callback.panel.eyelashUnit.isVisible();
                eyelashUnit.selectPatternIndex(0, callback.refreshPreview, EyelashesController.NoOpCallback.NO_OP);
            } else {
                callback.panel.mascaraUnit.selectPaletteAt(0, callback.refreshPreview, null);
            }
        }
    }
}
