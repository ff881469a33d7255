/*
 * Base for beauty panels driven by a single slider. It inflates the slider layout, binds a
 * SeekBarUnit to one edit-center value and sends a style request whenever the user drags.
 * Subclasses map the slider's int to a DataEditCenter field through readValue and writeValue, and
 * supply the Styler and a page-view tracking call. onActivityCreated builds the slider, registers
 * a flag observer and applies once at full quality; onDestroyView removes the observer. Undo and
 * redo events push the restored value back into both the slider and the panel's edit center.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageViewer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UnitFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;

import widget.dialogs.BusyIndicatorDialog;

public abstract class BeautifierPanel extends EditingSessionPanel {

    /**
     * Protected so SeekBarPanel can install its own two-way unit in initSeekBar.
     */
    protected SeekBarUnit seekBarUnit;
    /**
     * Created in initPanel; it enables or disables the slider when the experience-mode flag
     * changes.
     */
    private FlagListener flagListener;
    protected ImageViewer imageViewer;

    /**
     * Returned from getSkuPanelMode; each onShow sends the subclass's page-view event.
     */
    private final SkuPanel.SkuPanelListener skuPanelItemListener =
            new SkuPanel.SkuPanelItemListener() {

                @Override
                public void onShow() {
                    trackFeatureView();
                }
            };

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyGlobalTask() {
        // Marks the edit center unmodified before delegating; the returned future comes from the
        // base class.
        getEditCenter().setModified(false);
        return super.applyGlobalTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_beautifier_slider, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initPanel creates flagListener and the slider, so it must run before registration and
        // before the first apply. The first apply is full quality and is not marked skipHistory.
        initPanel();
        registerFlagListener();
        applyTask(false, false);
    }

    @Override
    public void updateStylist(ImageStateChangedEvent event) {
        super.updateStylist(event);
        SessionState sessionState = event.getSessionState();
        // Only undo and redo reach the slider; other state changes leave it alone.
        if (!event.isUndoRedo()) {
            return;
        }

        // Reads from the restored session's edit center, truncates to int, and writes into the
        // panel's edit center so the next drag starts from the restored value.
        int value = (int) readValue(sessionState.getDataEditCenter());
        applySliderValue(value);
        writeValue(getEditCenter(), value);
    }

    private void initPanel() {
        flagListener = new FlagListener();
        initSeekBar();
        imageViewer = getImageViewer();
    }

    protected abstract void trackFeatureView();

    protected abstract Stylist.Styler getStyleType();

    protected abstract float readValue(DataEditCenter dataEditCenter);

    protected abstract void writeValue(DataEditCenter dataEditCenter, int value);

    /**
     * SeekBarPanel overrides this to convert the value to a progress position first.
     */
    protected void applySliderValue(int value) {
        seekBarUnit.setProgressValue(value);
    }

    protected void initSeekBar() {
        seekBarUnit =
                new SeekBarUnit.FirstSeekBarUnit(getView()) {
                    @Override
                    protected void onProgressChanged(
                            int progressValue, boolean isTouch, boolean isStop) {
                        // Changes that do not come from touch neither write nor apply.
                        if (isTouch) {
                            if (!BeautifierPanel.this.canApply()) {
                                return;
                            }
                            logApplyEvent();
                            writeValue(getEditCenter(), progressValue);
                            // preview is !isStop: while dragging, a low-quality pass that skips
                            // history runs; on release, a full-quality pass runs.
                            applyTask(false, !isStop);
                        }
                    }
                };

        seekBarUnit.setStopListener(
                UnitFactory.forEditView(this).setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());

        // Reading, showing and writing back stores the normalized value. For example, a stored -1
        // in a subclass that rejects negatives reads as 0, and 0 is written.
        float currentValue = readValue(getEditCenter());

        seekBarUnit.setProgressValue((int) currentValue);

        writeValue(getEditCenter(), (int) currentValue);
    }

    /** Sliders apply only while the photo's state is ready (no save or load running). */
    boolean canApply() {
        return BeautifierHolder.isReady();
    }

    static void logApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * isVenus goes to setVenusMode. The request is built around a DataEditCenter constructed from
     * the panel's edit center, with the subclass's Styler.
     */
    final void applyTask(boolean isVenus, boolean preview) {
        BeautifierTaskInfo.Builder taskInfoBuilder;
        // Both branches request a full update; only the preview lowers quality and skips history.
        if (preview) {
            taskInfoBuilder = BeautifierTaskInfo.builder().lowQuality().withFullUpdate().skipHistory();
        }
        else {
            taskInfoBuilder = BeautifierTaskInfo.builder().withFullUpdate();
        }
        applyStyle(new Stylist.StyleRequest.Builder(new DataEditCenter(this.getEditCenter()), taskInfoBuilder.build())
                .setVenusMode(isVenus)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .setStyler(getStyleType())
                .build());
    }

    @Override
    public void onDestroyView() {
        // Removes the observer added in onActivityCreated.
        unregisterFlagListener();
        super.onDestroyView();
    }

    private void registerFlagListener() {
        StatusManager.getInstance().addFlagObserver(flagListener);
    }

    private void unregisterFlagListener() {
        StatusManager.getInstance().removeFlagObserver(flagListener);
    }

    /**
     * seekBarUnit must exist before this observer fires, which the registration order ensures.
     */
    private class FlagListener implements StatusManager.FlagObserver {
        @Override
        public void onFlagChanged(boolean isExperienceMode) {
            seekBarUnit.setEnabled(!isExperienceMode);
        }
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelMode() {
        return skuPanelItemListener;
    }
}
