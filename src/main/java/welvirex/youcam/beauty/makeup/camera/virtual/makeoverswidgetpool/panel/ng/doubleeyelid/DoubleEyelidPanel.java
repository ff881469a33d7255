/*
 * Runs the double-eyelid editing panel, where the user picks a pattern and sets its intensity, and
 * keeps the edit data, the pattern list and the seek bar in step. On start it builds the seek bar
 * and the pattern list, then restores the selection and intensity from the edit center's EditData.
 * setupNewColorPicker creates that EditData if there is none, and every later step changes it in
 * place. A pattern tap or a slider move writes the pattern guid and intensity into it, then
 * applyStyle sends a render request to Stylist. Undo and redo read the EditData back into the list
 * and slider.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.doubleeyelid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UnitFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;

import widget.dialogs.BusyIndicatorDialog;

public class DoubleEyelidPanel extends EditingSessionPanel {

    private RecyclerView patternList;
    private DoubleEyelidPatternAdapter patternAdapter;
    /**
     * Set once, before createTemplate runs; when true, updateCompareButton keeps the default
     * slider value of 50 instead of restoring a stored intensity.
     */
    private boolean isNewData;
    private SeekBarUnit intensitySeekBar;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.DOUBLE_EYELID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_double_eyelid, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be read before createTemplate, because updateCompareButton calls
        // setupNewColorPicker, which fills in edit data when it is missing.
        isNewData = getEditCenter().getEditData() == null;

        createTemplate();
    }

    @Override
    protected io.reactivex.Completable prepareTemplate(TemplateItem item) {
        // The runnable runs only when the Completable is subscribed, so template data is applied
        // then, not when prepareTemplate is called.
        return io.reactivex.Completable.fromRunnable((Runnable) () -> applyTemplateData(item));
    }

    private void applyTemplateData(TemplateItem item) {
        // An empty pattern id is skipped. Otherwise the list selection is set first, and the
        // adapter's selection is then applied; rendering happens only if applyPattern reports a
        // change.
        if (!TextUtils.isEmpty(item.getPatternId())) {
            selectPattern(item.getPatternId());
            if (applyPattern(patternAdapter.getSelectedPatternId())) {
                applyStyle(true, true);
            }
        }
    }

    private void createTemplate() {
        // The seek bar and the adapter must both exist before updateCompareButton, which calls
        // selectPattern and may set the slider, so this order is required.
        resetViewer();
        setupButtons();
        updateCompareButton();
    }

    private void resetViewer() {
        intensitySeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean fromThumbSlide) {
                Log.debug("DoubleEyelidPanel", "[onProgressChanged]"
                        + " progress:" + progress + " fromUser:" + fromUser + " isTracking:" + fromThumbSlide);

                // Only user moves re-render, so setProgressValue calls from this class do not
                // trigger a render. While the thumb is dragged the render is preview only; other
                // user changes also record history.
                if (fromUser) {
                    applyVisibility(progress);
                    applyStyle(false, !fromThumbSlide);
                }
            }
        };

        intensitySeekBar.setStopListener(UnitFactory.forEditView(this)
                .setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());
        // default intensity
        intensitySeekBar.setProgressValue(50);
    }

    private void setupButtons() {
        this.patternList = (RecyclerView) findView(R.id.theGridView);

        patternAdapter = new DoubleEyelidPatternAdapter(this, patternList);

        final ItemEventAdapter.OnTriggerListener onTriggerListener = new ItemEventAdapter.OnTriggerListener() {

            @Override
            public boolean onTrigger(@NonNull ItemEventAdapter.BaseViewHolder holder) {
                // Runs before setSelectedPosition, so it compares the previous selection with the
                // tapped item. Going from "" to a real guid resets the slider to 50; a null
                // previous selection does not count as empty.
                if (isPatternChanged(patternAdapter.getSelectedPatternId(),
                        patternAdapter.getItem(holder.getItemPosition()).getGuid())) {
                    intensitySeekBar.setProgressValue(50);
                }

                patternAdapter.setSelectedPosition(holder.getItemPosition());

                // A tap on the already applied pattern makes applyPattern return false, so neither
                // the slider visibility nor the image is updated.
                if (applyPattern(patternAdapter.getSelectedPatternId())) {
                    selectPattern(patternAdapter.getSelectedPatternId());
                    applyStyle(true, true);
                }

                return true;
            }
        };

        // The None cell and the pattern cells share one listener.
        patternAdapter.setOnTriggerListener(DoubleEyelidPatternAdapter.ViewType.NONE.ordinal(), onTriggerListener);
        patternAdapter.setOnTriggerListener(DoubleEyelidPatternAdapter.ViewType.PATTERN.ordinal(), onTriggerListener);

        patternList.setAdapter(patternAdapter);
    }

    private void updateCompareButton() {
        final DataEditCenter.EditData colorPicker = setupNewColorPicker();

        // Restores the list selection and slider visibility from the edit data, which is a blank
        // entry on a new session.
        selectPattern(colorPicker.getPatternGuid());

        if (!isNewData) {
            intensitySeekBar.setProgressValue((int) colorPicker.getIntensity());
        }
    }

    // True when switching from no pattern to an actual pattern.
    private static boolean isPatternChanged(final String previousPatternId, final String newPatternId) {
        return isEmptyPattern(previousPatternId) && !isEmptyPattern(newPatternId);
    }

    private static boolean isEmptyPattern(final String id) {
        // Only the exact empty string counts as no pattern; null does not.
        return "".equals(id);
    }

    /**
     * Creates the shared EditData on first use, with an empty pattern, intensity 0 and black
     * color, and stores it in the edit center. Callers then change that same object.
     */
    private DataEditCenter.EditData setupNewColorPicker() {
        final DataEditCenter dataEditCenter = getEditCenter();
        DataEditCenter.EditData colorPicker = dataEditCenter.getEditData();

        if (colorPicker == null) {
            colorPicker = new DataEditCenter.EditData(
                    "",
                    0f,
                    new YMKPrimitiveData.Color(Color.BLACK));

            dataEditCenter.setEditData(colorPicker);
        }
        return colorPicker;
    }

    private boolean applyPattern(final String selectedPatternID) {
        final DataEditCenter.EditData colorPicker = setupNewColorPicker();

        // Returns false without changes when the edit data already holds this pattern.
        if (selectedPatternID.equals(colorPicker.getPatternGuid())) {
            return false;
        }

        colorPicker.setPatternGuid(selectedPatternID);

        // Example: choosing None stores "" and intensity 0; choosing a pattern while the slider
        // shows 50 stores intensity 50.
        final int progressValue = !isEmptyPattern(selectedPatternID) ? intensitySeekBar.getProgress()
                : 0;

        applyVisibility(progressValue);

        return true;
    }

    private void applyVisibility(int intensityProgress) {
        final DataEditCenter.EditData colorPicker = setupNewColorPicker();

        // The color's intensity and the EditData's intensity are set to the same value.
        colorPicker.getColor().setIntensity(intensityProgress);
        colorPicker.setIntensity(intensityProgress);
    }

    private void applyStyle(boolean needReset, final boolean applyIntensity) {
        // History is recorded only when applyIntensity is true; otherwise the request only updates
        // the preview.
        final BeautifierTaskInfo info = applyIntensity ? BeautifierTaskInfo.builder().withPreview().withHistory().build()
                : BeautifierTaskInfo.builder().withPreview().build();

        // Queued tasks are cleared first, so the new request does not wait behind older ones.
        Stylist.getInstance().clearTasks();

        applyStyle(new Stylist.StyleRequest.Builder(new DataEditCenter(getEditCenter()), info)
                .needReset(needReset)
                .setCallback(Stylist.getInstance().defaultCallback)
                .build());
    }

    private void selectPattern(String patternId) {
        // The slider is hidden for the None pattern.
        final int show = isEmptyPattern(patternId) ? View.INVISIBLE : View.VISIBLE;
        intensitySeekBar.setVisibility(show);

        int position = patternAdapter.indexOfGuid(patternId);

        // A guid that is not in the list clears the selection instead of scrolling.
        if (position < 0) {
            patternAdapter.clearSelection();
        } else {
            patternAdapter.setSelectedPosition(position);

            RecyclerViewScrollUtils.scrollToPosition(patternList, position);
        }
    }

    @Override
    public void onImageStateChanged(@NonNull ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        // Only undo and redo events resync the list and slider from the edit data.
        final boolean imageUpdated = event.isUndoRedo();

        if (!imageUpdated) {
            return;
        }

        final DataEditCenter.EditData colorPicker = setupNewColorPicker();

        selectPattern(colorPicker.getPatternGuid());
        intensitySeekBar.setProgressValue((int) colorPicker.getIntensity());
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelMode() {
        return skuListener;
    }

    /**
     * Sends a page-view event for the double-eyelid feature when shown. Reset does nothing, and no
     * SKU unit is supplied.
     */
    private final SkuPanel.SkuPanelListener skuListener = new EditingSessionPanel.SkuTaskListener() {
        @Override
        public void onShow() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.DoubleEyelid).send();
        }

        @Override
        public void onReset() {
        }

        @Nullable
        @Override
        public SkuUnit2 getSkuUnit() {
            return null;
        }
    };
}
