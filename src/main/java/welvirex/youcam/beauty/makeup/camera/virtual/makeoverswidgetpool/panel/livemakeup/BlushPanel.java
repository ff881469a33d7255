/*
 * Turns the blush panel's current color and pattern selections into a camera effect. applyEffect
 * reads the color adapter and pattern adapter inherited from the base panel and takes the
 * intensity from the live look. It records the resulting setting in the panel data center, then
 * hands an effect task to the camera host's apply controller. The SKU listener only reports a page
 * view for the blush feature when the panel is ready.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;

public final class BlushPanel extends LiveMakeupBasePanel
{
    /**
     * Returned by getSkuPanelType; the only behavior it adds is one analytics event each time
     * onPanelReady is called.
     */
    SkuPanel.SkuPanelListener skuPanelListener = new LiveMakeupBasePanelCallback() {
        @Override
        public void onPanelReady() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.BLUSH;
    }

    @Override
    void applyEffect()
    {
        int index = adapter.getSelectedPosition();
        YMKPrimitiveData.Color color = adapter.getColor(index);

        final YMKPrimitiveData.Color currentColor = LiveLookManager.getInstance().getColor(getBeautyMode());

        // Reuse the live look's color object when it matches the selected one.
        if (currentColor != null && currentColor.equals(color))
        {
            color = currentColor;
        }

        // No selected color means nothing can be applied, so the effect is cleared.
        if (color == null)
        {
            clearEffect();
            return;
        }

        final int patternIndex = patternAdapter.getSelectedPosition();
        final PatternItemView.PatternItem patternItem = patternAdapter.getPattern(patternIndex);


        // Intensity comes from the live look rather than the adapter. It is written onto the
        // chosen color object, which after the reuse step may be the live look's own instance.
        color.setIntensity(LiveLookManager.getInstance().getIntensity(BeautyMode.BLUSH));

        // A missing pattern selection is allowed and becomes a null pattern GUID; the layer is the
        // sample id of the same color position read above.
        final ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode())
                .setPatternGuid(patternItem != null ? patternItem.patternId : null)
                .setLayer(adapter.getSampleId(index))
                .setColors(Collections.singletonList(color));

        // The setting is stored from the builder before the task is built, so the saved live
        // setting and the applied effect come from the same values.
        PanelDataCenter.setLiveSetting(getBeautyMode(), builder.buildSetting(0));

        final ApplyEffectCtrl.EffectTask command = builder.build();

        // Applying runs asynchronously, and effectCallback may be invoked on any thread, so it
        // must not assume the UI thread.
        AsyncHelper.addCallback(
                cameraHost.getApplyEffectCtrl().apply(command),
                effectCallback,
                CallingThread.ANY);
    }

	@Override
	void onSelected(int currentIndex)
	{
	}

	@Override
	int getLayoutId()
	{
		return R.layout.panel_camera_livemakeup_blush;
	}

	@Override
    DataEditCenter.DataEditItem getDataItem()
    {
        return LiveMakeupDataProvider.getBlushData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuPanelListener;
    }

}
