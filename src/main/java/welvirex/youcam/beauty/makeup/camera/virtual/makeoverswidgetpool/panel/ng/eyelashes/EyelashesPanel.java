/*
 * Runs the eyelashes editing panel, which pairs an eyelash pattern list (EyelashesController) with
 * a mascara palette list (MascaraPanel) behind two tabs, sharing one intensity seek bar and one
 * color picker. currentSubType, together with each unit's selection and visibility, decides which
 * SKU manager the seek bar, picker and preview act on. prepareTemplate and updateStylist rebuild
 * both units from a template or a session state. Applying goes through applySku: the Stylist gets
 * pattern, palette and loaded colors, the session's eyelashes entry is rewritten, then a preview
 * style request is sent. onActivityCreated must run first, since it builds the seek bar, units,
 * tabs and picker.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyelashes;

import com.pf.common.rx.MainScheduler;
import static com.pf.ymk.model.ItemSubType.EYELASHES;
import static com.pf.ymk.model.ItemSubType.MASCARA;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.FeatureTabUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UnitFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;

import widget.dialogs.BusyIndicatorDialog;

public class EyelashesPanel extends EditingSessionPanel.LegacyPanel {
    private static final String TAG = "EyelashesPanel";

    /**
     * Tabs are disabled in initTabs and only enabled inside prepareTemplate, once the sub type is
     * settled.
     */
    CategoryTabs mTab;

    EyelashesController eyelashUnit;

    MascaraPanel mascaraUnit;

    private ViewFlipper categoryFlipper;

    /**
     * Starts at NONE and is set by updateSubType, updateStylist, showEyelashes and showMascara;
     * getCurrentSku only follows it when the matching unit has a selection.
     */
    ItemSubType currentSubType = ItemSubType.NONE;
    private SeekBarUnit seekBar;
    ColorPickerUnit colorPicker;
    /**
     * Set in prepareTemplate from isSessionEmpty, or from outside through setFromOriginal; read
     * back through flushEvents.
     */
    private boolean isFromOriginal;

    /**
     * Cleared on each resume, so markUsage sends at most one usage event per resume.
     */
    private boolean hasReportedUsage;

    /**
     * Set through setNeedsMenuRefresh; onResume reapplies the eyelash unit once and clears it, and
     * prepareTemplate clears it as well.
     */
    private boolean needsMenuRefresh;

    /**
     * The same listener instance is returned by getSkuPanelMode and told onShow by markUsage.
     */
    private final SkuPanel.SkuPanelListener skuCallback = new EyelashesSkuTaskListener(this);

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected io.reactivex.Completable prepareTemplate(TemplateItem template) {
        // A template replaces any menu refresh still pending for onResume.
        needsMenuRefresh = false;
        // Read before anything below can write an eyelashes entry into the edit center.
        isFromOriginal = isSessionEmpty();
        updateSubType(template);

        // Loads both SKU managers in parallel; zip runs the function only after both booleans
        // arrive, so nothing is applied until both loads finish, and an error from either fails
        // the returned Completable.
        return Single.zip(
                runTask(eyelashUnit.getSkuManager()),
                runTask(mascaraUnit.getSkuManager()),
                (eyelashApplied, mascaraApplied) -> {
                    // Eyelashes apply unless the sub type is MASCARA, mascara only when it is;
                    // e.g. sub type EYELASHES with both loads true gives eyelashes true and
                    // mascara false.
                    boolean isNeedApplyEyelashes = eyelashApplied && currentSubType != MASCARA;
                    boolean isNeedApplyMascara = mascaraApplied && (currentSubType == MASCARA);
                    boolean isNeedApply = isNeedApplyEyelashes || isNeedApplyMascara;
                    // With quick launch on, an empty eyelash manager and a non-empty mascara
                    // manager, the mascara tab is forced and mascara is applied instead of
                    // eyelashes; otherwise the tab just follows the sub type.
                    if (isNeedApply && isQuickLaunchSelected()) {
                        mTab.selectTab(mTab.mascaraTab);
                        isNeedApplyMascara = true;
                        isNeedApplyEyelashes = false;
                    } else {
                        syncTabWithSubType(currentSubType);
                    }
                    // Tabs become usable only here, after the sub type and tab are settled.
                    mTab.setTabsEnabled(true);
                    Log.info(TAG, "skuUnit first subType: " + currentSubType);
                    Log.info(TAG, "isFromOriginal: " + isFromOriginal);
                    Log.info(TAG, "isNeedApplyEyelashes: " + isNeedApplyEyelashes);
                    Log.info(TAG, "isNeedApplyMascara: " + isNeedApplyMascara);
                    // Eyelashes show when they are the sub type or already visible; the callback
                    // then loads mascara with isNeedApplyMascara and passes isNeedApply on as its
                    // refresh flag.
                    eyelashUnit.apply(isNeedApplyEyelashes, currentSubType == EYELASHES || isEyelashVisible(), false, false,
                            new ApplyEyelashCallback(this, isNeedApplyMascara, isNeedApply));
                    // The value is dropped by ignoreElement; only completion matters to the
                    // caller.
                    return true;
                })
                .ignoreElement();
    }

    private boolean isQuickLaunchSelected() {
        return QuickLaunchPreferenceHelper.isQuickLaunchEnabled() && eyelashUnit.getSkuManager().isEmpty()
                && !mascaraUnit.getSkuManager().isEmpty();
    }

    /**
     * Having an eyelashes entry in the edit center is what marks the session as holding eyelashes;
     * hasSession tests the same thing.
     */
    private boolean isSessionEmpty() {
        return getEditCenter().getEyeLashes() == null;
    }

    void setFromOriginal(boolean fromOriginal) {
        isFromOriginal = fromOriginal;
    }

    /**
     * Puts the seek bar back to the session's intensity, or the default from getIntensity when
     * there is no entry.
     */
    void resetViewer() {
        setIntensityProgress(getIntensity(getEditCenter()));
    }

    void setupButtons() {
        resumePanel();
    }

    void updateCompareButton() {
        hidePanel();
    }

    /**
     * Reloads the eyelash SKU manager and reports to callback when it is done.
     */
    void applyEyelashCallback(SkuUnit2.SkuPanelListener callback) {
        eyelashUnit.getSkuManager().load(false, callback);
    }

    void applyMascaraCallback(SkuUnit2.SkuPanelListener callback) {
        mascaraUnit.getSkuManager().load(false, callback);
    }

    /**
     * With the argument order used in ApplyEyelashCallback, mascara palettes load without applying
     * and as shown, then pendingAction runs.
     */
    void applyMascaraStyle(MascaraPanel.PendingAction pendingAction) {
        mascaraUnit.loadPalettes(false, true, false, pendingAction);
    }

    /**
     * Every path ends in showEyelashes, whether a load succeeds or fails, so the tab switch always
     * completes.
     */
    private void selectEyelashCategory() {
        // A session on PERFECT_SKU_METADATA with the eyelash list hidden loads the eyelash SKUs
        // before showing them.
        if (isMascaraSku() && !eyelashUnit.isVisible()) {
            eyelashUnit.getSkuManager().load(false, new SkuUnit2.SkuPanelListener() {
                @Override
                public void onComplete() {
                    showEyelashes();
                }

                @Override
                public void onError() {
                    showEyelashes();
                }
            });
        } else if ((!isEyelashSku() && isMascaraSku()) || getSubTypeGuid().equals(ItemSubType.EYELASHES.getName())) {
            // Reached when the session's SKU is PERFECT_SKU_METADATA and the list is already
            // visible, or when the entry's sub type name equals EYELASHES's name; with no entry
            // the name compared is NONE's.
            showEyelashes();
        } else {
            // Otherwise the eyelash manager selects its SKU first, and the list shows on either
            // outcome.
            eyelashUnit.getSkuManager().selectSku(true, new SkuUnit2.SkuPanelListener() {
                @Override
                public void onComplete() {
                    showEyelashes();
                }

                @Override
                public void onError() {
                    showEyelashes();
                }
            });
        }
    }

    /**
     * Brings the eyelash list forward: refreshes its selection, makes EYELASHES the current sub
     * type, points the picker at the eyelash SKU and scrolls to the selected item.
     */
    private void showEyelashes() {
        if (eyelashUnit.isVisible()) {
            eyelashUnit.setVisible(false);
        }
        if (!eyelashUnit.isVisible()) {
            // A selected pattern is refreshed; with none the seek bar is hidden through
            // applyVisibility.
            if (eyelashUnit.hasSelection()) {
                eyelashUnit.refreshSelection();
            } else {
                applyVisibility(false);
            }
        }
        eyelashUnit.setVisible(true); // the eyelashes list, hidden above for the refresh, shows again
        // From here getCurrentSku prefers the eyelash manager, provided it has a selection.
        currentSubType = EYELASHES;
        eyelashUnit.getSkuManager().notifySelectionChanged();
        // The color picker follows the eyelash SKU's GUID.
        colorPicker.setSkuGuid(eyelashUnit.getSkuManager().getSku().getGuid());
        // Scrolling is skipped until the grid and its adapter exist; the adapter must be an
        // ItemEventAdapter or the cast throws.
        if (eyelashUnit.gridView != null && eyelashUnit.gridView.getAdapter() != null) {
            RecyclerViewScrollUtils.scrollToPosition(eyelashUnit.gridView,
                    ((ItemEventAdapter) eyelashUnit.gridView.getAdapter()).getSelectedPosition());
        }
    }

    /**
     * Mirrors selectEyelashCategory for the mascara list; every path, failures included, ends in
     * showMascara.
     */
    private void selectMascaraCategory() {
        // A session on PERFECT_SKU_METADATA with the mascara list hidden loads the mascara SKUs
        // first.
        if (isMascaraSku() && !mascaraUnit.isVisible()) {
            mascaraUnit.getSkuManager().load(false, new SkuUnit2.SkuPanelListener() {
                @Override
                public void onComplete() {
                    showMascara();
                }

                @Override
                public void onError() {
                    showMascara();
                }
            });
        } else if ((!isEyelashSku() && isMascaraSku()) || getSubTypeGuid().equals(ItemSubType.MASCARA.getName())) {
            // Shown at once when the session's SKU is PERFECT_SKU_METADATA and the eyelash list is
            // visible, or when the entry's sub type name equals MASCARA's name.
            showMascara();
        } else {
            mascaraUnit.getSkuManager().selectSku(true, new SkuUnit2.SkuPanelListener() {
                @Override
                public void onComplete() {
                    showMascara();
                }

                @Override
                public void onError() {
                    showMascara();
                }
            });
        }
    }

    /**
     * Brings the mascara list forward in the same steps as showEyelashes, ending with MASCARA as
     * the current sub type.
     */
    private void showMascara() {
        // A visible mascara list first reapplies its manager's palette.
        if (mascaraUnit.isVisible()) {
            mascaraUnit.applyPalette(mascaraUnit.getSkuManager().getPalette());
        }
        if (!mascaraUnit.isVisible()) {
            // When the list is hidden, a non-none selection is refreshed; otherwise the seek bar
            // is hidden.
            if (mascaraUnit.isNonNoneSelected()) {
                mascaraUnit.refreshSelection();
            } else {
                applyVisibility(false);
            }
        }
        // Set before the picker and scroll follow the mascara manager, as in showEyelashes.
        currentSubType = MASCARA;
        mascaraUnit.getSkuManager().notifySelectionChanged();
        colorPicker.setSkuGuid(mascaraUnit.getSkuManager().getSku().getGuid());
        if (mascaraUnit.gridView != null && mascaraUnit.gridView.getAdapter() != null) {
            RecyclerViewScrollUtils.scrollToPosition(mascaraUnit.gridView,
                    ((ItemEventAdapter) mascaraUnit.gridView.getAdapter()).getSelectedPosition());
        }
    }

    /**
     * A reference comparison: true only when the entry's SKU is the NO_SKU_METADATA object itself.
     */
    private boolean isEyelashSku() {
        return getEditCenter().getEyeLashes() != null && getEditCenter().getEyeLashes().getSku() == SkuManager2.NO_SKU_METADATA;
    }

    /**
     * The same reference test against the PERFECT_SKU_METADATA object.
     */
    private boolean isMascaraSku() {
        return getEditCenter().getEyeLashes() != null && getEditCenter().getEyeLashes().getSku() == SkuManager2.PERFECT_SKU_METADATA;
    }

    /**
     * Falls back to NONE's name, so callers can call equals even when there is no entry.
     */
    private String getSubTypeGuid() {
        return getEditCenter().getEyeLashes() != null ?
                getEditCenter().getEyeLashes().getSku().getSubType() :
                ItemSubType.NONE.getName();
    }

    /**
     * Copies mascara's selected pattern to the eyelash manager only while the eyelash list is
     * visible, mascara has a non-none selection, and PanelDataCenter accepts the pattern GUID for
     * eyelashes.
     */
    void syncEyelashFromMascara() {
        if (eyelashUnit.isVisible() && mascaraUnit.isNonNoneSelected()) {
            if (PanelDataCenter.supportsEyelash(mascaraUnit.getSelectedPattern().getGuid())) {
                eyelashUnit.getSkuManager().setPattern(mascaraUnit.getSelectedPattern());
            }
        }
    }

    /**
     * The reverse copy: the eyelash unit's selected color goes to the mascara manager under the
     * matching three conditions.
     */
    void syncMascaraFromEyelash() {
        if (mascaraUnit.isVisible() && eyelashUnit.hasSelection()) {
            if (PanelDataCenter.supportsMascara(eyelashUnit.getSelectedColor().getGuid())) {
                mascaraUnit.getSkuManager().setPalette(eyelashUnit.getSelectedColor());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume allows markUsage one more usage event.
        hasReportedUsage = false;
        // A refresh requested through setNeedsMenuRefresh runs only once per request.
        if (needsMenuRefresh) {
            needsMenuRefresh = false;
            Log.info(TAG, "onResume update eyelashMenu");
            // The two calls differ only in their second argument, which takes hasDefaultSku's
            // value.
            boolean hasDefaultSku = hasDefaultSku();
            if (hasDefaultSku) {
                eyelashUnit.apply(false, true, true, false, EyelashesController.NoOpCallback.NO_OP);
            } else {
                eyelashUnit.apply(false, false, true, false, EyelashesController.NoOpCallback.NO_OP);
            }
        }
    }

    final void setNeedsMenuRefresh(boolean needsRefresh) {
        needsMenuRefresh = needsRefresh;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eyelash, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views exist only after onCreateView, so setup happens here; initViews must come before
        // initColorPicker, which hands the picker the seek bar built in initSeekBar.
        super.onActivityCreated(savedInstanceState);
        initViews();
        initColorPicker();
    }

    private void initColorPicker() {
        // The compare handler is shared by onCompareStart and onCompareEnd.
        ColorPickerUnit.EditCompareHandler editCompareHandler = new ColorPickerUnit.EditCompareHandler(this);
        // The callback ties picker events to the current SKU: color edits are stored in the
        // session entry and reapplied, Apply and Reset rerun the current SKU's task, and Compare
        // shows an edit center carrying any saved custom colors.
        colorPicker = ColorPickerUnit.create(
                this,
                new ColorPickerHost.Callback() {
                    @Override
                    public void onColorsChanged(List<YMKPrimitiveData.Color> colors) {
                        // Colors go into the session entry before the apply reads it back; this
                        // expects the session to hold an eyelashes entry.
                        storeColors(colors);
                        // Both flags true: applyStyle shows the processing busy text, and the
                        // preview request records history.
                        applySku(getCurrentSku(), true, true, EyelashesController.NoOpCallback.NO_OP);
                    }

                    @Override
                    public io.reactivex.Completable onApply() {
                        // The current SKU's palette is tracked before the apply starts.
                        SkuUnit2.Palette palette = getCurrentSku().getPalette();
                        ColorEventTracker.getInstance().trackApply(palette.getSkuGuid(), palette.getGuid());
                        return applySelectedColor();
                    }

                    // Runs the unit's task and keeps only its completion.
                    io.reactivex.Completable toTemplateCompletable(SkuUnit2 skuUnit) {
                        return runTask(skuUnit).ignoreElement();
                    }

                    @Override
                    public void onOpen() {
                        // Opening the picker saves the session's colors as custom colors unless
                        // the store already has them for this palette and pattern.
                        saveColorEdits();
                    }

                    void saveColorEdits() {
                        // Without an eyelashes entry there is nothing to save.
                        DataEditCenter.DataEditItem editCenter = getEditCenter().getEyeLashes();
                        if (editCenter == null) {
                            return;
                        }
                        if (!CustomColorStore.getInstance().contains(editCenter.getItemGuid(), editCenter.getPatternGuid())) {
                            List<YMKPrimitiveData.Color> colors = editCenter.getColors();
                            // Each color takes the entry's single intensity, which
                            // createDataEditCenter later reads back from the first saved color.
                            for (YMKPrimitiveData.Color color : colors) {
                                color.setIntensity(editCenter.getIntensity());
                            }
                            CustomColorStore.Entry clientData = new CustomColorStore.Entry.Builder()
                                    .setBeautyMode(getBeautyMode())
                                    .setPaletteGuid(editCenter.getItemGuid())
                                    .setPatternGuid(editCenter.getPatternGuid())
                                    .setColors(colors)
                                    .build();
                            CustomColorStore.getInstance().save(clientData);
                        }
                    }

                    @Override
                    public void onRefresh() {
                        // Only the mascara list has a palette selection to clear.
                        if (EyelashesPanel.this.currentSubType == MASCARA) {
                            mascaraUnit.getPaletteAdapter().clearSelection();
                        }
                    }

                    @Override
                    public void onReset() {
                        // Builds an edit center carrying any saved custom colors; with no colors,
                        // reset does nothing.
                        final DataEditCenter.DataEditItem editCenter = createDataEditCenter()
                                .getEyeLashes();
                        final List<YMKPrimitiveData.Color> colors = editCenter.getColors();
                        if (CollectionUtils.isEmpty(colors)) {
                            return;
                        }
                        // The picker shows the reset colors before they are applied.
                        updateColorPickerState(editCenter);

                        // The busy session is taken before subscribing; doFinally closes it after
                        // success or error alike.
                        final BusySession busyHandler = getBusySession();
                        ColorEventTracker.getInstance().trackReset(editCenter.getSku().getGuid(), editCenter.getItemGuid());
                        // applySelectedColor reads the picker's colors; on success, on the main
                        // thread, the reset colors go through onColorsChanged to be stored and
                        // applied as a template.
                        addDisposable(applySelectedColor()
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .doFinally(busyHandler::close)
                                .subscribe(() -> applyListOnReset(colors), error -> logResetError(error)));
                    }

                    private void logResetError(Throwable error) throws Exception {
                        Log.error(TAG, "[onReset] failed.", error);
                    }

                    private void applyListOnReset(List<YMKPrimitiveData.Color> colors) throws Exception {
                        onColorsChanged(colors);
                    }

                    private void storeColors(List<YMKPrimitiveData.Color> colors) {
                        getEditCenter().getEyeLashes().setColors(colors);
                    }

                    @Override
                    public void onOpenCamera() {
                        // Opens the camera with the current SKU, pattern and color; the color
                        // sample's GUID fills both SkuItemGuid and PaletteGuid.
                        SkuUnit2 sku = getCurrentSku();
                        YMKPrimitiveData.ColorSample color = sku.getPalette().getData();
                        YMKPrimitiveData.Pattern pattern =
                                sku.getPattern().getData();
                        startActivity(new Intent(getContext(), CameraActivity.class)
                                .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                                .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                                .putExtra("SkuGuid", sku.getSku().getGuid())
                                .putExtra("SkuItemGuid", color.getGuid())
                                .putExtra("PatternGuid", pattern.getGuid())
                                .putExtra("PaletteGuid", color.getGuid())
                                .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
                    }

                    @Override
                    public void onCompareStart() {
                        // Compares against the edit center built by createDataEditCenter.
                        editCompareHandler.show(colorPicker, createDataEditCenter());
                    }

                    @Override
                    public void onCompareEnd() {
                        editCompareHandler.hide(colorPicker);
                    }

                    io.reactivex.Completable applySelectedColor() {
                        // The seek bar takes the selected picker color's intensity;
                        // getSelectedIndex must be in range for getColors.
                        setIntensityProgress(colorPicker.getColors()
                                .get(colorPicker.getSelectedIndex()).getIntensity());
                        // In the mascara sub type, the selected palette item takes the picker's
                        // colors and is redrawn at its position.
                        if (currentSubType == MASCARA && mascaraUnit.getPaletteAdapter().hasSelection()) {
                            mascaraUnit.getPaletteAdapter().getSelectedItem()
                                    .setColors(colorPicker.getColors());
                            mascaraUnit.getPaletteAdapter().notifyItemChanged(mascaraUnit.getPaletteAdapter().getSelectedPosition());
                        }

                        // The Completable finishes when the current SKU's task does.
                        return toTemplateCompletable(getCurrentSku());
                    }

                    DataEditCenter createDataEditCenter() {
                        SkuUnit2 sku = getCurrentSku();
                        YMKPrimitiveData.ColorSample colorSample = sku.getPalette().getData();
                        YMKPrimitiveData.Pattern patternSample = sku.getPattern().getData();

                        // Builds a new DataEditCenter from the session's one, using the current
                        // palette's color and pattern GUIDs as the key into the custom color
                        // store.
                        final DataEditCenter editCenter = new DataEditCenter(getEditCenter());
                        final List<YMKPrimitiveData.Color> colors =
                                CustomColorStore.getInstance().getColors(colorSample.getGuid(), patternSample.getGuid());
                        // With saved colors, the copy's eyelashes entry takes them, and its
                        // intensity comes from the first color, matching how saveColorEdits stored
                        // it.
                        if (!CollectionUtils.isEmpty(colors)) {
                            DataEditCenter.DataEditItem editCenterData = editCenter.getEyeLashes();
                            editCenterData.setColors(colors);
                            editCenterData.setIntensity(colors.get(0).getIntensity());
                            editCenter.setEyeLashes(editCenterData);
                        }
                        return editCenter;
                    }
                });

        // The picker is handed the shared seek bar, which is why initSeekBar must run first.
        colorPicker.setSeekBars(new SeekBarUnit[]{seekBar});

        // The picker is filled only when the session already has an eyelashes entry.
        if (getEditCenter().getEyeLashes() != null) {
            updateColorPickerState(getEditCenter().getEyeLashes());
        }
    }

    /**
     * The picker is shown only for entries whose SKU is not SkuManager2.NO_SKU_METADATA.
     */
    public void updateColorPickerState(DataEditCenter.DataEditItem editCenterData) {
        // A reference comparison; while disabled, the picker's colors are left as they were.
        if (editCenterData.getSku() != SkuManager2.NO_SKU_METADATA) {
            colorPicker.setColors(editCenterData.getColors());
            colorPicker.setEnabled(true);
        } else {
            colorPicker.setEnabled(false);
        }
    }

    @Override
    public void updateStylist(final ImageStateChangedEvent event) {
        super.updateStylist(event);
        final SessionState sessionState = event.getSessionState();
        // An invalid state gets only the base class's handling.
        if (!event.isStateValid()) {
            return;
        }
        final TemplateItem newTemplate = TemplateItem.fromSession(sessionState, BeautyMode.EYE_LASHES);
        updateSubType(newTemplate);
        // The switch uses the template's own sub type: EYELASHES and MASCARA rebuild one unit from
        // the session and mirror it into the other, and any other value rebuilds both units in
        // turn.
        currentSubType = newTemplate.getItemSubType();
        switch (currentSubType) {
            case EYELASHES:
                eyelashUnit.applyState(sessionState, new EyelashesController.NoOpCallback() {
                    @Override
                    public void onFinished() {
                        // With exactly one list visible, mascara takes the eyelash unit's color
                        // and applies it; otherwise mascara's selection is cleared.
                        if (isOnlyOneUnitActive()) {
                            mascaraUnit.selectColor(eyelashUnit.getSelectedColor());
                            mascaraUnit.applyPalette(mascaraUnit.getSelectedColor());
                        } else {
                            mascaraUnit.clearSelection();
                        }
                        updatePreview(sessionState, eyelashUnit.getSkuManager());
                    }
                });
                break;
            case MASCARA:
                mascaraUnit.initSession(sessionState, new MascaraPanel.PendingAction() {
                    @Override
                    public void onFinished() {
                        // Likewise, the eyelash unit takes mascara's pattern and is shown, or its
                        // selection is reset.
                        if (isOnlyOneUnitActive()) {
                            eyelashUnit.selectPattern(mascaraUnit.getSelectedPattern());
                            eyelashUnit.setVisible(true);
                        } else {
                            eyelashUnit.resetSelection();
                        }
                        updatePreview(sessionState, mascaraUnit.getSkuManager());
                    }
                });
                break;
            default:
                // Eyelashes first, then mascara, then the panel is shown and the preview follows
                // the eyelash manager.
                eyelashUnit.applyState(sessionState, new EyelashesController.NoOpCallback() {
                    @Override
                    public void onFinished() {
                        mascaraUnit.initSession(sessionState, new MascaraPanel.PendingAction() {
                            @Override
                            public void onFinished() {
                                showPanel("", "");
                                updatePreview(sessionState, eyelashUnit.getSkuManager());
                            }
                        });
                    }
                });
        }
    }

    private void updatePreview(SessionState sessionState, SkuUnit2 sku) {
        // Without an eyelashes entry in the session state, nothing is previewed.
        if (sessionState.getDataEditCenter() == null || sessionState.getDataEditCenter().getEyeLashes() == null) return;

        // The seek bar takes the session intensity first, so the value read back on the next line
        // is the session's.
        setIntensityProgress(getIntensity(sessionState.getDataEditCenter()));
        applyPatternAndColor(sku.getPattern(), sku.getPalette(),
                getIntensityProgress(), SkuPanelBase.OnFinishedListener.EMPTY_LISTENER);
        showFromTaskResult(sku);
    }

    private void applyPatternAndColor(SkuUnit2.Pattern2 pattern, SkuUnit2.Palette palette, int intensity,
                                      SkuPanelBase.OnFinishedListener onFinishedListener) {
        // Pattern and palette are set at once, while the colors and intensity are set only when
        // loadColors completes, on a task tied to the busy session.
        Stylist stylist = Stylist.getInstance();
        stylist.setPattern(pattern);
        stylist.setPalette(palette);
        AsyncHelper.addCallback(SkuPanelBase.loadColors(palette.getData()),
                new SkuPanelBase.CloseableSkuTask(getBusySession()) {
                    @Override
                    public void onSuccess(Object result) {
                        // The task result is taken as the palette's color list.
                        stylist.setColors((List<YMKPrimitiveData.Color>) result);
                        // One intensity for the whole palette: e.g. a seek bar at 60 gives the
                        // list [60].
                        List<Integer> intensities = new ArrayList<>();
                        intensities.add(intensity);
                        stylist.setColorIntensities(intensities);
                        onFinishedListener.onFinished();
                    }
                }
        );
    }

    /**
     * Selects the matching tab only when no tab is selected or the other one is; NONE selects
     * nothing.
     */
    private void syncTabWithSubType(ItemSubType subType) {
        Log.info(TAG, "subtype: " + subType);
        Log.info(TAG, "mTab.getSelectedMode(): " + mTab.getSelectedSubType());
        if (subType == EYELASHES && (!mTab.hasSelection() ||
                mTab.getSelectedSubType() != EYELASHES)) {
            mTab.selectTab(mTab.eyelashTab);
        } else if (subType == MASCARA && (!mTab.hasSelection() ||
                mTab.getSelectedSubType() != MASCARA)) {
            mTab.selectTab(mTab.mascaraTab);
        }
    }

    /**
     * Falls back to 75 when the session has no entry.
     */
    private static int getIntensity(DataEditCenter editCenter) {
        DataEditCenter.DataEditItem editCenterData = editCenter.getEyeLashes();
        return editCenterData == null ? 75 : editCenterData.getIntensity();
    }


    /**
     * The seek bar is built before anything reads it, and the tabs come after both units, which
     * their handlers use.
     */
    private void initViews() {
        initSeekBar();
        initEyelashUnit();
        initMascaraUnit();
        initTabs();
    }

    private void initSeekBar() {
        seekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean userTrackingEnabled) {
                Log.debug(TAG, "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser
                        + " isTracking:" + userTrackingEnabled);
                // Changes that are not from the user only log.
                if (fromUser) {
                    logApplyEvent();
                    // When only one unit is visible, the slider drives the SKU of the visible unit
                    // rather than the current one.
                    SkuUnit2 skuUnit = isOnlyOneUnitActive() ? getVisibleSku() : getCurrentSku();
                    // Applied as a non-template change; history is recorded only when the tracking
                    // flag is false.
                    applySku(skuUnit, false, !userTrackingEnabled, SkuPanelBase.OnFinishedCallback.EMPTY_CALLBACK);
                }
            }
        };
        seekBar.setStopListener(UnitFactory.forPanel(this).setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        // Starts at the session's intensity, or the default when there is no entry.
        setIntensityProgress(getIntensity(getEditCenter()));
    }

    /**
     * An exclusive or of the two list visibilities: false when both lists show or neither does.
     */
    private boolean isOnlyOneUnitActive() {
        return (isEyelashVisible() && !isMascaraVisible()) ||
                (!isEyelashVisible() && isMascaraVisible());
    }

    private SkuUnit2 getVisibleSku() {
        // Returns the eyelash SKU when eyelashes are shown, and mascara otherwise.
        return isEyelashVisible() ? eyelashUnit.getSkuManager() : mascaraUnit.getSkuManager();
    }

    /**
     * Follows currentSubType only when that unit has a selection; otherwise the eyelash manager
     * wins if it has a selection, else mascara. E.g. MASCARA with nothing chosen in mascara but an
     * eyelash pattern selected returns the eyelash manager.
     */
    private SkuUnit2 getCurrentSku() {
        Log.info(TAG, "current item subtype: " + currentSubType);

        if (eyelashUnit.hasSelection() && currentSubType == EYELASHES) {
            return eyelashUnit.getSkuManager();
        } else if (mascaraUnit.isNonNoneSelected() && currentSubType == MASCARA) {
            return mascaraUnit.getSkuManager();
        } else {
            return eyelashUnit.hasSelection() ? eyelashUnit.getSkuManager() : mascaraUnit.getSkuManager();
        }
    }

    private void initTabs() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        mTab = new CategoryTabs(getView()) {
            @Override
            void onEyelashTabSelected(View view, int index, boolean isSelected) {
                // The flipper follows the tab index whether or not the tab became selected; the
                // rest runs only on selection.
                categoryFlipper.setDisplayedChild(index);
                if (!isSelected) {
                    return;
                }
                markUsage();
                selectEyelashCategory();
            }

            @Override
            void onMascaraTabSelected(View view, int index, boolean isSelected) {
                categoryFlipper.setDisplayedChild(index);
                if (!isSelected) {
                    return;
                }
                markUsage();
                selectMascaraCategory();
            }

            // reports the feature only once per resume
            private void markUsage() {
                if (!hasReportedUsage) {
                    hasReportedUsage = true;
                    skuCallback.onShow();
                }
            }
        };
        // Clicks are bound here, but the tabs stay disabled until prepareTemplate enables them.
        mTab.bindTabClicks();
        mTab.setTabsEnabled(false);
    }

    private void initEyelashUnit() {
        // Both units are built on the inflated view and keep a reference to this panel.
        eyelashUnit = new EyelashesController(this, getView());
    }

    private void initMascaraUnit() {
        mascaraUnit = new MascaraPanel(this, getView());
    }

    /**
     * With a session entry, only MASCARA stays MASCARA, and NONE or anything else becomes
     * EYELASHES; without an entry, detectSubType decides from the units.
     */
    private void updateSubType(TemplateItem template) {
        if (hasSession()) {
            currentSubType = template.getItemSubType() == MASCARA ?
                    MASCARA : EYELASHES;
        } else {
            currentSubType = detectSubType();
        }
    }

    /**
     * A unit in use wins, eyelashes first when both are; with neither in use, MASCARA only when
     * mascara has content and eyelashes have none. E.g. eyelashes empty and mascara loaded gives
     * MASCARA, and both empty gives EYELASHES.
     */
    private ItemSubType detectSubType() {
        boolean eyelashHasContent = !eyelashUnit.getSkuManager().isEmpty();
        boolean mascaraHasContent = !mascaraUnit.getSkuManager().isEmpty();
        boolean eyelashVisible = eyelashUnit.isInUse();
        boolean mascaraVisible = mascaraUnit.isInUse();

        if (eyelashVisible || mascaraVisible) {
            return eyelashVisible ? EYELASHES : MASCARA;
        }
        // neither unit in use
        return mascaraHasContent && !eyelashHasContent ? MASCARA : EYELASHES;
    }

    private boolean hasSession() {
        return getEditCenter().getEyeLashes() != null;
    }

    private void setIntensityProgress(int intensity) {
        seekBar.setProgressValue(intensity);
    }

    private int getIntensityProgress() {
        return seekBar.getProgress();
    }

    /**
     * Writes the session's eyelashes entry for sku and then calls skuTask. With neither unit
     * applied, the entry is a fresh Stylist item holding only the seek bar intensity, and skuTask
     * runs at once. Otherwise the palette's colors load first, and the entry is built from the
     * SKU, pattern and palette GUIDs, the colors and the intensity.
     */
    private void applySkuWithCallback(SkuUnit2 sku, final SkuPanelBase.OnFinishedListener skuTask) {
        final DataEditCenter editCenter = getEditCenter();
        if (!isAnyApplied()) {
            // nothing applied: only the current intensity is stored
            final DataEditCenter.DataEditItem editCenterData = Stylist.getInstance().createEditItem();
            editCenterData.setIntensity(getIntensityProgress());
            editCenter.setEyeLashes(editCenterData);
            skuTask.onFinished();
        } else {
            AsyncHelper.addCallback(SkuPanelBase.loadColors(sku.getPalette().getData()),
                    new SkuPanelBase.CloseableSkuTask(getBusySession()) {
                        @Override
                        public void onSuccess(Object result) {
                            final List<YMKPrimitiveData.Color> colors = (List<YMKPrimitiveData.Color>) result;
                            // The entry uses the applied SKU unit's SKU. requireNonNull
                            // makes a missing colour result fail here.
                            final DataEditCenter.DataEditItem editCenterData = new DataEditCenter.DataEditItem(sku.getSku(),
                                    sku.getPattern().getGuid(),
                                    sku.getPalette().getGuid(),
                                    null,
                                    Objects.requireNonNull(colors),
                                    getIntensityProgress());
                            editCenterData.setIntensity(getIntensityProgress());
                            editCenter.setEyeLashes(editCenterData);
                            skuTask.onFinished();
                        }
                    }
            );
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden seek bar takes no layout space.
     */
    private void applyVisibility(boolean shouldShow) {
        seekBar.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * True when there is no session entry; otherwise true only when the entry's SKU is the
     * PERFECT_SKU_METADATA object.
     */
    final boolean hasDefaultSku() {
        final DataEditCenter.DataEditItem editCenterData = getEditCenter().getEyeLashes();
        return editCenterData != null ?
                editCenterData.getSku() == SkuManager2.PERFECT_SKU_METADATA :
                true;
    }

    final SeekBarUnit getSeekBar() {
        return seekBar;
    }

    final String getSkuGuid() {
        final DataEditCenter.DataEditItem editCenterData = getEditCenter().getEyeLashes();
        return (editCenterData != null) ? editCenterData.getItemGuid() : "";
    }

    final String getPatternGuid() {
        final DataEditCenter.DataEditItem editCenterData = getEditCenter().getEyeLashes();
        return (editCenterData != null) ? editCenterData.getPatternGuid() : "";
    }

    /**
     * The session intensity is kept only when isFromOriginal is true and the unit is mascara; any
     * other case uses the seek bar's value. E.g. from original with an eyelash unit at progress 40
     * keeps 40.
     */
    final void refreshIntensity(SkuUnit2 skuUnit, boolean isFromOriginal) {
        int intensity = getIntensity(getEditCenter());
        if (!isFromOriginal || !skuUnit.isMascara()) {
            intensity = seekBar.getProgress();
        }

        Log.info(TAG, "lastIntensity: " + intensity);

        final SkuUnit2.PatternIndices indices = new SkuUnit2.PatternIndices.Builder().setColorIntensity(intensity).build();
        // The value is wrapped in PatternIndices, read back on the database query scheduler and
        // set on the seek bar on the main thread; errors go to MainScheduler.ERROR_CONSUMER.
        addDisposable(Single.fromCallable((Callable<Integer>) () -> computeIntensity(skuUnit, indices))
                .subscribeOn(YmkDatabaseHelper.queryScheduler).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<Integer>) this::showIntensity, MainScheduler.ERROR_CONSUMER));
    }

    private static Integer computeIntensity(SkuUnit2 skuUnit, SkuUnit2.PatternIndices indices) throws Exception {
        return indices.getColorIntensity();
    }

    private void showIntensity(Integer progress) throws Exception {
        Log.info(TAG, "intensity from sku: " + progress);
        setIntensityProgress(progress);
    }

    /**
     * Passes the visible unit's SKU to showFromTaskResult when exactly one list is visible, and
     * the current SKU otherwise.
     */
    final void onFinishStylist() {
        SkuUnit2 skuUnit = isOnlyOneUnitActive() ? getVisibleSku() : getCurrentSku();
        showFromTaskResult(skuUnit);
    }

    /**
     * Applies sku's pattern and palette through applySkuPattern. A mascara SKU with no eyelash
     * pattern and nothing applied uses the eyelash unit's default pattern instead: it is selected
     * in both units and the eyelash list is shown. When that list is hidden, its SKUs load first,
     * and the choice runs on success and on error alike.
     */
    final void applySku(final SkuUnit2 sku,
                        final boolean isApplyTemplate,
                        final boolean updateTaskTempList,
                        final SkuPanelBase.OnFinishedCallback listener) {
        // The shown SKU is updated before the apply starts.
        onFinishStylist();
        Log.info(TAG, "skuUnit subType: " + currentSubType);
        final SkuUnit2.Pattern2 pattern = sku.getPattern();
        final SkuUnit2.Palette palette = sku.getPalette();

        if (sku.isMascara() && !eyelashUnit.hasSelection() && !isAnyApplied()) {
            // a mascara SKU without an eyelash pattern takes the default mascara pattern
            if (!eyelashUnit.isVisible()) {
                eyelashUnit.getSkuManager().load(false, new SkuUnit2.SkuPanelListener() {
                    @Override
                    public void onComplete() {
                        choose();
                    }

                    @Override
                    public void onError() {
                        choose();
                    }

                    private void choose() {
                        final SkuUnit2.Pattern2 patternHolder = eyelashUnit.getDefaultPattern();
                        Log.info(TAG, "skuUnit patternHolder - choose default mascara pattern: " + patternHolder.getGuid());

                        mascaraUnit.selectPattern(patternHolder);
                        selectAndGoToEyelash(patternHolder);
                        applySkuPattern(sku, isApplyTemplate, updateTaskTempList, patternHolder, palette, listener);

                    }
                });
            } else {
                // The same choice without loading, since the eyelash list is already visible.
                SkuUnit2.Pattern2 patternHolder = eyelashUnit.getDefaultPattern();
                Log.info(TAG, "skuUnit patternHolder - choose default mascara pattern: " + patternHolder.getGuid());
                mascaraUnit.selectPattern(patternHolder);
                selectAndGoToEyelash(patternHolder);
                applySkuPattern(sku, isApplyTemplate, updateTaskTempList, patternHolder, palette, listener);
            }
        } else {
            applySkuPattern(sku, isApplyTemplate, updateTaskTempList, pattern, palette, listener);
        }

    }

    /**
     * Order of steps: the Stylist gets pattern, palette and loaded colors, then the status GUIDs
     * are set, an enabled picker overrides the Stylist's colors, the session entry is written, the
     * picker is refreshed from it, and a preview request built on a copy of the edit center is
     * sent. The listener runs last, even when building the request threw.
     */
    private void applySkuPattern(SkuUnit2 sku, boolean isApplyTemplate, boolean updateTaskTempList,
                                 SkuUnit2.Pattern2 pattern, SkuUnit2.Palette palette,
                                 SkuPanelBase.OnFinishedCallback listener) {
        Log.info(TAG, "skuUnit patternHolder: " + pattern.getGuid());
        applyPatternAndColor(pattern, palette,
                getIntensityProgress(),
                new SkuPanelBase.OnFinishedListener() {
                    @Override
                    public void onFinished() {
                        setStatusGuids(palette.getGuid(), pattern.getGuid());
                        // The picker's colors replace the loaded ones, and the intensity list
                        // takes only the first color's intensity.
                        if (colorPicker.isEnabled()) {
                            Stylist stylist = Stylist.getInstance();
                            stylist.setColors(colorPicker.getColors());
                            List<Integer> colors = new ArrayList<>();
                            colors.add(colorPicker.getColors().get(0).getIntensity());
                            stylist.setColorIntensities(colors);
                        }
                        applySkuWithCallback(sku, new SkuPanelBase.OnFinishedListener() {
                            @Override
                            public void onFinished() {
                                updateColorPickerState(getEditCenter().getEyeLashes());
                                try {
                                    // updateParams gets the entry only while the picker is
                                    // enabled, and null otherwise.
                                    Stylist.getInstance().updateParams(colorPicker.isEnabled() ? getEditCenter().getEyeLashes() : null);
                                    BeautifierTaskInfo.Builder builder = BeautifierTaskInfo.builder().withPreview();
                                    // History is recorded only when updateTaskTempList is true.
                                    if (updateTaskTempList) {
                                        builder.withHistory();
                                    }
                                    BeautifierTaskInfo beautifierTaskInfo = builder.build();
                                    Stylist.StyleRequest.Builder request = new Stylist.StyleRequest.Builder(
                                            new DataEditCenter(getEditCenter()), beautifierTaskInfo);
                                    // A template apply shows the processing busy text.
                                    applyStyle((isApplyTemplate ? request.setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId) : request).build());
                                } catch (Throwable e) {
                                    Log.warn(TAG, "updatePreviewWithSku", e);
                                }
                                listener.onFinished();
                            }
                        });
                    }
                });
    }

    private static void setStatusGuids(String paletteGuid, String patternGuid) {
        StatusManager.getInstance().setPaletteGuid(paletteGuid);
        StatusManager.getInstance().setPatternGuid(patternGuid);
    }

    final boolean isBothApplied() {
        return eyelashUnit.isApplied() && mascaraUnit.isApplied();
    }

    private boolean isAnyApplied() {
        return eyelashUnit.isApplied() || mascaraUnit.isApplied();
    }

    /**
     * True when there is no selected eyelash pattern and no non-none mascara selection;
     * refreshControls hides the seek bar in that case.
     */
    final boolean isNeitherActive() {
        return !eyelashUnit.hasSelection() && !mascaraUnit.isNonNoneSelected();
    }

    final boolean hasMascaraPattern() {
        return mascaraUnit.getSelectedPattern().isValid();
    }

    /**
     * Two tabs, eyelashes first and mascara second, whose selection events go to the abstract
     * handlers the panel supplies.
     */
    abstract static class CategoryTabs extends FeatureTabUnit {
        private final Tab eyelashTab = new Tab(R.id.room_tab_eyelashes) {
            @Override
            public void onTabSelected(View view, int index, boolean isSelected) {
                onEyelashTabSelected(view, index, isSelected);
            }

            @Override
            protected String getFeatureTabName() {
                return "eyelashes";
            }
        };
        private final Tab mascaraTab = new Tab(R.id.room_tab_mascara) {
            @Override
            public void onTabSelected(View view, int index, boolean isSelected) {
                onMascaraTabSelected(view, index, isSelected);
            }

            @Override
            protected String getFeatureTabName() {
                return "mascara";
            }
        };
        private final List<Tab> tabList = Arrays.asList(eyelashTab, mascaraTab);

        CategoryTabs(View contentView) {
            super(contentView);
        }

        @Override
        protected List<Tab> getTabs() {
            return tabList;
        }

        /**
         * getSelectedTabIndex gives -1 when no tab is selected.
         */
        final boolean hasSelection() {
            return getSelectedTabIndex() != -1;
        }

        /**
         * Anything other than the eyelash tab, including no selection, reports MASCARA, so
         * syncTabWithSubType checks hasSelection first.
         */
        final ItemSubType getSelectedSubType() {
            return getSelectedTabIndex() == indexOfTab(eyelashTab) ? EYELASHES : MASCARA;
        }

        abstract void onEyelashTabSelected(View view, int position, boolean isSelected);

        abstract void onMascaraTabSelected(View view, int position, boolean isSelected);
    }

    final boolean isEyelashVisible() {
        return eyelashUnit.isVisible();
    }

    final boolean isMascaraVisible() {
        return mascaraUnit.isVisible();
    }

    final SkuUnit2.Pattern2 getEyelashPattern() {
        return eyelashUnit.getSelectedPattern();
    }

    final SkuUnit2.Palette getMascaraSku() {
        return mascaraUnit.getSelectedColor();
    }

    /**
     * Needs the list visible as well as a pattern selected, unlike isMascaraActive, which needs
     * only a non-none selection.
     */
    final boolean isEyelashActive() {
        return eyelashUnit.isVisible() && eyelashUnit.hasSelection();
    }

    final boolean isMascaraActive() {
        return mascaraUnit.isNonNoneSelected();
    }

    final boolean isEyelashApplied() {
        return eyelashUnit.isApplied();
    }

    final boolean isMascaraApplied() {
        return mascaraUnit.isApplied();
    }

    final SkuUnit2.Pattern2 getEyelashDefault() {
        return eyelashUnit.getDefaultPattern();
    }

    final void resetEyelash() {
        eyelashUnit.resetSelection();
    }

    final void resetMascara() {
        mascaraUnit.resetPalette();
    }

    final void cancelEyelash() {
        eyelashUnit.resetSelection();
    }

    final void cancelMascara() {
        mascaraUnit.clearSelection();
    }

    final void finishEyelash() {
        eyelashUnit.refreshSelection();
    }

    final void dismissEyelash() {
        eyelashUnit.setVisible(false);
    }

    final void dismissMascara() {
        mascaraUnit.setVisible(false);
    }

    final void refreshEyelashSku() {
        eyelashUnit.getSkuManager().refreshViews();
    }

    final void refreshMascaraUnit() {
        mascaraUnit.refreshSelection();
    }

    /**
     * Selects the pattern and shows the eyelash list; applySku uses this for the default mascara
     * pattern.
     */
    final void selectAndGoToEyelash(SkuUnit2.Pattern2 pattern) {
        Log.info(TAG, "selectAndGoToEyelash");
        eyelashUnit.selectPattern(pattern);
        eyelashUnit.setVisible(true);
    }

    /**
     * Takes effect only while the eyelash list is visible.
     */
    final void selectEyelashPalette(SkuUnit2.Palette palette) {
        if (eyelashUnit.isVisible()) {
            eyelashUnit.selectColor(palette);
        }
    }

    final void selectMascaraPattern(SkuUnit2.Pattern2 pattern) {
        if (mascaraUnit.isVisible()) {
            mascaraUnit.selectPattern(pattern);
        }
    }

    ColorPickerUnit getColorPicker() {
        return colorPicker;
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelMode() {
        return skuCallback;
    }

    static void logApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    // ---- what the eyelashes and mascara sub panels ask of the panel ----

    private boolean paletteUiVisible;
    /**
     * The palette last passed to selectEyelashSku; NONE before that and after resetPanelPalette.
     */
    private SkuUnit2.Palette panelPalette = SkuUnit2.Palette.NONE;
    private boolean editing;
    /**
     * Set by showDeleteBarrier and cleared by dismissDeleteMode.
     */
    private boolean deleteModeActive;
    private boolean extraDownloadOpened;

    /** The shared seek bar: the sub panels' units take their intensity from it. */
    final SeekBarUnit getIntensityRange() {
        return seekBar;
    }

    /** The brand and product views show the SKU of the sub type now shown. */
    final void updateSkuItems() {
        showFromTaskResult(getCurrentSku());
    }

    /** The eyelashes unit has a pattern selected. */
    final boolean isPatternSelected() {
        return eyelashUnit.hasSelection();
    }

    /** Whether the panel still shows the session's own item (nothing picked since it opened). */
    final boolean flushEvents() {
        // Returns the flag set in prepareTemplate from isSessionEmpty or through setFromOriginal.
        return isFromOriginal;
    }

    /** The palette GUID of the session's eyelashes entry, or "" without one. */
    final String shouldShowToolbar() {
        final DataEditCenter.DataEditItem item = getEditCenter().getEyeLashes();
        return item != null ? item.getPaletteGuid() : "";
    }

    /** The eyelashes unit shows a selection of its own. */
    final boolean resetEngineState() {
        return isEyelashActive();
    }

    /** A palette picked in the mascara list becomes the eyelashes unit's palette too. */
    final void selectEyelashSku(SkuUnit2.Palette palette) {
        // Unlike selectEyelashPalette, the eyelash unit takes the palette whether or not its list
        // is visible.
        panelPalette = palette;
        eyelashUnit.selectColor(palette);
    }

    final void setPaletteUiVisible(boolean visible) {
        paletteUiVisible = visible;
    }

    final boolean isColorPanelShown() {
        return paletteUiVisible;
    }

    /** The seek bar shows the session's intensity again, and shows while a unit has a selection. */
    final void refreshPanel() {
        // resetViewer sets the intensity before refreshControls decides whether the seek bar
        // shows.
        resetViewer();
        refreshControls();
    }

    final SkuUnit2.Palette getPanelPalette() {
        return panelPalette;
    }

    final void resetPanelPalette() {
        panelPalette = SkuUnit2.Palette.NONE;
    }

    /** The eyelashes list opens on "none": the session holds no eyelashes. */
    final boolean shouldSelectNone() {
        return isSessionEmpty();
    }

    final boolean isDeleteModeActive() {
        return deleteModeActive;
    }

    final void showDeleteBarrier(android.support.v7.widget.RecyclerView list, widget.BarrierView.OnBarrierTouchListener listener) {
        deleteModeActive = true;
    }

    final void dismissDeleteMode() {
        deleteModeActive = false;
    }

    final void setExtraDownloadOpened(boolean opened) {
        extraDownloadOpened = opened;
    }

    final String getCurrentPatternGuid() {
        return eyelashUnit.getSelectedPattern().getGuid();
    }

    final boolean isSkuLoaded() {
        return eyelashUnit.getSkuManager().isInitialized();
    }

    final boolean isBusy() {
        return eyelashUnit.getSkuManager().isApplying();
    }

    /** Loads the eyelashes unit's SKUs, then tells the listener. */
    final void waitForSkuLoaded(SkuUnit2.SkuPanelListener listener) {
        eyelashUnit.getSkuManager().load(false, listener);
    }

    final boolean isEditing() {
        return editing;
    }

    final void startEditing() {
        editing = true;
    }

    final void setSelectedPattern(SkuUnit2.Pattern2 pattern) {
        eyelashUnit.selectPattern(pattern);
    }

    /** The unit's listeners hear of its selection when applySelection; the seek bar shows while a unit has one. */
    final void applySku(SkuUnit2 sku, boolean applySelection) {
        if (applySelection) {
            sku.notifySelectionChanged();
        }
        refreshControls();
    }

    /** The brand and product views follow a changed selection. */
    final void onSelectionUpdated() {
        updateSkuItems();
    }

    final void clearPatternState() {
        // Clears the pattern GUID that setStatusGuids sets on each apply.
        StatusManager.getInstance().setPatternGuid("");
    }

    final void clearColorState() {
        StatusManager.getInstance().setPaletteGuid("");
    }

    /** The seek bar shows again when a unit has a selection. */
    final void refreshControls() {
        applyVisibility(!isNeitherActive());
    }

    /** A pattern picked while the panel is busy applies once the main thread is done with the current work. */
    final void addPendingAction(Runnable action) {
        // A new main-looper Handler is made for each call; the action runs after work already
        // queued on the main thread, even when called from the main thread.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(action);
    }
}
