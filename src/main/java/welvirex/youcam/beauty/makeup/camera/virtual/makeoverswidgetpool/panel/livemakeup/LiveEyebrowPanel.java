/*
 * Runs the eyebrow panel of the live makeup camera: it takes a color from the palette adapter and
 * a pattern from the pattern adapter, adds the color and shape values from two seek bars and the
 * eyebrow geometry held in eyebrowParams, and sends one effect task to the camera host's apply
 * controller. The shared state is patternMap, which keeps the last color and shape values under
 * the THREE_D pattern mode, and eyebrowParams, which keeps position, size, thickness and
 * intensity. onActivityCreated must build the seek bars before any later call, because
 * refreshValues, applyEffect and the visibility toggles all read them. Moving a seek bar stores
 * both values and applies the effect again. Picking a pattern resets the values to the original
 * defaults and loads geometry from that pattern's first mask, and hiding the panel puts the stored
 * values back into the bars.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.view.View;

import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.LiveEyebrowPanel.EyebrowParams;
import static welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.LiveEyebrowPanel.getPatternParams;
import static welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.LiveEyebrowPanel.putPatternParams;
import static welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.LiveEyebrowPanel.restoreParams;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyebrows.EyebrowsPanel;

public final class LiveEyebrowPanel extends LiveMakeupBasePanel {
    /**
     * Both are null until initSeekBars runs from onActivityCreated.
     */
    private SeekBarUnit colorSeekBar, shapeSeekBar;
    /**
     * Keyed by pattern mode, but this panel only reads and writes the THREE_D entry, which holds a
     * pair of color intensity and shape value.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternMap = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Starts from the ORIGINAL eyebrow mode values; restoreParams and applyEyebrowParams later
     * overwrite the fields in place, so the same instance is reused for the panel's whole life.
     */
    private final EyebrowParams eyebrowParams =
            new EyebrowParams(
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeight(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity());

    /**
     * Once the SKU panel reports ready, a page-view event for the Eyebrows feature is sent;
     * getSkuPanelType hands this listener out.
     */
    SkuPanel.SkuPanelListener skuListener =
            new LiveMakeupBasePanelCallback() {
                @Override
                public void onPanelReady() {
                    new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
                }
            };

    @Override
    PatternAdapter createPatternAdapter() {
        return new LiveEyebrowPatternAdapter(getActivity());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    void applyEffect() {
        final int selectedPosition = adapter.getSelectedPosition();
        // The palette color can be null, for example when no color is picked; that case clears the
        // effect below.
        YMKPrimitiveData.Color newOrigin = adapter.getColor(selectedPosition);
        YMKPrimitiveData.Color look = LiveLookManager.getInstance().getColor(getBeautyMode());
        // If the look manager already holds an equal color, its own instance is used, so the
        // intensity set below lands on the object the look manager keeps.
        if (look != null && look.equals(newOrigin)) {
            newOrigin = look;
        }
        if (newOrigin == null) {
            clearEffect();
            return;
        }
        // The color intensity comes from the color seek bar, not from a stored default as in the
        // other live panels.
        newOrigin.setIntensity(colorSeekBar.getProgress());
        final int patternSelection = patternAdapter.getSelectedPosition();
        final PatternItemView.PatternItem selectedItem = patternAdapter.getPattern(patternSelection);
        final String editStyle = adapter.getSampleId(selectedPosition);
        // Only the shape comes from the shape seek bar; position, size, thickness and intensity
        // come from eyebrowParams, as last set by restoreParams or applyEyebrowParams.
        final EyebrowSetting param = new EyebrowSetting.Builder().setPositionX(eyebrowParams.positionX).setPositionY(eyebrowParams.positionY).setWidth(eyebrowParams.width).setHeight(eyebrowParams.height).setShape(shapeSeekBar.getProgress()).setThickness(eyebrowParams.thickness).setIntensity(eyebrowParams.intensity).build();
        final YMKPrimitiveData.Color origin = newOrigin;
        final ApplyEffectCtrl.EffectBuilder builder = new ApplyEffectCtrl.EffectBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(selectedItem != null ? selectedItem.patternId : null).setPaletteGuid(editStyle).setColors(Collections.singletonList(origin)).setEyebrowSetting(param);
        // The setting is stored in PanelDataCenter before the task is built, so the saved live
        // state matches what is about to be sent.
        PanelDataCenter.setLiveSetting(getBeautyMode(), builder.buildSetting(0));
        final ApplyEffectCtrl.EffectTask applyTask = builder.build();
        // The apply runs asynchronously, and effectCallback may be called on any thread.
        AsyncHelper.addCallback(cameraHost.getApplyEffectCtrl().apply(applyTask), this.effectCallback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditItem getDataItem() {
        return LiveMakeupDataProvider.getEyeBrowData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return this.skuListener;
    }

    @Override
    void onSelected(int position) {
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // The seek bars must exist before restoreParams and any later refreshValues call, since
        // those read and write their progress.
        initSeekBars();
        restoreParams(patternMap, eyebrowParams);
    }

    @Override
    void onItemSelected(int position, PatternItemView patternItemView) {
        super.onItemSelected(position, patternItemView);
        // Passing true resets both bars to the original defaults and loads geometry from the new
        // pattern's first mask.
        refreshValues(true);
        setSeekBarsVisibility(View.VISIBLE);
    }

    @Override
    void onTabChanged(final int tabIndex) {
        super.onTabChanged(tabIndex);
        // Tab 0 hides the bars with INVISIBLE, so they keep their layout space; any higher tab
        // index shows them.
        setSeekBarsVisibility(tabIndex > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_brow;
    }

    private void initSeekBars() {
        colorSeekBar =
                new SeekBarUnit.FirstSeekBarUnit(getView()) {
                    @Override
                    protected void onProgressChanged(int progress, boolean fromUser, boolean fromTouch) {
                        // Only user-driven changes are stored and applied; programmatic calls to
                        // setProgressValue from refreshValues do not feed back here.
                        if (fromUser) {
                            // Both values are stored together, with the other bar's current
                            // progress, so the THREE_D entry always holds a matched pair.
                            putPatternParams(
                                    patternMap, EyebrowsPanel.PatternMode.THREE_D, progress, shapeSeekBar.getProgress());
                            LiveEyebrowPanel.this.applyEffect();
                        }
                    }
                };
        colorSeekBar.setTitleText(R.string.beautifier_color);
        shapeSeekBar =
                new SeekBarUnit.SecondSeekBarUnit(getView()) {
                    @Override
                    protected void onProgressChanged(int progress, boolean fromUser, boolean fromTouch) {
                        if (fromUser) {
                            putPatternParams(
                                    patternMap, EyebrowsPanel.PatternMode.THREE_D, colorSeekBar.getProgress(), progress);
                            LiveEyebrowPanel.this.applyEffect();
                        }
                    }
                };
        shapeSeekBar.setTitleText(R.string.beautifier_shape);
    }

    @Override
    public void onPanelHidden() {
        // With false, the bars take the stored THREE_D values if there are any, and nothing is
        // applied.
        refreshValues(false);
    }

    private void refreshValues(boolean apply) {
        // Can be null when nothing was stored yet for THREE_D; then the original defaults are used
        // below.
        final EyebrowsPanel.PatternValues defaultVals = getPatternParams(patternMap, EyebrowsPanel.PatternMode.THREE_D);
        // When apply is true, the stored values are ignored and the color falls back to ORIGINAL's
        // color intensity and the shape to ORIGINAL's mode value; when false, stored values win if
        // present.
        final SkuUnit2.PatternIndices indices =
                new SkuUnit2.PatternIndices.Builder()
                        .setColorIntensity(
                                !apply && defaultVals != null ? defaultVals.first : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity())
                        .setShapeIntensity(
                                !apply && defaultVals != null ? defaultVals.second : YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode())
                        .build();
        // The chosen pair is written back first, so patternMap and the two bars show the same
        // numbers afterwards.
        putPatternParams(patternMap, EyebrowsPanel.PatternMode.THREE_D, indices.getColorIntensity(), indices.getShapeIntensity());
        colorSeekBar.setProgressValue(indices.getColorIntensity());
        shapeSeekBar.setProgressValue(indices.getShapeIntensity());
        if (apply) {
            final int selection = patternAdapter.getSelectedPosition();
            final PatternItemView.PatternItem current = patternAdapter.getPattern(selection);
            // With no selected pattern, the lookup gets a null id.
            final List<YMKPrimitiveData.Mask> masksInCategory =
                    PanelDataCenter.getMasks(current != null ? current.patternId : null);
            // Only the first mask of the pattern is used; an empty or null list leaves
            // eyebrowParams unchanged.
            final YMKPrimitiveData.Mask target =
                    CollectionUtils.isEmpty(masksInCategory) ? null : masksInCategory.get(0);
            if (target != null) {
                applyEyebrowParams(
                        target.getEyebrowMode(),
                        target.getPositionX(),
                        target.getPositionY(),
                        target.getWidth(),
                        target.getHeight(),
                        target.getThickness(),
                        target.getIntensity());
            }
        }
    }

    private void setSeekBarsVisibility(final int visibility) {
        // Both bars always share one visibility.
        colorSeekBar.setVisibility(visibility);
        shapeSeekBar.setVisibility(visibility);
    }

    // Unset mask values (-1 for the mode, -1000 for the rest) fall back to the original eyebrow defaults.
    private void applyEyebrowParams(
            final int mode,
            final int x,
            final int y,
            final int width,
            final int height,
            final int thickness,
            final int intensity) {
        // Each field is replaced on the shared instance, so the next applyEffect reads these
        // values.
        final EyebrowParams params = eyebrowParams;
        // The mode is checked only against -1, so a mode of -1000 is stored as given; for example
        // a mask with x of -1000 and width 50 gives ORIGINAL's positionX and a width of 50.
        params.mode = (mode == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode() : mode);
        params.positionX = (x == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX() : x);
        params.positionY = (y == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY() : y);
        params.width = (width == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth() : width);
        params.height = (height == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeight() : height);
        params.thickness = (thickness == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness() : thickness);
        params.intensity = (intensity == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity() : intensity);
    }
}
