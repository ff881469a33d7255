/*
 * Base panel for effects that are only on or off, each shown as a single switch. On activity
 * creation it wires the switch and registers a status-flag observer. It then loads the stored
 * value, or clears it when the edit center has none, and an undo or redo event repeats that
 * choice. Toggling marks a look as applied, saves the new value and requests a style pass with a
 * busy indicator. While the status flag is on the switch cannot be clicked, and the observer is
 * removed in onDestroyView.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.toggles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SwitchButtonUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;

import widget.dialogs.BusyIndicatorDialog;

abstract class BaseTogglePanel extends EditingSessionPanel {
    private SwitchButtonUnit unitSwitch;
    /**
     * Holds the last value from onToggled and is written nowhere else.
     */
    private boolean unitEnabled;
    private StatusListener statusListener;
    /**
     * Returned by getSkuPanelMode. A global apply calls the subclass's resetViewer.
     */
    private final SkuPanel.SkuPanelListener skuListener = new SkuPanel.SkuPanelItemListener() {
        @Override
        public void onGlobalApplied() {
            BaseTogglePanel.this.resetViewer();
        }
    };

    public BaseTogglePanel() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_beautify_switch, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup must run before registration, because setupColorPickerButton creates
        // statusListener and unitSwitch. Registering first would add a null observer, and
        // loadState or clearState would then find no switch.
        this.setupColorPickerButton();
        this.registerStatusListener();
        if (this.hasState(this.getEditCenter())) {
            this.loadState(this.getEditCenter());
        } else {
            this.clearState(this.getEditCenter());
        }

    }

    @Override
    public void updateStylist(ImageStateChangedEvent event) {
        super.updateStylist(event);
        SessionState sessionState = event.getSessionState();
        if (event.isUndoRedo()) {
            // Presence is tested on the event's session edit center, but loading and clearing act
            // on the panel's own edit center.
            if (!this.hasState(sessionState.getDataEditCenter())) {
                this.clearState(this.getEditCenter());
            } else {
                this.loadState(this.getEditCenter());
            }

        }
    }

    protected void setUnitChecked(boolean isChecked) {
        // This may run only after setupColorPickerButton has created unitSwitch. Before that, the
        // call throws NullPointerException.
        this.unitSwitch.setButtonActivated(isChecked);
    }

    private void setupColorPickerButton() {
        this.statusListener = new StatusListener();
        // The subclass decides the manual button's visibility, as an Android View visibility
        // constant.
        this.findView(R.id.editingManualButton).setVisibility(this.manualButtonVisibility());
        this.unitSwitch = new SwitchButtonUnit(this.findView(R.id.unit_switch_button_container)) {
            @Override
            public void onToggled(boolean isChecked) {
                // The look is marked as applied before the new value is saved. The style pass then
                // renders the saved value.
                BaseTogglePanel.saveLookState();
                BaseTogglePanel.this.unitEnabled = isChecked;
                BaseTogglePanel.this.saveState(BaseTogglePanel.this.getEditCenter(), BaseTogglePanel.this.unitEnabled);
                BaseTogglePanel.this.setupQuickLaunch();
            }
        };
    }

    private void setupQuickLaunch() {
        // The request is built on a new DataEditCenter made from the current one. It takes its
        // task info from updateCompareButton and its styler from setupButtons, and shows a busy
        // dialog with the processing text.
        applyStyle( (new Stylist.StyleRequest.Builder(new DataEditCenter(this.getEditCenter()), this.updateCompareButton())).setShowBusy(true).setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId).setStyler(this.setupButtons()).build());
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyGlobalTask() {
        // The modified flag is cleared before the base starts the global task.
        this.getEditCenter().setModified(false);
        return super.applyGlobalTask();
    }

    @Override
    public void onDestroyView() {
        // Unregisters the flag observer before the view is torn down.
        this.shouldShowToolbar();
        super.onDestroyView();
    }

    private void registerStatusListener() {
        StatusManager.getInstance().addFlagObserver(this.statusListener);
    }

    private void shouldShowToolbar() {
        StatusManager.getInstance().removeFlagObserver(this.statusListener);
    }

    private void setUnitActive(boolean active) {
        this.unitSwitch.setButtonClickable(active);
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelMode() {
        return this.skuListener;
    }

    private static void saveLookState() {
        YMKApplyBaseEvent.markApplied();
    }

    // visibility of the manual editing button
    abstract int manualButtonVisibility();

    abstract void resetViewer();

    abstract Stylist.Styler setupButtons();

    abstract BeautifierTaskInfo updateCompareButton();

    abstract void loadState(DataEditCenter dataEditCenter);

    abstract void saveState(DataEditCenter dataEditCenter, boolean selected);

    abstract void clearState(DataEditCenter dataEditCenter);

    abstract boolean hasState(DataEditCenter dataEditCenter);

    private class StatusListener implements StatusManager.FlagObserver {
        private StatusListener() {
        }

        @Override
        public void onFlagChanged(boolean isOn) {
            // When the flag is on, the switch is made unclickable, and it becomes clickable again
            // when the flag turns off.
            BaseTogglePanel.this.setUnitActive(!isOn);
        }
    }
}
