/*
 * Chains the second half of applying a template: once the eyelash unit finishes, it loads the
 * mascara palettes and then runs ApplyEyelashPendingAction, which reads the panel and the two
 * flags kept here.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyelashes;

import com.pf.ymk.model.ItemSubType;

class ApplyEyelashCallback implements EyelashesController.NoOpCallback {

    final EyelashesPanel panel;
    final boolean applyMascara;
    final boolean refreshPreview;

    ApplyEyelashCallback(EyelashesPanel panel, boolean applyMascara, boolean refreshPreview) {
        this.panel = panel;
        this.applyMascara = applyMascara;
        this.refreshPreview = refreshPreview;
    }

    @Override
    public void onFinished() {
        // Mascara shows its palettes when it is the current sub type or its list is already
        // visible.
        panel.mascaraUnit.loadPalettes(applyMascara,
                panel.currentSubType == ItemSubType.MASCARA || panel.isMascaraVisible(), false,
                new ApplyEyelashPendingAction(this));
    }
}
