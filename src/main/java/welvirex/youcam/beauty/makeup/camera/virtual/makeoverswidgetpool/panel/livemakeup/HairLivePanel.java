/*
 * Drives the live-camera hair dye panel. Two category tabs load single-color or two-color samples,
 * rebuild the color list adapter once thumbnails are prepared, and restore the saved selection.
 * Selecting a color, dragging the color or shine seek bar, or toggling the direction switch all
 * end in applyEffect. applyEffect builds multi-color parameters from the selected sample, stores
 * them as the live setting and hands the task to the camera's effect controller. The seek bars
 * show only for a positive tab index with a single-color adapter, and the switch only for a
 * positive index with a two-color adapter. When the feature gate is off, hair dye is enabled in
 * the live settings in onActivityCreated and disabled again in onDestroy.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MultiColorParams;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKHairCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKTryoutEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource.PanelDataState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.FeatureTabUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.FeatureGate;

public final class HairLivePanel extends LiveMakeupBasePanel {

    private FeatureTabUnit.Tab singleColorTab;
    private FeatureTabUnit.Tab twoColorsTab;
    private View categoryTab;

    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shineSeekBar;

    private View switchColorButton;

    /**
     * Returned by getSkuPanelType; its onPanelReady hook does nothing for this panel.
     */
    SkuPanel.SkuPanelListener skuListener = new LiveMakeupBasePanelCallback() {
        @Override
        public void onPanelReady() {

        }
    };

    @Override
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    LiveMakeupAdapter createAdapter() {
        // Mode 1 is the same value the single-color tab passes to loadColors, so the first adapter
        // holds single-color samples until a tab rebuilds it.
        return new HairDyeAdapter(getActivity(), getBeautyMode(), 1);
    }

    @Override
    DataEditCenter.DataEditItem getDataItem() {
        return LiveMakeupDataProvider.getHairDyeData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuListener;
    }

    @Override
    void applyEffect() {
        // The selected sample's guid is used as the palette guid for both the two-color and
        // single-color branches.
        final YMKPrimitiveData.ColorSample sample = ((HairDyeAdapter) adapter).getSelectedSample();
        String colorId = sample.getGuid();
        String rgbString = "";
        final MultiColorParams.Builder effectBuilder = new MultiColorParams.Builder();

        final List<YMKPrimitiveData.Color> itemDataArr = new ArrayList<>();

        if (sample.getColorCount() == 2) {//两色
            itemDataArr.addAll(((HairDyeAdapter) adapter).getSampleColors(sample));

            // Each getOrThrow blocks until the panel data future completes, so this branch does
            // its data lookups synchronously on the calling thread.
            final YMKPrimitiveData.ColorGroup groupInfo = AsyncHelper.getOrThrow(PanelDataCenter.getColorGroup(colorId));
            final List rgbList = AsyncHelper.getOrThrow(PanelDataCenter.getGroupColorIds(colorId));
            // Palette colors are read for the first of the group's color ids, so the group must
            // have at least one id or get(0) throws.
            final List colors = AsyncHelper.getOrThrow(PanelDataCenter.getPaletteColors(groupInfo.getGuid(), colorId, (String) rgbList.get(0)));
            final PanelDataState.PaletteInfo info = PanelDataCenter.getPaletteInfo(groupInfo.getGuid(), colorId);
            final List<Integer> indexArr = new ArrayList<>();
            // The index list is a comma-separated string and each part is trimmed before parsing,
            // so "0, 1" yields [0, 1]; a non-numeric part throws NumberFormatException.
            for (String i : info.getIndexList().split(",")) {
                indexArr.add(Integer.parseInt(i.trim()));
            }
            float colorIntensity = groupInfo.getColorIntensity();
            float shineIntensity = groupInfo.getShineIntensity();
            // A value of -1 marks an intensity the group does not set; in that case the builder
            // keeps its own value.
            if (-1 != colorIntensity) {
                effectBuilder.setColorIntensity(colorIntensity);
            }
            if (-1 != shineIntensity) {
                effectBuilder.setShineIntensity(shineIntensity);
            }

            effectBuilder.setColorEntries(MultiColorParams.toColorEntriesWithIntensities(Collections.singletonList(colorId), colors, indexArr));
            // The direction is stored per color id in LiveLookManager, and onSwitchClicked flips
            // it before calling this method again.
            effectBuilder.setClockwise(LiveLookManager.getInstance().isClockwise(colorId));
            // Only two-color samples send the group guid as the pattern guid; single-color samples
            // leave it as the empty string.
            rgbString = groupInfo.getGuid();

        } else {
            // If the adapter's color equals the one LiveLookManager already holds, the stored
            // instance is reused, so the seek bar intensities below are written onto that object.
            // A null color means nothing is selected, and the effect is cleared instead of
            // applied.
            final int pos = adapter.getSelectedPosition();
            YMKPrimitiveData.Color itemData = adapter.getColor(pos);
            YMKPrimitiveData.Color old = LiveLookManager.getInstance().getColor(getBeautyMode());
            if (old != null && old.equals(itemData)) {
                itemData = old;
            }
            if (itemData == null) {
                clearEffect();
                return;
            }
            itemData.setIntensity(colorSeekBar.getProgress());
            itemData.setShineIntensity(shineSeekBar.getProgress());
            itemDataArr.add(itemData);
            effectBuilder.setColorEntries(MultiColorParams.toColorEntries(Collections.singletonList(colorId), itemDataArr));
        }

        ApplyEffectCtrl.EffectBuilder effectCtrl =
                new ApplyEffectCtrl.EffectBuilder().setBeautyMode(getBeautyMode())
                        .setPaletteGuid(colorId)
                        .setPatternGuid(rgbString)
                        .setColors(itemDataArr)
                        .setMultiColorParams(effectBuilder.build());

        // The setting is stored before the asynchronous apply starts, so the panel data center
        // already has it while the camera is still rendering.
        PanelDataCenter.setLiveSetting(getBeautyMode(), effectCtrl.buildSetting(0));

        ApplyEffectCtrl.EffectTask beautyCtrl = effectCtrl.build();

        // The apply result goes to effectCallback on whichever thread completes the future.
        AsyncHelper.addCallback(cameraHost.getApplyEffectCtrl().apply(beautyCtrl), effectCallback, CallingThread.ANY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // initTabs builds its FeatureTabUnit on this view, so it must be looked up here.
        categoryTab = rootView.findViewById(R.id.categoryTab);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!FeatureGate.isEnabled()) {
            cameraHost.getApplyEffectCtrl().getLiveSettings().setHairDyeEnabled(true);
        }

        // The seek bars are dereferenced by refreshSeekBars, setSeekBarsVisibility and the
        // single-color branch of applyEffect, so they have to exist before those run.
        initSeekBars();
        bindSwitchButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!FeatureGate.isEnabled()) {
            cameraHost.getApplyEffectCtrl().getLiveSettings().setHairDyeEnabled(false);
        }

        ((HairDyeAdapter)adapter).release();
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_hair_dye;
    }

    @Override
    void onTabChanged(int index) {
        super.onTabChanged(index);
        // Example: index 0 hides both the seek bars and the switch; index 3 with a two-color
        // adapter shows the switch and hides the seek bars.
        refreshSeekBars();
        setSeekBarsVisibility(index > 0 && !hasTwoColors() ? View.VISIBLE : View.INVISIBLE);
        setSwitchVisibility(index > 0 && hasTwoColors() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    void setupTabs() {
        initTabs();
    }

    @Override
    void onSelected(int index) {
    }

    private boolean hasTwoColors() {
        // True when the current adapter reports two colors per sample; this value picks between
        // showing the seek bars and showing the switch.
        return ((HairDyeAdapter)adapter).getColorCount() == 2;
    }

    private void initSeekBars() {
        // Only user-driven changes reapply the effect. The intensity event is sent while dragging,
        // when stopTouch is false, and not on release. Both bars start at 50.
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean stopTouch) {
                if (fromUser) {
                    applyEffect();
                    if (!stopTouch) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        colorSeekBar.setProgressValue(50);
        colorSeekBar.setTitleText(R.string.beautifier_color);

        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean stopTouch) {
                if (fromUser) {
                    applyEffect();
                    if (!stopTouch) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };
        shineSeekBar.setProgressValue(50);
        shineSeekBar.setTitleText(R.string.beautifier_hair_dye_shine);
    }

    private void bindSwitchButton() {
        switchColorButton = rootView.findViewById(R.id.switchColorButton);
        // Clicks go through PermissionChecker.guard, which checks both the activity and this
        // fragment before onSwitchClicked can run.
        switchColorButton.setOnClickListener(PermissionChecker.guard(
                PermissionChecker.allOf(
                        PermissionChecker.forActivity(getActivity()),
                        PermissionChecker.forFragment(this)),
                this::onSwitchClicked)
        );
    }

    private void onSwitchClicked(View v) {
        final int pos = adapter.getSelectedPosition();
        final String colorId = adapter.getSampleId(pos);
        // A position with no sample id, null or empty, ignores the click.
        if (TextUtils.isEmpty(colorId)) {
            return;
        }
        // The direction is flipped before applyEffect runs, so the two-color branch reads the new
        // value.
        boolean isClockwise = !LiveLookManager.getInstance().isClockwise(colorId);
        LiveLookManager.getInstance().setClockwise(colorId, isClockwise);

        applyEffect();
    }

    private void setSwitchVisibility(final int visibility) {
        // switchColorButton is assigned only in bindSwitchButton, so calls made before that are
        // skipped.
        if (switchColorButton != null) {
            switchColorButton.setVisibility(visibility);
        }
    }

    private void initTabs() {
        // The single-color tab loads mode 1 and the two-color tab loads mode 2. Neither tab
        // supplies a feature name.
        singleColorTab = new FeatureTabUnit.Tab(R.id.room_tab_single_color) {
            @Override
            public void onTabSelected(View v, int index, boolean trigByUser) {
                loadColors(1);
            }

            @Override
            protected String getFeatureTabName() {
                return null;
            }
        };

        twoColorsTab = new FeatureTabUnit.Tab(R.id.room_tab_two_colors) {
            @Override
            public void onTabSelected(View v, int index, boolean trigByUser) {
                loadColors(2);
            }

            @Override
            protected String getFeatureTabName() {
                return null;
            }
        };

        FeatureTabUnit tab = new FeatureTabUnit(categoryTab) {
            @Override
            protected List<Tab> getTabs() {
                return Arrays.asList(singleColorTab, twoColorsTab);
            }
        };
        tab.bindTabClicks();
        // The two-color tab is the one selected when the tabs are built.
        tab.selectTab(twoColorsTab);
    }

    private void loadColors(final int mode) {
        // Lists.transform gives a lazy view of sample guids for the mode. doFinally rebuilds the
        // adapter after thumbnail preparation on success or error, so the list refreshes even if
        // preparation fails. The subscription is registered through addDisposable.
        final List<String> ids = Lists.transform(PanelDataCenter.getColorSamples(getBeautyMode(), mode), YMKPrimitiveData.ColorSample::getGuid);
        addDisposable(VenusHelper.getInstance()
               .initHairDyeColorThumbnails(ids)
               .observeOn(AndroidSchedulers.mainThread())
               .doFinally(() -> this.updateColorAdapter(mode))
               .subscribe(HairLivePanel::onColorsLoaded, MainScheduler.ERROR_CONSUMER));
    }

    private void updateColorAdapter(int mode) throws Exception {
        Log.debug("HairDyeEffectPanel", "updateColorAdapter initHairDyeColorThumbnails doFinally.");
        // A new adapter is built per tab change; the one it replaces is released first.
        if (adapter instanceof HairDyeAdapter) {
            ((HairDyeAdapter) adapter).release();
        }
        // The adapter is created with the tab's mode, then attached to the list. refreshSelection
        // then picks the position on that new adapter.
        adapter = new HairDyeAdapter(getActivity(), getBeautyMode(), mode);
        adapter.notifyDataSetChanged();
        colorListView.setAdapter(adapter);
        refreshSelection();
    }

    /**
     * Success only logs; the adapter swap happens in doFinally in loadColors.
     */
    private static void onColorsLoaded(Boolean aBoolean) throws Exception {
        Log.debug("HairDyeEffectPanel", "updateColorAdapter initHairDyeColorThumbnails succeed.");
    }

    private void refreshSeekBars() {
        final int pos = adapter.getSelectedPosition();
        final YMKPrimitiveData.Color itemData = adapter.getColor(pos);
        if (itemData == null) {
            return;
        }
        // An intensity of 0 or less falls back to 50. For example, 0 shows 50 and 30 shows 30;
        // shine follows the same rule.
        colorSeekBar.setProgressValue(itemData.getIntensity() > 0 ? itemData.getIntensity() : 50);
        shineSeekBar.setProgressValue(itemData.getShineIntensity() > 0 ? itemData.getShineIntensity() : 50);
    }

    private void setSeekBarsVisibility(final int visibility) {
        colorSeekBar.setVisibility(visibility);
        shineSeekBar.setVisibility(visibility);
    }

    private void refreshSelection() {
        int pos;
        // A saved selection is located by the palette guid last applied for hair dye; otherwise
        // the base default index is used. Secondary mode overrides both with the saved secondary
        // index.
        if (hasSavedSelection()) {
            final String colorId = LiveLookManager.getInstance().getPaletteGuid(getBeautyMode());
            pos = ((HairDyeAdapter)adapter).indexOfSample(colorId);

        } else {
            pos = getDefaultAdapterIndex();
        }
        if (isSecondaryMode()) {
            pos = getSavedSecondaryIndex();
        }


        // pos is passed to onTabChanged, which refreshes the seek bars and visibility, and is then
        // selected and scrolled to in the list.
        onTabChanged(pos);
        adapter.setSelectedPosition(pos);
        colorListView.setSelection(pos);
        colorListView.smoothScrollToPosition(pos);
    }
}
