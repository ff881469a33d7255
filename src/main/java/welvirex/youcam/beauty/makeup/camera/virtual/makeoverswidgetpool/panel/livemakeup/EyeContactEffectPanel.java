/*
 * Live eye-contact panel on LiveMakeupBasePanel, supplying its adapters and layout and deciding
 * how selections become an effect. Applying takes the selected color, reusing the live Color when
 * equal, resets its intensity to the mode's default, pairs it with the selected pattern's guid and
 * the color's sample id, stores that as the live setting and sends it to the camera. Default
 * pattern and color positions are derived from the live color and pattern guid in LiveLookManager,
 * falling back to a category's default palette. Picking a pattern clears the live color, so the
 * color is then re-chosen from that category.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.text.TextUtils;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData.Color;

import java.util.Collections;
import java.util.NoSuchElementException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyecolor.EyeColorPanel;

public final class EyeContactEffectPanel extends LiveMakeupBasePanel {
    /**
     * When the panel reports ready, this sends an eye-color page-view event. getSkuPanelType
     * returns this listener.
     */
    SkuPanel.SkuPanelListener clickListener = new LiveMakeupBasePanelCallback() {
        @Override
        public void onPanelReady() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    LiveColorAdapter createAdapter() {
        return new SimpleColorAdapter(getActivity(), getBeautyMode());
    }

    @Override
    PatternAdapter createPatternAdapter() {
        return new LiveEyeContactPatternAdapter(getActivity(), getBeautyMode());
    }

    @Override
    void applyEffect() {
        // The selected position is also the index used to look up the color and its sample id.
        int colorId = adapter.getSelectedPosition();
        Color info = adapter.getColor(colorId);

        Color patternInfo = LiveLookManager.getInstance().getColor(getBeautyMode());
        // When the two are equal, the live Color object is the one whose intensity is overwritten
        // below.
        if(patternInfo != null && patternInfo.equals(info)) {
            info = patternInfo;
        }

        // When there is no color at the selected position, the effect is cleared instead.
        if (info == null) {
            clearEffect();
            return;
        }

        // The intensity is always reset to the default, replacing any earlier intensity on this
        // color.
        info.setIntensity(LiveLookManager.getDefaultIntensity(BeautyMode.EYE_CONTACT));

        int selectedIndex = patternAdapter.getSelectedPosition();
        PatternItemView.PatternItem category = patternAdapter.getPattern(selectedIndex);

        // The category's pattern guid is used. With no category, the guid is null.
        final String categoryName = category == null ? null : category.patternId;
        final String intensityPath = adapter.getSampleId(colorId);

        ApplyEffectCtrl.EffectBuilder makeUps = cameraHost.getApplyEffectCtrl()
                .newEffectBuilder().setBeautyMode(getBeautyMode())
                .setPatternGuid(categoryName)
                .setPaletteGuid(intensityPath)
                .setColors(Collections.singletonList(info))
                .setColorIndex(0);

        PanelDataCenter.setLiveSetting(getBeautyMode(), makeUps.buildSetting(0));

        final ApplyEffectCtrl.EffectTask requestItem = makeUps.build();
        // effectCallback runs on whichever thread completes the task, as CallingThread.ANY allows.
        AsyncHelper.addCallback(cameraHost.getApplyEffectCtrl().apply(requestItem), effectCallback, CallingThread.ANY);
    }

    @Override
    int getDefaultPatternIndex() {
        // For example, no live color with a color selected and no live pattern guid returns 1.
        Color patternInfo = LiveLookManager.getInstance().getColor(getBeautyMode());

        // Show the None category when no live color is set and no color is selected.
        if (patternInfo == null && adapter.getSelectedPosition() == getNonePosition()) {
            return 0;
        }

        String templateName = LiveLookManager.getInstance().getPatternGuid(getBeautyMode());
        if (templateName == null) {
            return 1;
        }

        // Null entries are skipped. If no pattern id matches, the result falls back to 1.
        for (int i = 0; i < patternAdapter.getCount(); i++) {
            if (patternAdapter.getPattern(i) != null && patternAdapter.getPattern(i).patternId.equals(templateName)) {
                return i;
            }
        }
        return 1;
    }

    @Override
    int getDefaultAdapterIndex() {
        // A result of -1 means no color is selected.
        if (isColorUnavailable()) {
            return -1;
        }

        // With no pattern selected the name is empty, which also gives -1.
        String categoryName = patternAdapter.getSelectedPosition() > -1 ? patternAdapter.getPattern(patternAdapter.getSelectedPosition()).patternId : "";
        if (TextUtils.isEmpty(categoryName)) {
            return -1;
        }

        Color patternInfo = LiveLookManager.getInstance().getColor(getBeautyMode());
        int colorId = 0;

        // With no live color, the first color of the category's default palette is used. An empty
        // palette throws IndexOutOfBoundsException, which gives -1.
        if (patternInfo == null) {
            try {
                String paletteId = PanelDataCenter.getDefaultPaletteGuid(categoryName);

                if (TextUtils.isEmpty(paletteId)) return -1;

                colorId = PanelDataCenter.getColors(PanelDataCenter.getPalette(paletteId)).get(0).getColor();
            } catch (NoSuchElementException | IndexOutOfBoundsException e) {
                Log.error("EyeContactEffectPanel", "getDefaultColorSelection no such color.");
                return -1;
            }
        } else {
            colorId = patternInfo.getColor();
        }

        // Colors are matched by RGB through isSameRgb, and the first match wins.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getColor(i) != null && EyeColorPanel.isSameRgb(adapter.getColor(i).getColor(), colorId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    void onItemSelected(final int position, final PatternItemView view) {
        patternAdapter.setSelectedPosition(position);
        if(patternAdapter.getItemViewType(position) == LiveEyeContactPatternAdapter.ViewType.NULL.ordinal()) {
            clearEffect();
        }
        // The live color is cleared before getDefaultAdapterIndex, so the color is chosen from the
        // new category's default palette.
        LiveLookManager.getInstance().setColor(BeautyMode.EYE_CONTACT, (Color) null);
        int defaultIndex = getDefaultAdapterIndex();
        adapter.setSelectedPosition(defaultIndex);
        colorListView.setItemChecked(defaultIndex, true);
        colorListView.smoothScrollToPosition(defaultIndex);

        // The runnable is posted, so it runs after the current UI work. It hides the new-item icon
        // and resets that pattern's flag.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setNewIconVisible(false);
                patternAdapter.setPatternSelected(position, false);
            }
        });
    }

    @Override
    void onTabChanged(final int position) {
        adapter.setSelectedPosition(position);
        // For example, a color tap at 2 while the pattern is at 0 or unselected makes
        // getDefaultPatternIndex use the live pattern guid, or 1 when none is stored.
        if (position > getNonePosition() && patternAdapter.getSelectedPosition() <= 0) {
            int extraCategoryIndex = getDefaultPatternIndex();
            patternAdapter.setSelectedPosition(extraCategoryIndex);
            patternListView.setItemChecked(extraCategoryIndex, true);
        }
    }

    @Override
    DataEditCenter.DataEditItem getDataItem() {
        return LiveMakeupDataProvider.getEyeContactData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return clickListener;
    }

    @Override
    void onSelected(int position) {

    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_contact;
    }

    @Override
    protected boolean isTemplateSelectable() {
        return false;
    }

    @Override
    protected int getDefaultPosition() {
        return 0;
    }

    @Override
    protected int getNonePosition() {
        // With None at -1, position 0 is a real color. getDefaultPatternIndex's None check matches
        // only when no color is selected.
        return -1;
    }
}
