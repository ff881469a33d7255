/*
 * Drives the foundation editing panel: a grid of palettes for the current SKU, an intensity
 * slider, an info bubble and a custom color picker all feed one skin toner item in the edit
 * center, which is then handed to the stylist to render. Palettes are fetched on a background
 * task, and the grid adapter is rebuilt only when the SKU differs from lastSku; otherwise only the
 * selection is restored. Selecting a palette, dragging the slider or changing picker colors all
 * end in refreshLayout, which builds a color, writes it through applyPalette and issues a style
 * request. Grid position 0 is the no-foundation entry: it clears the SKU selection, hides the
 * bubble and hides the slider. setupViews must run before setupColorPicker, because the picker is
 * linked to the slider that setupViews creates.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.foundation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.AsyncTaskBase;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.util.Collection;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UnitFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;

import widget.dialogs.BusyIndicatorDialog;

public class FaceFoundationPanel extends EditingSessionPanel {
    /**
     * Built when the field is initialised, but it reads skuUnit through getSkuUnit on each call,
     * so it returns the unit that setupViews assigns later.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new FoundationPanelListener(this);
    /**
     * Package-private so FoundationPanelListener can return it; assigned in setupViews.
     */
    SkuUnit2 skuUnit;
    /**
     * Replaced with a new instance each time refreshPalettes sees a different SKU; it stays
     * unassigned until the first such call.
     */
    private FaceFoundationAdapter adapter;
    private SeekBarUnit seekBar;
    private RecyclerView colorGridView;
    private ColorPickerUnit colorPickerUnit;
    private FoundationBubbleUnit bubbleUnit;
    private SkuUnit skuHelper;
    /**
     * SKU whose palettes the adapter currently holds; setting it to null forces the next
     * refreshPalettes call to rebuild the adapter.
     */
    private SkuMetadata lastSku;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_face_foundation, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views first, because setupColorPicker links the picker to the seekBar that setupViews
        // creates.
        this.setupViews();
        this.setupColorPicker();
    }

    @Override
    public void onItemIndexChanged(SkuUnit2 unit, int position) {
        super.onItemIndexChanged(unit, position);
        // Parsed as position == 0 || (adapter != null && isFirstItemSelected()), so the bubble
        // also hides when the adapter itself sits on the no-foundation entry.
        if (position == 0 || this.adapter != null && this.isFirstItemSelected()) {
            this.bubbleUnit.hideAll();
        } else {
            this.bubbleUnit.applyMetadata(unit.getSku());
        }

    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelMode() {
        return this.skuPanelListener;
    }

    /**
     * Called just before each user-driven change to the selection or intensity.
     */
    private static void trackApply() {
        YMKApplyBaseEvent.markApplied();
    }

    private void setupColorPicker() {
        // One handler is shared by onCompareStart and onCompareEnd, so hide acts on the same
        // comparison that show started.
        final ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerHost.Callback() {
            @Override
            public void onColorsChanged(List<YMKPrimitiveData.Color> colors) {
                // Commits with a full update and history, and resets the intensity mode to NORMAL
                // because keepMode is false.
                refreshLayout(true, true, false);
            }

            @Override
            public Completable onApply() {
                // Assumes a palette is selected; getPalette runs on the selected item with no null
                // check.
                SkuUnit2.Palette palette = adapter.getSelectedItem().getPalette();
                ColorEventTracker.getInstance().trackApply(palette.getSkuGuid(), palette.getGuid());
                return applyAndSave();
            }

            @Override
            public void onOpen() {
                // Stores the current colors before the picker shows, so buildEditCenter can later
                // find them under the palette's guid.
                ensureColorsApplied();
            }

            @Override
            public void onRefresh() {
                adapter.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                final SkuUnit2.Palette palette = adapter.getSelectedItem().getPalette();
                // The item comes from buildEditCenter, so it holds the stored custom colors of the
                // selected palette when there are any.
                DataEditCenter.SkinTonerData item = buildEditCenter().getSkinTonerItem();
                final List colors = item.getColors();
                // With no colors there is nothing to reset: no save, no tracking and no busy
                // session.
                if (!CollectionUtils.isEmpty((Collection) colors)) {
                    // Pushes the colors into the picker and enables it before the save reads the
                    // picker's selected color.
                    applyEditItem(item);
                    final BusySession busySession = getBusySession();
                    ColorEventTracker.getInstance().trackReset(palette.getSkuGuid(), palette.getGuid());
                    // The busy session closes on both success and error; the palette is re-applied
                    // with the first stored color only after the save completes on the scheduler
                    // passed to observeOn.
                    addDisposable(applyAndSave().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(busySession::close).subscribe(() -> {
                        // keepMode true keeps the current intensity mode; onColorsChanged then
                        // re-renders through refreshLayout.
                        applyPalette(palette, (YMKPrimitiveData.Color) colors.get(0), true);
                        onColorsChanged(colors);
                    }, (throwable) -> {
                        Log.error("FaceFoundationPanel", "[onReset] failed.", throwable);
                    }));
                }
            }

            @Override
            public void onOpenCamera() {
                // The palette data guid is sent as both the item guid and the palette guid extras.
                YMKPrimitiveData.ColorSample paletteData = adapter.getSelectedItem().getPalette().getData();
                FaceFoundationPanel panel = FaceFoundationPanel.this;
                panel.startActivity((new Intent(panel.getContext(), CameraActivity.class)).putExtra(panel.getResources().getString(R.string.BACK_TARGET_FINISH), true).putExtra("SkuType", panel.getBeautyMode().getFeatureType().toString()).putExtra("SkuGuid", skuUnit.getSku().getGuid()).putExtra("SkuItemGuid", paletteData.getGuid()).putExtra("PaletteGuid", paletteData.getGuid()));
            }

            @Override
            public void onCompareStart() {
                compareHandler.show(colorPickerUnit, buildEditCenter());
            }

            @Override
            public void onCompareEnd() {
                compareHandler.hide(colorPickerUnit);
            }

            Completable applyAndSave() {
                // The picker's selected color drives the slider, so its intensity becomes the
                // panel's intensity.
                YMKPrimitiveData.Color selectedColor = colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex());
                seekBar.setProgressValue(selectedColor.getIntensity());
                // Writes the picker colors back into the selected grid item so its cell redraws
                // with them.
                if (adapter.hasSelection()) {
                    adapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    adapter.notifyItemChanged(adapter.getSelectedPosition());
                }

                // Returns the Completable without subscribing; the callers decide when the save
                // runs.
                return PanelDataCenter.applyColorSample(adapter.getSelectedItem().getPalette().getData(), getEditCenter().getImageId(), getBeautyMode());
            }

            // Copy of the current edit state with the stored custom colors of the selected palette, if any.
            DataEditCenter buildEditCenter() {
                YMKPrimitiveData.ColorSample paletteData = adapter.getSelectedItem().getPalette().getData();
                DataEditCenter editCenter = new DataEditCenter(getEditCenter());
                // Lookup key is the palette guid plus the default pattern guid, the same key
                // ensureColorsApplied saves under.
                List<YMKPrimitiveData.Color> colors = CustomColorStore.getInstance().getColors(paletteData.getGuid(), YMKPrimitiveData.Pattern.DEFAULT.getGuid());
                if (!CollectionUtils.isEmpty((Collection) colors)) {
                    DataEditCenter.SkinTonerData item = editCenter.getSkinTonerItem();
                    item.setColors(colors);
                    // The overall intensity is taken from the first stored color.
                    item.setIntensity(colors.get(0).getIntensity());
                    editCenter.setSkinTonerItem(item);
                }

                return editCenter;
            }

            // Stores the current colors as custom colors unless the palette already has some.
            void ensureColorsApplied() {
                DataEditCenter.DataEditItem item = getEditCenter().getSkinTonerItem();
                // With no skin toner item in the edit center nothing is stored.
                if (item != null) {
                    if (!CustomColorStore.getInstance().contains(item.getPaletteGuid(), YMKPrimitiveData.Pattern.DEFAULT.getGuid())) {
                        List<YMKPrimitiveData.Color> colors = item.getColors();
                        // Each color receives the item's overall intensity before saving, so the
                        // stored colors carry it individually.
                        for (YMKPrimitiveData.Color color : colors) {
                            color.setIntensity(item.getIntensity());
                        }

                        CustomColorStore.Entry entry = (new CustomColorStore.Entry.Builder()).setBeautyMode(FaceFoundationPanel.this.getBeautyMode()).setPaletteGuid(item.getPaletteGuid()).setPatternGuid(YMKPrimitiveData.Pattern.DEFAULT.getGuid()).setColors(colors).build();
                        CustomColorStore.getInstance().save(entry);
                    }
                }
            }
        });
        // The slider is the only seek bar the picker drives.
        colorPickerUnit.setSeekBars(new SeekBarUnit[]{this.seekBar});
        // The picker starts from the existing skin toner item when there is one.
        if (this.getEditCenter().getSkinTonerItem() != null) {
            this.applyEditItem(this.getEditCenter().getSkinTonerItem());
        }

    }

    private void applyEditItem(DataEditCenter.SkinTonerData item) {
        // The picker is enabled only for an item with colors and a real SKU; applyPalette stores
        // NO_SKU_METADATA for the no-foundation entry, which disables it.
        if (!CollectionUtils.isEmpty((Collection) item.getColors()) && item.getSku() != SkuManager2.NO_SKU_METADATA) {
            this.colorPickerUnit.setColors(item.getColors());
            this.colorPickerUnit.setEnabled(true);
        } else {
            this.colorPickerUnit.setEnabled(false);
        }

    }

    private void setupViews() {
        this.colorGridView = (RecyclerView) this.findView(R.id.colorGridView);
        // With no item animator, cell changes are drawn at once.
        this.colorGridView.setItemAnimator(null);
        this.seekBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean tracking) {
                // Only user changes re-render here.
                if (fromUser) {
                    FaceFoundationPanel.trackApply();
                    // While dragging, tracking is true, so fullUpdate is false and a preview runs
                    // with no history or callback; on release, fullUpdate is true and history is
                    // recorded. commit stays false in both cases and the intensity mode is kept.
                    FaceFoundationPanel.this.refreshLayout(false, !tracking, true);
                }

            }
        };
        this.seekBar.setStopListener(UnitFactory.forEditView(this).setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        this.skuUnit = (new SkuUnit2.SkuUnitBuilder(this)).setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
            @Override
            public void onSeriesChange(SkuUnit2 unit, SkuMetadata metadata, boolean byUser) {
                // On a series change the palettes are reloaded with apply true, so the restored or
                // first palette is applied at once, and the picker is moved to the new SKU.
                FaceFoundationPanel.this.showFromTaskResult(unit);
                FaceFoundationPanel.this.refreshPalettes(true, false, null, FinishCallback.NO_OP);
                FaceFoundationPanel.this.colorPickerUnit.setSkuGuid(metadata.getGuid());
            }
        }).setSeekBar(0, this.seekBar).enableSeriesMenu().build();
        // Wraps the same SKU panel so its actions can be attached to each new adapter.
        this.skuHelper = new SkuUnit(this.skuUnit.getPanel());
        this.bubbleUnit = new FoundationBubbleUnit(this);
    }

    // Rebuilds the palette list when the SKU changed, then restores the selection.
    private void refreshPalettes(final boolean apply, final boolean resetIfEmpty, final DataEditCenter editCenter, final FinishCallback callback) {
        // When not applying, the slider is restored from the saved item's primary color intensity
        // before the selection is rebuilt.
        if (!apply && editCenter != null) {
            DataEditCenter.DataEditItem item = editCenter.getItem(BeautyMode.SKIN_TONER);
            if (item != null) {
                this.seekBar.setProgressValue(colorCount(item));
            }
        }

        final SkuMetadata currentSku = this.skuUnit.getSku();
        // A null lastSku never matches, so after reload or onDestroyView the adapter is always
        // rebuilt.
        if (!SkuMetadata.isSame(this.lastSku, currentSku)) {
            this.adapter = new FaceFoundationAdapter(this.getActivity());
            // The NONE cell is the no-foundation entry: tapping it clears the SKU palette and
            // hides the slider.
            this.adapter.setOnTriggerListener(FaceFoundationAdapter.ViewType.NONE.ordinal(), new ItemEventAdapter.OnTriggerListener() {
                @Override
                public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                    bubbleUnit.hideAll();
                    // Tapping the already selected cell does nothing beyond hiding the bubble.
                    if (holder.getItemPosition() != adapter.getSelectedPosition()) {
                        FaceFoundationPanel.trackApply();
                        selectItemAndReset(holder.getItemPosition(), false, true);
                    }

                    return true;
                }
            });
            this.adapter.setOnTriggerListener(FaceFoundationAdapter.ViewType.COLOR.ordinal(), new ItemEventAdapter.OnTriggerListener() {
                @Override
                public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                    // Returns false while no palettes have been loaded for a SKU, leaving the tap
                    // unhandled.
                    if (lastSku == null) {
                        return false;
                    } else {
                        bubbleUnit.applyMetadata(lastSku);
                        if (holder.getItemPosition() != adapter.getSelectedPosition()) {
                            FaceFoundationPanel.trackApply();
                            selectItem(holder.getItemPosition(), false, true);
                        }

                        return true;
                    }
                }
            });
            // The callback closes the panel's busy session once the fetch is done.
            AsyncHelper.addCallback(this.fetchPalettes(), new CloseOnDoneTask<List<SkuUnit2.Palette>>(this.getBusySession()) {
                @Override
                public void onSuccess(List<SkuUnit2.Palette> palettes) {
                    this.applyPalettes(palettes);
                }

                public void applyPalettes(List<SkuUnit2.Palette> palettes) {
                    adapter.setItems(skuUnit.getPalettes());
                    colorGridView.setAdapter(skuHelper.attachActions(adapter));
                    // lastSku is set only after the adapter is filled, so a call before then still
                    // sees the old SKU and rebuilds again.
                    lastSku = currentSku;
                    refreshSelection(apply, resetIfEmpty, editCenter);
                    // The caller's callback runs only after the selection has been restored.
                    callback.onFinished();
                }
            });
        } else {
            // Same SKU: the selection is restored and the callback runs synchronously.
            this.refreshSelection(apply, resetIfEmpty, editCenter);
            callback.onFinished();
        }

    }

    private void refreshSelection(boolean apply, boolean resetIfEmpty, DataEditCenter editCenter) {
        // The intensity mode is kept only if the saved item exists and its mode is enhanced.
        boolean keepMode = editCenter != null && editCenter.getSkinTonerItem() != null && editCenter.getSkinTonerItem().getIntensityMode().isEnhanced();
        // With resetIfEmpty and no saved skin toner item, the grid goes to the no-foundation entry
        // and the SKU palette is cleared.
        if (resetIfEmpty && (editCenter == null || editCenter.getSkinTonerItem() == null)) {
            this.selectItemAndReset(0, keepMode, apply);
        } else {
            // A palette not found in the grid gives -1, which becomes 0 and selects the
            // no-foundation entry without clearing the SKU palette.
            int position = this.adapter.indexOfPalette(this.skuUnit.getPalette());
            if (position == -1) {
                position = 0;
            }

            if (position >= 0) {
                this.selectItem(position, keepMode, apply);
            }
        }

        // The bubble shows the loaded SKU's metadata only for a real palette.
        if (this.isFirstItemSelected()) {
            this.bubbleUnit.hideAll();
        } else {
            this.bubbleUnit.applyMetadata(this.lastSku);
        }

    }

    @Override
    protected Completable prepareTemplate(TemplateItem templateItem) {
        // The Boolean task result becomes the apply flag for refreshing palettes.
        return this.runTask(this.skuUnit).flatMapCompletable((result) -> {
            return this.applyTemplateResult(result);
        });
    }

    private CompletableSource applyTemplateResult(Boolean apply) throws Exception {
        // Uses the current edit center so the slider and selection come from the template's
        // applied state.
        this.refreshPalettes(apply, false, this.getEditCenter(), () -> {
            this.onSessionReady();
        });
        // Completes at once; onSessionReady can run later, when a palette fetch finishes.
        return Completable.complete();
    }

    private void onSessionReady() {
        this.colorPickerUnit.setSkuGuid(this.skuUnit.getSku().getGuid());
        this.showFromTaskResult(this.skuUnit);
        if (this.isFirstItemSelected()) {
            // With the no-foundation entry selected, the panel is resumed.
            this.resumePanel();
        }

    }

    private ListenableFuture<List<SkuUnit2.Palette>> fetchPalettes() {
        // Bridges the task listener to a future so the result can be consumed through a callback.
        final SettableFuture future = SettableFuture.create();
        (new AsyncTaskBase<Void, Void, List<SkuUnit2.Palette>>() {
            @Override
            protected List<SkuUnit2.Palette> doInBackground(Void... params) throws Throwable {
                // Runs off the main thread because loading palettes may be slow.
                return skuUnit.getPalettes();
            }
        }).execute(new AsyncTaskBase.AsyncTaskListener<List<SkuUnit2.Palette>>() {
            @Override
            public void onSuccess(AsyncTaskBase<?, ?, List<SkuUnit2.Palette>> task, List<SkuUnit2.Palette> palettes) {
                future.set(palettes);
            }

            @Override
            public void onError(AsyncTaskBase<?, ?, List<SkuUnit2.Palette>> task, Throwable throwable) throws Throwable {
                Log.error("FaceFoundationPanel", "getPalettes", throwable);
                // The error is passed on through the future after being logged.
                future.setException(throwable);
            }
        }, new Void[0]);
        return future;
    }

    private boolean isFirstItemSelected() {
        // Position 0 is the no-foundation entry.
        return this.adapter.getSelectedPosition() == 0;
    }

    private void selectItem(int position, boolean keepMode, boolean apply) {
        // An invalid position changes nothing, not even the scroll.
        if (this.adapter.isValidPosition(position)) {
            this.adapter.setSelectedPosition(position);
            // The SKU unit's palette always follows the grid selection.
            this.skuUnit.setPalette(this.adapter.getItem(position).getPalette());
            if (apply) {
                // Applying a palette resets the slider to that palette's default intensity for
                // its colours.
                this.seekBar.setProgressValue(this.adapter.getItem(position).getPalette().getData().getColorIntensity());
                // Renders with commit, full update and history.
                this.refreshLayout(true, true, keepMode);
            }

            RecyclerViewScrollUtils.scrollToPosition(this.colorGridView, position);
        }

    }

    private void selectItemAndReset(int position, boolean keepMode, boolean apply) {
        this.adapter.isValidPosition(position);
        this.adapter.setSelectedPosition(position);
        // With no palette in the SKU unit, a later refreshSelection finds none and falls back to
        // position 0.
        this.skuUnit.clearSelection();
        if (apply) {
            this.refreshLayout(true, true, keepMode);
        }

        RecyclerViewScrollUtils.scrollToPosition(this.colorGridView, position);
        // Runs after the scroll and hides the slider.
        this.resetPanel();
    }

    private void resetPanel() {
        this.resumePanel();
        // The slider keeps its layout space but is hidden with no foundation selected.
        this.seekBar.setVisibility(View.INVISIBLE);
    }

    protected void reload() {
        // apply false and a null edit center: the adapter is rebuilt and the selection follows the
        // SKU unit's palette without rendering.
        this.lastSku = null;
        this.refreshPalettes(false, false, null, FinishCallback.NO_OP);
    }

    // The bubble's touch asks nothing more of the panel: nothing in the project holds a reaction.
    void onBubbleCancelled() {
    }

    @Override
    public void updateStylist(ImageStateChangedEvent event) {
        super.updateStylist(event);
        SessionState state = event.getSessionState();
        // Only undo or redo restores the SKU unit; other state changes just reach the base class.
        if (event.isUndoRedo()) {
            // The panel reloads only after the SKU unit has restored the session state; errors are
            // logged.
            this.addDisposable(this.skuUnit.restoreState(state).subscribe(() -> {
                this.onSessionStateLoaded(state);
            }, com.pf.common.rx.MainScheduler.ERROR_CONSUMER));
        }
    }

    private void onSessionStateLoaded(SessionState state) throws Exception {
        this.showFromTaskResult(this.skuUnit);
        // resetIfEmpty is true, so a restored state without a skin toner item goes back to the
        // no-foundation entry.
        this.refreshPalettes(false, true, state.getDataEditCenter(), FinishCallback.NO_OP);
    }

    @Override
    public void onDestroyView() {
        // Clearing lastSku makes the next view rebuild its adapter and grid.
        this.lastSku = null;
        super.onDestroyView();
    }

    private static int colorCount(DataEditCenter.DataEditItem item) {
        // Returns the primary color's intensity, which is the value shown on the slider.
        return item.getPrimaryColor().getIntensity();
    }

    private void refreshLayout(boolean commit, boolean fullUpdate, boolean keepMode) {
        int position = this.adapter.getSelectedPosition();
        SkuUnit2.Palette palette;
        YMKPrimitiveData.Color color;
        // Positions 0 and -1 both take the NONE branch, rendering a zero color at intensity 0.
        if (position > 0) {
            palette = this.adapter.getItem(position).getPalette();
            List<YMKPrimitiveData.Color> colors = PanelDataCenter.getColors(palette.getData());
            // The palette's first color is copied and takes the slider value; for example, a
            // slider at 60 gives intensity 60.
            color = new YMKPrimitiveData.Color(colors.get(0));
            color.setIntensity(this.seekBar.getProgress());
        } else {
            palette = SkuUnit2.Palette.NONE;
            color = new YMKPrimitiveData.Color(0);
            color.setIntensity(0);
        }

        this.showFromTaskResult(this.skuUnit);
        // An enabled picker overrides the palette color with its first color, which keeps its own
        // intensity.
        if (this.colorPickerUnit.isEnabled()) {
            YMKPrimitiveData.Color customColor = new YMKPrimitiveData.Color(this.colorPickerUnit.getColors().get(0));
            customColor.setIntensity(this.colorPickerUnit.getColors().get(0).getIntensity());
            this.applyPalette(palette, customColor, keepMode);
        } else {
            this.applyPalette(palette, color, keepMode);
            // After writing the new item, the picker's enabled state is recomputed from it.
            this.applyEditItem(this.getEditCenter().getSkinTonerItem());
        }

        // A full update records history and uses the stylist's default callback; otherwise only
        // the apply runs, with no callback.
        BeautifierTaskInfo taskInfo = fullUpdate ? BeautifierTaskInfo.builder().withFullUpdate().apply().withHistory().build() : BeautifierTaskInfo.builder().apply().build();
        this.applyStyle((new Stylist.StyleRequest.Builder(new DataEditCenter(this.getEditCenter()), taskInfo)).setCallback(fullUpdate ? Stylist.getInstance().defaultCallback : null).setCommit(commit).build());
    }

    private void applyPalette(SkuUnit2.Palette palette, YMKPrimitiveData.Color color, boolean keepMode) {
        // The no-foundation entry stores NO_SKU_METADATA, whatever palette was passed.
        DataEditCenter.SkinTonerData item = new DataEditCenter.SkinTonerData(!this.isFirstItemSelected() ? palette.getSkuInfo() : SkuManager2.NO_SKU_METADATA);
        item.setPaletteGuid(palette.getGuid());
        item.setColor(color);
        item.setIntensity(color.getIntensity());
        // keepMode carries over the existing intensity mode; otherwise it becomes NORMAL.
        item.setIntensityMode(keepMode && this.getEditCenter().getSkinTonerItem() != null ? this.getEditCenter().getSkinTonerItem().getIntensityMode() : YMKPrimitiveData.FoundationIntensityMode.NORMAL);
        this.getEditCenter().setSkinTonerItem(item);
    }

    // Raises the intensity by one step of 20, capped at 100.
    void increaseIntensity() {
        int intensity = this.seekBar.getProgress();
        // For example, 90 becomes 110 and is capped at 100; at 100 or above nothing changes and
        // nothing is rendered.
        if (intensity < 100) {
            intensity += 20;
            intensity = Math.min(intensity, 100);
            this.seekBar.setProgressValue(intensity);
            this.refreshLayout(true, true, false);
        }

    }

    /**
     * Runs when refreshPalettes finishes, either synchronously or after the palette fetch.
     */
    private interface FinishCallback {
        FinishCallback NO_OP = new FinishCallback() {
            @Override
            public void onFinished() {
            }
        };

        void onFinished();
    }

    /**
     * Closes the given busy session in onComplete.
     */
    private abstract static class CloseOnDoneTask<Result> extends ResultCallback2<Result> {
        final BusySession busySession;

        CloseOnDoneTask(BusySession busySession) {
            this.busySession = busySession;
        }

        @Override
        public void onComplete() {
            this.busySession.close();
        }
    }
}
