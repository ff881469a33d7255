/*
 * Replaces the base slider with a two-way unit. Progress is converted to a value with
 * SliderValueConverter before it is stored or shown, and stored values are converted back when the
 * bar is set. Each touch change first subscribes to the subclass's createTaskObservable. Only
 * after that Single terminates does the regular applyTask run. Each subscription is handed to
 * addDisposable.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider;

import com.pf.common.rx.MainScheduler;
import io.reactivex.Single;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UnitFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ColorUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SliderValueConverter;


import widget.dialogs.BusyIndicatorDialog;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * Base for two-way sliders: the bar spans 0..200 with 0 in the middle, and values are converted to
 * and from progress with SliderValueConverter.
 */
public abstract class SeekBarPanel extends BeautifierPanel {

    @Override
    protected void initSeekBar() {
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progressValue, boolean isTouch, final boolean isStop) {
                if (isTouch) {
                    if (!SeekBarPanel.this.canApply()) {
                        return;
                    }
                    logApplyEvent();
                    // The bar position is converted before it is stored, so the edit center holds
                    // the signed value, not raw progress.
                    writeValue(getEditCenter(), SliderValueConverter.toValue(progressValue));
                    addDisposable(
                            createTaskObservable()
                                    .doFinally(new io.reactivex.functions.Action() {
                                        @Override
                                        public void run() throws Exception {
                                            applyTask(false, !isStop);
                                        }
                                    })
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), MainScheduler.ERROR_CONSUMER));
                }
            }

            @Override
            protected void setProgressText(int progressValue) {
                // The label shows the converted value rather than the raw bar position.
                super.setProgressText(SliderValueConverter.toValue(progressValue));
            }
        };

        seekBarUnit.setStopListener(
                UnitFactory.forEditView(this).setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());

        float currentValue = readValue(getEditCenter());

        // Passes a color resource to setZeroTextVisible.
        seekBarUnit.setZeroTextVisible(ColorUtils.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        seekBarUnit.setMax(200);
        // The stored value is converted to a bar position before display, the reverse of the
        // conversion used on touch.
        seekBarUnit.setProgressValue(SliderValueConverter.toProgress((int) currentValue));

        // Writes back the truncated, normalized value read above, as the base class does.
        writeValue(getEditCenter(), (int) currentValue);

    }

    @Override
    protected void applySliderValue(int value) {
        seekBarUnit.setProgressValue(SliderValueConverter.toProgress(value));
    }

    /**
     * The returned Single must terminate, with success or error, or applyTask in doFinally is
     * reached only on disposal.
     */
    protected abstract Single<BeautifierTaskInfo> createTaskObservable();
}
