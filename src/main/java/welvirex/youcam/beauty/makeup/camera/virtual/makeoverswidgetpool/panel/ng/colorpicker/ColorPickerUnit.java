/*
 * Provides the colour-editing unit that makeup editing panels and live fragments embed. The static
 * factories return either a working implementation bound to the host fragment's view or a shared
 * do-nothing instance, and the choice is read from the colour-picker SKU downloader on each call.
 * The implementation keeps the palette in a PaletteState and mirrors it into a ColorPickerWidget
 * and a ColorPickerAdjuster. Each finished edit goes through the ColorPickerHost callbacks as Rx
 * tasks, which are tied to the Target's disposables and busy session. One static field records the
 * picker that is open, so isVisible and dismiss can reach it from outside. EditCompareHandler
 * swaps original colours into the unit while a compare bitmap is shown, and static helpers parse
 * deep-link extras, confirm leaving, and match console environment names.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.pf.common.android.DeviceUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.Singles;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.compare.CompareFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;

import widget.dialogs.AlertDialog;

/**
 * The color picker unit for panels. The unit consists of:<br/>
 * <ul>
 * <li>the pinned color picker in the panel</li>
 * <li>the dialog containing the picker, top camera button, the compare button, etc.</li>
 * </ul>
 * The callbacks should be set. They will be used in the callbacks of the unit.
 *
 */
public abstract class ColorPickerUnit
{
    /**
     * Use the new color picker or not.
     */
    private static boolean useNewPicker()
    {
        // Both create factories branch on this value, and it is read on every call, so two units
        // created at different times can differ in kind.
        return SkuDownloader.ColorPickerSkuDownloader.isDownloading();
    }

    /**
     * Create the instance.
     *
     * @param panel
     *          The panel.
     * @param host
     *          The callbacks.
     * @return The NO_OP instance for LEGACY color picker or {@link ColorPickerImpl}.
     */
    public static ColorPickerUnit create(EditingSessionPanel panel, ColorPickerHost host)
    {
        // The fallback is the single shared NO_OP, so callers can call every method without null
        // checks; its getters return an empty list, false, 0 or null.
        return useNewPicker() ? new ColorPickerImpl(panel, host) : NO_OP;
    }

    /**
     * Create the instance.
     *
     * @param fragment
     *          The live fragment.
     * @param host
     *          The callbacks.
     * @return The NO_OP instance for LEGACY color picker or {@link ColorPickerImpl}.
     */
    public static ColorPickerUnit create(LiveBaseFragment fragment, ColorPickerHost host)
    {
        // Same choice as the panel factory, but the implementation is wrapped in a
        // LiveMakeupTarget, whose setPanelVisibility does nothing.
        return useNewPicker() ? new ColorPickerImpl(fragment, host) : NO_OP;
    }

    /**
     * The private constructor limits subclasses to the nested ColorPickerImpl and the anonymous
     * NO_OP.
     */
    private ColorPickerUnit()
    {
    }

    /**
     * Logic to handle the compare movement for the new color picker.
     *
     */
    public static class EditCompareHandler
    {
        /**
         * Initialize.
         *
         * @param panel
         *          The panel.
         */
        public EditCompareHandler(EditingSessionPanel panel)
        {
            // show and hide read the fragment manager, beauty mode and edit activity from this
            // panel each time they are called, not once here.
            this.panel = panel;
        }

        /**
         * Show the compare effect.
         *
         * @param colorPicker
         *          The unit.
         * @param dataEditor
         *          The data editor. If it is null, don't show compare.
         */
        public void show(ColorPickerUnit colorPicker, DataEditCenter dataEditor)
        {
            // The edit item for the panel's beauty mode supplies the colours shown during the
            // compare.
            FragmentManager fm = panel.getFragmentManager();
            DataEditCenter.DataEditItem dataEditItem =
                    dataEditor != null ? dataEditor.getItem(panel.getBeautyMode()) : null;

            // If any piece is missing, the method returns before touching the unit, so no colours
            // are swapped and a later hide finds compareFragment null and also returns early.
            if (fm == null || dataEditor == null || dataEditItem == null)
            {
                return;
            }

            showCompare(colorPicker, dataEditor, fm, dataEditItem.getColors());
        }

        /**
         * Show the compare effect.
         *
         * @param colorPicker
         *          The unit.
         * @param dataEditor
         *          The data editor. If it is null, don't show compare.
         * @param originalColors
         *          The original colors in the compare.
         */
        public void show(ColorPickerUnit colorPicker, DataEditCenter dataEditor, List<YMKPrimitiveData.Color> originalColors)
        {
            FragmentManager fm = panel.getFragmentManager();

            // Unlike the other overload, the edit item is only checked to exist; the caller's
            // originalColors are shown in place of the item's colours.
            if (fm == null || dataEditor == null || dataEditor.getItem(panel.getBeautyMode()) == null)
            {
                return;
            }

            showCompare(colorPicker, dataEditor, fm, originalColors);
        }

        private void showCompare(ColorPickerUnit unit, DataEditCenter dataEditor, FragmentManager fm, List<YMKPrimitiveData.Color> colors)
        {
            final ColorPickerUnit colorPicker = unit;
            // Snapshots the colours the unit holds now, before they are overwritten, so hide can
            // put them back.
            pendingColors = ImmutableList.copyOf(unit.getColors());
            // On ColorPickerImpl, setColors also reapplies the selected swatch to the adjuster
            // when the index is in range, so the adjuster shows the compared colour as well; on
            // NO_OP it does nothing.
            unit.setColors(colors);

            FragmentTransaction ft = fm.beginTransaction();
            compareFragment = new CompareFragment();
            // The compare bitmap comes from a future turned into a Single and is delivered on the
            // main thread; the subscription is kept so hide can cancel a render still in progress.
            bitmapDisposable = Singles.fromFuture(Stylist.getInstance().createBitmap(true, dataEditor), CallingThread.ANY)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            bitmap -> onCompareBitmap(colorPicker, bitmap),
                            EditCompareHandler::onCompareBitmapError
                    );

            // Puts the fragment into the compareView container. commitAllowingStateLoss lets the
            // transaction proceed even after the activity has saved its state.
            ft.replace(R.id.compareView, compareFragment);
            ft.commitAllowingStateLoss();
        }

        private void onCompareBitmap(ColorPickerUnit colorPicker, Bitmap bitmap) throws Exception
        {
            // The bitmap can arrive after the compare button was released or after the fragment
            // reference was cleared; nothing would then display it, so it is recycled at once and
            // not stored.
            if (!colorPicker.isPressed() || compareFragment == null)
            {
                bitmap.recycle();
                return;
            }

            compareFragment.setBitmap(bitmap);
            // The reference is kept so that hide can recycle this bitmap.
            compareBitmap = bitmap;
        }

        private static void onCompareBitmapError(Throwable e)
        {
            Log.error("ColorPickerUnit.EditCompareHandler", "create compare bitmap failed", e);
        }

        /**
         * Hide the compare effect.
         *
         * @param colorPicker
         *          The unit same to {@link #show(ColorPickerUnit, DataEditCenter)}.
         */
        public void hide(ColorPickerUnit colorPicker)
        {
            FragmentManager fm = panel.getFragmentManager();

            // A null compareFragment means no compare is active, so the saved colours are not
            // restored either.
            if (fm == null || compareFragment == null)
            {
                return;
            }

            // Puts back the colours saved by showCompare. Setting pendingColors to null makes a
            // repeated hide skip this step, and an empty snapshot, such as NO_OP's empty list, is
            // never written back.
            if (!CollectionUtils.isEmpty(pendingColors))
            {
                colorPicker.setColors(pendingColors);
                pendingColors = null;
            }

            // Cancels a render that has not finished; because the field starts as
            // Disposables.disposed(), this call is harmless before the first show.
            bitmapDisposable.dispose();

            if (compareBitmap != null)
            {
                compareBitmap.recycle();
                compareBitmap = null;
            }

            FragmentTransaction ft = fm.beginTransaction();

            compareFragment.clear();
            ft.remove(compareFragment);

            // A plain commit can throw once state has been saved. The exception is logged, and
            // compareFragment then keeps its reference.
            try
            {
                ft.commit();
                compareFragment = null;
            }
            catch (Throwable e)
            {
                Log.error("ColorPickerUnit.EditCompareHandler", "hideCompareView", e);
            }

            // After the removal, the compareView's children are dropped and the activity's compare
            // view is updated with (false, true); this step is skipped when the panel has no edit
            // activity.
            EditViewActivity activity = panel.getEditViewActivity();
            if (activity != null)
            {
                ((FrameLayout)activity.findViewById(R.id.compareView)).removeAllViews();
                activity.updateCompareView(false, true);
            }
        }

        private final EditingSessionPanel panel;
        /**
         * Non-null from a show that passed its checks until a hide whose commit succeeded; hide
         * treats it as the sign that a compare is active.
         */
        private CompareFragment compareFragment;
        /**
         * The unit's colours from before the compare, or null once hide has restored them.
         */
        private List<YMKPrimitiveData.Color> pendingColors;
        private Bitmap compareBitmap;
        /**
         * Starts out already disposed, so hide can dispose it without checking whether a render
         * was ever started.
         */
        private Disposable bitmapDisposable = Disposables.disposed();
    }

    /**
     * Target for an editing panel: the busy session and disposables come from the panel, and
     * visibility changes switch the edit activity's bottom toolbar.
     */
    private static class PanelTarget extends Target
    {
        PanelTarget(EditingSessionPanel panel)
        {
            this.panel = panel;
        }

        @Override
        BusySession getBusySession()
        {
            return panel.getBusySession();
        }

        @Override
        void setPanelVisibility(int visibility)
        {
            applyVisibility(visibility);
        }

        @Override
        Fragment getFragment()
        {
            return panel;
        }

        @Override
        void addDisposable(Disposable d)
        {
            panel.addDisposable(d);
        }

        /**
         * VISIBLE marks the picker as shown in the activity and hides the bottom toolbar; any
         * other value clears that mark and restores the toolbar.
         */
        void applyVisibility(int visibility)
        {
            EditViewActivity activity = panel.getEditViewActivity();

            activity.setColorPickerShown(visibility == View.VISIBLE);

            if (visibility != View.VISIBLE)
            {
                activity.restoreBottomToolBar();
            }
            else
            {
                activity.setBottomToolBarVisibility(View.GONE);
            }
        }

        EditingSessionPanel panel;
    }

    /**
     * Target for a live-makeup fragment. setPanelVisibility is empty, so opening or closing the
     * picker changes only the picker view and the seek-bar flags there.
     */
    private static class LiveMakeupTarget extends Target
    {
        LiveMakeupTarget(LiveBaseFragment fragment)
        {
            this.liveFragment = fragment;
        }

        @Override
        BusySession getBusySession()
        {
            return liveFragment.getBusySession();
        }

        @Override
        void setPanelVisibility(int visibility)
        {
        }

        @Override
        Fragment getFragment()
        {
            return liveFragment;
        }

        @Override
        void addDisposable(Disposable d)
        {
            liveFragment.addDisposable(d);
        }

        LiveBaseFragment liveFragment;
    }

    /**
     * Lets ColorPickerImpl open busy sessions, register subscriptions and reach the host fragment
     * in the same way for panels and live makeup; it also holds the current SKU id.
     */
    private abstract static class Target
    {
        void setSkuId(String id)
        {
            skuId = id;
        }

        String getSkuId()
        {
            return skuId;
        }

        abstract BusySession getBusySession();
        abstract Fragment getFragment();
        abstract void setPanelVisibility(int visibility);
        abstract void addDisposable(Disposable d);

        /**
         * Used until setSkuGuid runs; change tracking in ColorEventTracker and exportSku both read
         * the id through getSkuId.
         */
        String skuId = "NO_SKU_ID";
    }

    /**
     * The deep link params to specify the beauty and sub-beauty.
     *
     */
    public static final class DeepLinkParams
    {
        /**
         * The subModeId argument is stored and returned as the sub palette index.
         */
        DeepLinkParams(String skuId, String paletteId, String patternId, BeautyMode mode, String subModeId, String skuSetId)
        {
            this.skuId = skuId;
            this.paletteId = paletteId;
            this.patternId = patternId;
            this.mode = mode;
            this.subPaletteIndex = subModeId;
            this.skuSetId = skuSetId;
        }

        /**
         * Get the sku id.
         *
         * @return The sku id.
         */
        public String getSkuId()
        {
            return skuId;
        }

        /**
         * Get the palette id.
         *
         * @return The palette id.
         */
        public String getPaletteId()
        {
            return paletteId;
        }

        /**
         * Get the pattern id.
         *
         * @return The pattern id.
         */
        public String getPatternId()
        {
            return patternId;
        }

        /**
         * The mode parsed from the deep-link type extra. In sku-set links it is not checked, so it
         * can be UNDEFINED there.
         */
        public BeautyMode getMode()
        {
            return mode;
        }

        /**
         * Get the sub palette index.
         *
         * @return The sub palette index.
         */
        public String getSubPaletteIndex()
        {
            return subPaletteIndex;
        }

        /**
         * Get the sku set id.
         *
         * @return The sku set id.
         */
        public String getSkuSetId()
        {
            return skuSetId;
        }

        /** The deep link names no single colour, so there is none. */
        public String getColorId()
        {
            return null;
        }

        /** The deep link carries no matched product id, so there is none. */
        public String getMatchedId()
        {
            return null;
        }

        /**
         * Sku-set links leave every id except skuSetId as an empty string; the other links leave
         * skuSetId empty.
         */
        private final String skuId;
        private final String paletteId;
        private final String patternId;
        private final String subPaletteIndex;
        private final String skuSetId;
        private final BeautyMode mode;
    }

    /**
     * Get colors.
     *
     * @return The colors of palette. Empty in "extra sku ids" mode.
     */
    public abstract List<YMKPrimitiveData.Color> getColors();

    /**
     * Set the selected color index.
     *
     * @param index
     *          The index.
     */
    public abstract void setSelectedIndex(int index);

    /**
     * Set the eyebrow values.
     *
     * @param arch
     *          The arch.
     * @param thickness
     *          The thickness.
     * @param definition
     *          The definition.
     * @param headLocation
     *          The head location.
     * @param tailLocation
     *          The tail location.
     */
    public abstract void setBrowValues(int arch, int thickness, int definition, int headLocation, int tailLocation);

    /**
     * Set colors. If a valid color is selected, it is applied again.
     *
     * @param colors
     *          The colors.
     */
    public abstract void setColors(Iterable<YMKPrimitiveData.Color> colors);

    /**
     * Set the SKU Id.
     *
     * @param skuId
     *          The SKU Id.
     */
    public abstract void setSkuGuid(String skuId);

    /**
     * Set the patterns of the adjuster.
     *
     * @param adjusters
     *          The patterns.
     */
    public abstract void setPatterns(List<ColorPickerAdjuster.Pattern2> adjusters, int colorSize);

    /**
     * Set the palette.
     *
     * @param paletteInfo
     *          The palette information.
     */
    public abstract void setPaletteInfo(PanelDataSource.PanelDataState.PaletteInfo paletteInfo);

    /**
     * Set the data editor.
     *
     * @param dataEditor
     *          The data editor.
     */
    public abstract void setDataEditor(DataEditCenter dataEditor);

    /**
     * Set enabled to start picking up color.
     *
     * @param enabled
     *          Enabled or disabled.
     */
    public abstract void setEnabled(boolean enabled);

    /** Whether the picker holds the panel's colours (enabled by {@link #setEnabled(boolean)}). */
    public abstract boolean isEnabled();

    /**
     * Set the seek bars which are flagged while the picker is shown.
     *
     * @param seekBarUnits
     *          The seek bars.
     */
    public abstract void setSeekBars(SeekBarUnit... seekBarUnits);

    /**
     * Get the selected color index.
     *
     */
    public abstract int getSelectedIndex();

    /** The color being edited: the one at the selected index. */
    public YMKPrimitiveData.Color getColor() {
        // Precondition: a swatch must be selected. The implementation uses index -1 for no
        // selection, and NO_OP pairs an empty list with index 0, so in both cases get throws
        // IndexOutOfBoundsException.
        return getColors().get(getSelectedIndex());
    }

    /**
     * Set the visibility of the camera button.
     *
     * @param visible
     *            True if the camera button is visible.
     */
    public abstract void setCameraVisible(boolean visible);

    /**
     * Set the visibility of brow tab.
     *
     * @param visible
     *            True if the brow tab is visible.
     */
    public abstract void setBrowVisible(boolean visible);

    /**
     * Take the dirty flag and clear it.
     *
     * @return True if the color is dirty.
     */
    public abstract boolean takeDirtyFlag();

    /**
     * Tell if the compare button is pressed.
     *
     * @return True if the compare button is pressed.
     */
    public abstract boolean isPressed();

    /**
     * Show photo button in color picker and hide custom camera button.
     *
     */
    public abstract void showPhotoButton();

    /**
     * Get the data editor of adjuster.
     *
     */
    public abstract DataEditCenter getDataEditor();

    /**
     * Working unit bound to one Target's view tree. paletteState holds the colours, the widget
     * shows the swatches, the adjuster edits the selected swatch, and each edit is reported to the
     * host.
     */
    private static class ColorPickerImpl extends ColorPickerUnit
    {
        private ColorPickerImpl(Target target, BeautyMode beautyMode, ColorPickerHost host)
        {
            // The container is the fragment's root view. requireNonNull throws if the fragment has
            // no view yet, so the unit must be created after the view exists.
            this.container = (ViewGroup)target.getFragment().getView();
            this.pickerView = Objects.requireNonNull(container).findViewById(R.id.color_picker_unit);
            this.target = target;
            this.beautyMode = beautyMode;
            this.host = host;

            FragmentActivity activity = target.getFragment().getActivity();
            // If the activity check fails, construction stops here: no listeners are bound, and
            // the buttons, adjuster and colorPicker stay null.
            if (!PermissionChecker.forActivity(activity).pass())
            {
                return;
            }

            // Consume all touch events inside the picker view.
            pickerView.setOnTouchListener((v, event) -> consumeTouch(v, event));

            bindViews(activity);

            // In extra-sku-ids mode no ColorPickerWidget is built and colorPicker stays null; each
            // place that uses colorPicker sits behind the same hasExtraSkuIds check.
            if (!hasExtraSkuIds())
            {
                initColorPicker();
                // Starts with no selection (-1); showPicker turns an unselected widget into a
                // selection of index 0 when the picker opens.
                resetPaletteIndex();
            }
            else
            {
                // Sku-set mode has no palette to edit, so the basic and advanced tab switcher is
                // removed.
                hideTabs();
            }
        }

        private ColorPickerImpl(EditingSessionPanel panel, ColorPickerHost host)
        {
            this(new PanelTarget(panel), panel.getBeautyMode(), host);
            // Only panel-backed units set up the photo chooser on the picker view; live units skip
            // it.
            PhotoChooser.initPhotoChooser(target.getFragment().getActivity(), pickerView);
        }

        private ColorPickerImpl(LiveBaseFragment liveFragment, ColorPickerHost host)
        {
            this(new LiveMakeupTarget(liveFragment), liveFragment.getBeautyMode(), host);
        }

        @SuppressLint("ClickableViewAccessibility")
        private void bindViews(Activity activity)
        {
            View.OnClickListener pickerButtonListener = v -> showPicker(v);

            // There are two button layouts. With the downloader enabled, there is a labelled
            // adjust button plus an upload button; otherwise there is the older edit button, which
            // starts disabled until setEnabled(true). Both open the picker through showPicker.
            if (SkuDownloader.ColorPickerSkuDownloader.isEnabled())
            {
                newEditButton = (TextView)container.findViewById(R.id.editingNewColorPickerAdjustButton);
                uploadButton = container.findViewById(R.id.editingNewColorPickerUploadButton);

                // The label tells sku-set editing apart from palette editing.
                newEditButton.setText(hasExtraSkuIds()
                        ? R.string.brand_sku_color_picker_adjust_sku_set : R.string.brand_sku_color_picker_adjust);
                newEditButton.setOnClickListener(pickerButtonListener);
                uploadButton.setOnClickListener(v -> onUploadClick(v));
            }
            else
            {
                editButton = container.findViewById(R.id.editingColorPickerButton);
                editButton.setEnabled(false);
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(pickerButtonListener);
            }

            closeButton = pickerView.findViewById(R.id.picker_close_btn);
            cameraButton = pickerView.findViewById(R.id.picker_camera_btn);
            compareButton = pickerView.findViewById(R.id.picker_compare_btn);
            resetButton = pickerView.findViewById(R.id.picker_reset_btn);
            photoButton = pickerView.findViewById(R.id.picker_photo_btn);
            adjuster = new ColorPickerAdjuster(activity);
            adjuster.setIntensityListener(new ColorPickerAdjuster.ColorChangeListener()
            {
                @Override
                public void onColorChanged(double r, double g, double b, double intensity)
                {
                    // Called repeatedly while the user drags. Each change updates paletteState and
                    // the widget but does not start a host apply.
                    applyColor(r, g, b, intensity);
                }

                @Override
                public void onPickerEnd()
                {
                    // Fires once when picking ends and commits the palette through the host; the
                    // copy keeps later edits from changing the list that is handed over.
                    applyPaletteAsync(paletteState.copyColors());
                }
            });
            adjuster.setPatternListener(index -> onPatternChange(index));
            adjuster.setShimmerListener((shimmer, shimmerTheta, radius, force, glitter, height, phaseAngle) ->
                    applyShimmer(shimmer, shimmerTheta, radius, force, glitter, height, phaseAngle));
            adjuster.setBrowListener((arch, thickness, definition, left, right) ->
                    onBrowValuesChanged(arch, thickness, definition, left, right));

            closeButton.setOnClickListener(v -> onCloseClick(v));
            cameraButton.setOnClickListener(v -> onCameraClick(v));
            photoButton.setOnClickListener(v -> onPhotoClick(v));
            // A touch listener, not a click listener, so that pressing starts the compare and
            // releasing ends it.
            compareButton.setOnTouchListener((v, event) -> handleCompareTouch(v, event));
            resetButton.setOnClickListener(v -> onResetClick(v));
            {
                View basicTab = pickerView.findViewById(R.id.basic_tab);
                View advancedTab = pickerView.findViewById(R.id.advanced_tab);

                basicTab.setActivated(true);
                basicTab.setOnClickListener(v -> onBasicTab(basicTab, advancedTab, v));
                advancedTab.setOnClickListener(v -> onAdvancedTab(basicTab, advancedTab, v));
                adjuster.setPage(ColorPickerAdjuster.Page.BASIC);

                // Lower-end devices get no tab switcher and stay on the basic page set just above.
                if (!DeviceUtils.isHighEnd())
                {
                    hideTabs();
                }
            }
        }

        /**
         * Opens the picker: it ensures a selection, shows the view, records itself as shown,
         * notifies the host, flags the seek bars, and for panels hides all sibling views after
         * saving their visibility.
         */
        private void showPicker(View v)
        {
            if (!hasExtraSkuIds())
            {
                if (colorPicker.getSelection() == ColorPickerWidget.UNSELECTED)
                {
                    colorPicker.select(0);
                }
            }
            else
            {
                // In sku-set mode there is no swatch widget, so the swatch block is hidden.
                pickerView.findViewById(R.id.color_picker_block).setVisibility(View.GONE);
            }
            pickerView.setVisibility(View.VISIBLE);
            // Only one open picker is tracked; opening another unit replaces this reference.
            shown = this;
            host.onOpen();
            target.setPanelVisibility(View.VISIBLE);
            // Seek bars carry MODE_COLOR_PICKER while the picker is open; onCloseClick removes the
            // flag again.
            addFlagToSeekBars(SeekBarUnit.Flag.MODE_COLOR_PICKER);

            if (target instanceof PanelTarget)
            {
                // Example: a container holding the picker, a VISIBLE seek bar and a GONE label
                // records {seekBar: VISIBLE, label: GONE} and makes both INVISIBLE; onCloseClick
                // later writes VISIBLE and GONE back.
                visibilityBackup.clear();

                for (int i = 0, childCount = container.getChildCount(); i < childCount; ++i)
                {
                    View child = container.getChildAt(i);

                    if (child != pickerView)
                    {
                        visibilityBackup.put(child, child.getVisibility());
                        child.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        private void onUploadClick(View v)
        {
            showUploadDialog();
        }

        /**
         * The busy session is taken before the request and closed in doFinally, whether the task
         * succeeds or fails; on success the current palette is committed through
         * applyPaletteAsync.
         */
        private void onPatternChange(ColorPickerAdjuster.Pattern2 selectPattern)
        {
            BusySession busySession = target.getBusySession();
            refreshUploadButton();
            // The subscription is registered with the target, so the host fragment's disposables
            // own it.
            target.addDisposable(
                    host.applyPattern(selectPattern)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

                            // Release the busy session when the task ends.
                            .doFinally(busySession::close)
                            .subscribe(
                                    this::onPatternApplied,
                                    ColorPickerImpl::logPatternError
                            )
            );
        }

        private static void logPatternError(Throwable ex)
        {
            Log.error("ColorPickerImpl", "[onPatternChange] failed", ex);
        }

        private void onPatternApplied() throws Exception
        {
            applyPaletteAsync(paletteState.copyColors());
        }

        /**
         * Same flow as a pattern change, for the seven shimmer parameters: refresh the upload
         * button, run the host task while busy, and commit the palette on success.
         */
        private void applyShimmer(int shimmer, int shimmerTheta, int radius, int force, int glitter, int height, int phaseAngle)
        {
            BusySession busySession = target.getBusySession();
            refreshUploadButton();
            target.addDisposable(
                    host.applyShimmer(shimmer, shimmerTheta, radius, force, glitter, height, phaseAngle)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

                            // Release the busy session when the task ends.
                            .doFinally(busySession::close)
                            .subscribe(
                                    this::onShimmerApplied,
                                    ColorPickerImpl::logShimmerError
                            )
            );
        }

        private static void logShimmerError(Throwable ex)
        {
            Log.error("ColorPickerImpl", "[onShimmerValuesUpdate] failed", ex);
        }

        private void onShimmerApplied() throws Exception
        {
            applyPaletteAsync(paletteState.copyColors());
        }

        /**
         * Same flow as a pattern change, for the brow arch, thickness, definition and head and
         * tail positions.
         */
        private void onBrowValuesChanged(int arch, int thickness, int definition, int left, int right)
        {
            Log.error("ssss", "[colorAdjuster listener] arch=" + arch +
                    ", thickness" + thickness + ", definition=" + definition +
                    ", headLocation=" + left + ", tailLocation=" + right);
            BusySession busySession = target.getBusySession();
            refreshUploadButton();
            target.addDisposable(
                    host.applyBrowValues(arch, thickness, definition, left, right)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doFinally(busySession::close)
                            .subscribe(
                                    this::onBrowApplied,
                                    ColorPickerImpl::logBrowError
                            )
            );
        }

        private static void logBrowError(Throwable ex)
        {
            Log.error("ColorPickerImpl", "[on3dBrowValuesUpdate] failed", ex);
        }

        private void onBrowApplied() throws Exception
        {
            applyPaletteAsync(paletteState.copyColors());
        }

        /**
         * Undoes showPicker: it hides the view, clears shown, calls host.onRefresh, and restores
         * the panel and the saved sibling visibilities. v is not read, which is why dismiss can
         * pass null.
         */
        private void onCloseClick(View v)
        {
            pickerView.setVisibility(View.GONE);
            shown = null;
            host.onRefresh();
            target.setPanelVisibility(View.GONE);

            if (target instanceof PanelTarget)
            {
                for (int i = 0, childCount = container.getChildCount(); i < childCount; ++i)
                {
                    View child = container.getChildAt(i);
                    Integer visibility = visibilityBackup.get(child);

                    // Only views recorded by showPicker are restored; a child added while the
                    // picker was open keeps the visibility it has.
                    if (child != pickerView && visibility != null)
                    {
                        child.setVisibility(visibility);
                    }
                }

                visibilityBackup.clear();
            }
            // After the restore: a seek bar's backup was taken under the picker's flag (hidden), so
            // the bar shows the visibility its panel set.
            removeFlagFromSeekBars(SeekBarUnit.Flag.MODE_COLOR_PICKER);
        }

        private void onCameraClick(View v)
        {
            host.onOpenCamera();
        }

        private void onPhotoClick(View v)
        {
            host.openPhotoPicker();
        }

        /**
         * DOWN starts a compare only when the button is not already pressed, and returns true so
         * the view receives the rest of the gesture. UP or CANCEL ends a compare in progress.
         * isPressed reads the pressed state set here, so each start is paired with one end.
         */
        private boolean handleCompareTouch(View v, MotionEvent event)
        {
            switch (event.getActionMasked())
            {
            case MotionEvent.ACTION_DOWN:
                if (!isPressed())
                {
                    v.setPressed(true);
                    host.onCompareStart();
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isPressed())
                {
                    host.onCompareEnd();
                    v.setPressed(false);
                }
                break;

            default:
                break;
            }

            return false;
        }

        private void onResetClick(View v)
        {
            host.onReset();
        }

        /**
         * The active tab is activated and disabled so tapping it again does nothing, and the other
         * tab becomes enabled; onAdvancedTab mirrors this.
         */
        private void onBasicTab(View basicTab, View advancedTab, View v)
        {
            basicTab.setActivated(true);
            basicTab.setEnabled(false);
            advancedTab.setActivated(false);
            advancedTab.setEnabled(true);
            adjuster.setPage(ColorPickerAdjuster.Page.BASIC);
        }

        private void onAdvancedTab(View basicTab, View advancedTab, View v)
        {
            basicTab.setActivated(false);
            basicTab.setEnabled(true);
            advancedTab.setActivated(true);
            advancedTab.setEnabled(false);
            adjuster.setPage(ColorPickerAdjuster.Page.ADVANCED);
        }

        @Override
        public DataEditCenter getDataEditor()
        {
            // Returns null when the adjuster was never built because the constructor's activity
            // check failed.
            return adjuster != null ? adjuster.getDataEditor() : null;
        }

        private void hideTabs()
        {
            pickerView.findViewById(R.id.basic_tab).setVisibility(View.GONE);
            pickerView.findViewById(R.id.advanced_tab).setVisibility(View.GONE);
            pickerView.findViewById(R.id.basic_advanced_border).setVisibility(View.GONE);
        }

        @Override
        public boolean isPressed()
        {
            // EditCompareHandler reads this to drop a compare bitmap that arrives after the user
            // released the button.
            return compareButton.isPressed();
        }

        @Override
        public void setSeekBars(SeekBarUnit... seekBarUnits)
        {
            this.seekBars = seekBarUnits;
        }

        @Override
        public void showPhotoButton()
        {
            photoButton.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the camera button's space in the layout, whereas
            // setCameraVisible(false) uses GONE.
            cameraButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void setCameraVisible(boolean visible)
        {
            final int vis = visible ? View.VISIBLE : View.GONE;
            cameraButton.setVisibility(vis);
        }

        @Override
        public void setBrowVisible(boolean visible)
        {
            adjuster.setBrowVisible(visible);
        }

        private void addFlagToSeekBars(SeekBarUnit.Flag flag)
        {
            // seekBars can be unset, or can hold null entries; both are skipped.
            if (seekBars != null)
            {
                for (SeekBarUnit seekBarUnit : seekBars)
                {
                    if (seekBarUnit != null)
                    {
                        seekBarUnit.addFlag(flag);
                    }
                }
            }
        }

        private void removeFlagFromSeekBars(SeekBarUnit.Flag flag)
        {
            if (seekBars != null)
            {
                for (SeekBarUnit seekBarUnit : seekBars)
                {
                    if (seekBarUnit != null)
                    {
                        seekBarUnit.removeFlag(flag);
                    }
                }
            }
        }

        /**
         * Commits an edit: it marks the unit dirty, enables upload, and records a change for the
         * current SKU. It then runs host.onApply and, once that completes, passes these colours to
         * host.onColorsChanged on the main thread.
         */
        private void applyPaletteAsync(List<YMKPrimitiveData.Color> colors)
        {
            setDirty(true);

            if (uploadButton != null)
            {
                uploadButton.setEnabled(true);
            }

            ColorEventTracker.getInstance().markChanged(target.getSkuId());

            // defer postpones host.onApply until subscription. If the task fails, the error goes
            // to MainScheduler.ERROR_CONSUMER and onColorsChanged is not called.
            target.addDisposable(
                    io.reactivex.Completable.defer((Callable<CompletableSource>) this::createPaletteTask)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .andThen(io.reactivex.Completable.fromRunnable((Runnable) () ->
                            {
                                applyColorsToHost(colors);
                            })
                            )
                            .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, MainScheduler.ERROR_CONSUMER)
            );
        }

        private CompletableSource createPaletteTask() throws Exception
        {
            return host.onApply();
        }

        private void applyColorsToHost(List colors)
        {
            host.onColorsChanged(colors);
        }

        /**
         * Read-and-clear: after one edit, two calls return true and then false.
         */
        @Override
        public boolean takeDirtyFlag()
        {
            boolean dirty = this.dirty;

            setDirty(false);

            return dirty;
        }

        private void setDirty(boolean dirty)
        {
            this.dirty = dirty;
        }

        @Override
        public List<YMKPrimitiveData.Color> getColors()
        {
            // Returns a fresh deep copy, so callers can change it freely. In sku-set mode
            // setColors ignores input, so the list stays empty.
            return paletteState.copyColors();
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            // Disabling the buttons while this picker is open closes it through the close button,
            // which runs the whole onCloseClick restore.
            if (newEditButton != null)
            {
                newEditButton.setEnabled(enabled);

                if (!enabled && shown == this)
                {
                    closeButton.callOnClick();
                }
            }

            if (editButton != null)
            {
                editButton.setEnabled(enabled);
            }
        }

        @Override
        public boolean isEnabled()
        {
            // The new adjust button decides when it exists; otherwise the legacy button does, and
            // the result is false when neither was bound.
            return newEditButton != null ? newEditButton.isEnabled() : editButton != null && editButton.isEnabled();
        }

        @Override
        public void setSkuGuid(String skuId)
        {
            // The id is stored first, because the tracker lookups below and later uploads read it
            // from the target.
            target.setSkuId(skuId);

            // The buttons appear only for SKUs in the active downloader list; INVISIBLE keeps
            // their space. Upload is enabled only when the tracker still reports changes for this
            // SKU. Example: an id present in getSkuIds with a change recorded earlier gets both
            // buttons visible and upload enabled.
            if (hasExtraSkuIds())
            {
                // Must reside in extra sku ids.
                int visibility = SkuDownloader.ColorPickerSkuDownloader.getExtraSkuIds().contains(skuId) ?
                        View.VISIBLE : View.INVISIBLE;

                ViewGroupUtils.of(new View[]{newEditButton, uploadButton}).setVisibility(visibility);
                ViewGroupUtils.of(new View[]{uploadButton}).setEnabled(ColorEventTracker.getInstance().hasChanges(skuId));
            }
            else
            {
                // Must reside in sku ids.
                int visibility = SkuDownloader.ColorPickerSkuDownloader.getSkuIds().contains(skuId) ?
                        View.VISIBLE : View.INVISIBLE;

                ViewGroupUtils.of(new View[]{newEditButton, uploadButton}).setVisibility(visibility);
                ViewGroupUtils.of(new View[]{uploadButton}).setEnabled(ColorEventTracker.getInstance().hasChanges(skuId));
            }
        }

        private void applyColor(double r, double g, double b, double intensity)
        {
            // The doubles are truncated by the casts, so r = 200.7 becomes 200; Color.rgb packs
            // the result as an opaque colour. With index -1 no colour matches, and the palette
            // stays unchanged.
            paletteState.updateSelected(Color.rgb((int)r, (int)g, (int)b), (int)intensity);

            // For eye shadow, the selected swatch also has shimmer enabled, with the adjuster's
            // current shimmer value.
            if (beautyMode == BeautyMode.EYE_SHADOW)
            {
                paletteState.markSelected(adjuster.getShimmer());
            }

            // Redraws the swatches when a widget exists; the host apply waits for onPickerEnd.
            if (!hasExtraSkuIds())
            {
                syncWidgetColors();
                syncWidgetPatterns();
            }

            refreshUploadButton();

        }

        /**
         * Every edit path calls this, so upload becomes available after any change and the host
         * hears of it through onColorChanged.
         */
        private void refreshUploadButton()
        {
            if (uploadButton != null)
            {
                uploadButton.setEnabled(true);
            }

            host.onColorChanged();
        }

        private void initColorPicker()
        {
            ColorPickerWidget.OnSelectListener listener = (index, longClick) -> onPaletteSelect(index, longClick);

            colorPicker = new ColorPickerWidget.Builder(pickerView)
                    .setOnSelectListener(listener)
                    .useDefaultLayout()
                    .build();
        }

        private void onPaletteSelect(int index, boolean longClick)
        {
            // Long-click opens the hex-code dialog. The index is set right afterwards, so when the
            // user confirms, the typed colour goes to the swatch that was just long-pressed.
            Log.debug("ColorPickerImpl", "[initColorPicker] onSelect, index:" + index + " , activated:" + longClick);
            colorPicker.setActivatedIndex(index);

            if (longClick)
            {
                // Show the color code input dialog.
                showColorCodeDialog(target.getFragment().getActivity());
            }

            paletteState.setIndex(index);
            // Loads the newly selected swatch into the adjuster so its controls match the swatch.
            applySwatch(paletteState.getSelected());
        }

        @Override
        public void setSelectedIndex(int index)
        {
            if (!hasExtraSkuIds())
            {
                // Only the widget selection changes here; paletteState's index is set only in
                // onPaletteSelect and resetPaletteIndex.
                colorPicker.select(index);
            }
        }

        @Override
        public int getSelectedIndex()
        {
            return paletteState.getIndex();
        }

        private void resetPaletteIndex()
        {
            // -1 means no selection; getSelected would throw until a swatch is chosen.
            paletteState.setIndex(-1);
        }

        @Override
        public void setColors(Iterable<YMKPrimitiveData.Color> colors)
        {
            // Ignored in sku-set mode. Otherwise the colours are copied in, redrawn, and the
            // selected swatch is reapplied only when the index is in range. For example, with
            // index 2 and a new two-colour list, the adjuster keeps its previous values.
            if (!hasExtraSkuIds())
            {
                paletteState.setColors(colors);
                syncWidgetColors();
                syncWidgetPatterns();

                int selectedIndex = paletteState.getIndex();
                if (selectedIndex > -1 &&
                        selectedIndex < paletteState.copyColors().size())
                {
                    applySwatch(paletteState.getSelected());
                }
            }
        }

        private void syncWidgetColors()
        {
            colorPicker.setColors(paletteState.copyColors());
        }

        private void syncWidgetPatterns()
        {
            colorPicker.updateColorStates(paletteState.copyColors());
        }

        private void applySwatch(YMKPrimitiveData.Color swatch)
        {
            // Pushes RGB, then intensity, then applies the current page, so the page draws with
            // the full new values.
            adjuster.setRgbInt(swatch.getRed(), swatch.getGreen(), swatch.getBlue());
            adjuster.setIntensity(swatch.getIntensity());
            adjuster.applyPage();

            if (beautyMode == BeautyMode.EYE_SHADOW)
            {
                setShimmerVisible(true);
                // Eye shadow shows the shimmer control, and a negative stored shimmer is treated
                // as 0; for example, -1 becomes 0.
                int shimmer = swatch.getShimmer() > -1 ? swatch.getShimmer() : 0;
                adjuster.setShimmer(shimmer);
            }
            else
            {
                setShimmerVisible(false);
            }
        }

        private void setShimmerVisible(boolean visible)
        {
            adjuster.setShimmerVisible(visible);
        }

        @Override
        public void setPatterns(List<ColorPickerAdjuster.Pattern2> advancedPatterns, int defaultPatternId)
        {
            // The second argument is forwarded to the adjuster unchanged.
            adjuster.setPatterns(advancedPatterns, defaultPatternId);
        }

        @Override
        public void setPaletteInfo(PanelDataSource.PanelDataState.PaletteInfo paletteInfo)
        {
            adjuster.setPaletteInfo(paletteInfo);
        }

        @Override
        public void setBrowValues(int arch, int thickness, int definition, int left, int right)
        {
            adjuster.setBrowValues(arch, thickness, definition, left, right);
        }

        @Override
        public void setDataEditor(DataEditCenter dataEditor)
        {
            adjuster.setDataEditor(dataEditor);
        }

        private final BeautyMode beautyMode;
        private final Target target;
        private final ViewGroup container;
        private final View pickerView;
        private final PaletteState paletteState = new PaletteState();
        private ColorPickerWidget colorPicker;
        TextView newEditButton;
        View editButton;
        View uploadButton;
        private View closeButton;
        private View cameraButton;
        private View compareButton;
        private View resetButton;
        private View photoButton;
        private ColorPickerAdjuster adjuster;
        private SeekBarUnit[] seekBars;
        /**
         * Keyed by identity, so each child view's saved visibility is found by reference, not by
         * equals.
         */
        private final Map<View, Integer> visibilityBackup = new IdentityHashMap<>();
        /**
         * Set by each commit in applyPaletteAsync and cleared by takeDirtyFlag.
         */
        private boolean dirty;
        final ColorPickerHost host;

        /**
         * Both the activity and the fragment checks must pass. The OK button runs either the
         * sku-set upload or export-and-upload, and the success dialog's OK button then runs
         * confirmUpload.
         */
        private void showUploadDialog()
        {
            Fragment fragment = target.getFragment();

            if (!PermissionChecker.allOf(
                    PermissionChecker.forActivity(fragment.getActivity()),
                    PermissionChecker.forFragment(fragment)).pass())
            {
                return;
            }

            final DialogInterface.OnClickListener listener = (dialog, which) -> confirmUpload(dialog, which);
            // The mode is read when the dialog is built, not when OK is pressed.
            final Runnable action = hasExtraSkuIds() ?
                    () -> uploadSkuSet(fragment, listener) :
                    () -> exportAndUpdateSku(fragment, listener);

            new AlertDialog.Builder(Objects.requireNonNull(fragment.getActivity()))
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> runAction(action, dialog, which))
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setMessage(R.string.brand_sku_color_picker_confirm_to_upload)
                    .show();
        }

        /**
         * Runs only after the user acknowledges a successful upload. It disables the button and
         * marks the SKU as uploaded, so setSkuGuid keeps upload disabled until a new change is
         * recorded.
         */
        private void confirmUpload(DialogInterface dialog, int which)
        {
            uploadButton.setEnabled(false);
            ColorEventTracker.getInstance().markUploaded(target.getSkuId());
            host.onUploaded();
        }

        private void uploadSkuSet(Fragment fragment, final DialogInterface.OnClickListener listener)
        {
            final BusySession busySession = target.getBusySession();
            // The upload runs on the io scheduler. The success handler is show on a builder
            // created here at subscription, so the fragment must still have an activity when the
            // upload starts.
            target.addDisposable(host.uploadSkuSet()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

                    // Release the busy session when the task ends.
                    .doFinally(busySession::close)
                    .subscribe(
                            new AlertDialog.Builder(Objects.requireNonNull(fragment.getActivity()))
                                    .setTitle(R.string.brand_sku_color_picker_upload_successfully)
                                    .setPositiveButton(R.string.dialog_Ok, listener)
                                    .setMessage(R.string.brand_sku_color_picker_upload_successfully_message)

                                    ::show,

                            (e) -> ColorPickerImpl.uploadSkuSetError(fragment, e)
                    ));
        }

        private static void uploadSkuSetError(Fragment fragment, Throwable e)
        {
            Log.error("ColorPickerImpl", "upload sku set onError", e);

            new AlertDialog.Builder(Objects.requireNonNull(fragment.getActivity()))
                    .setTitle(R.string.brand_sku_color_picker_upload_failure)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .setMessage(R.string.brand_sku_color_picker_upload_failure_message)
                    .show();
        }

        private void exportAndUpdateSku(Fragment fragment, final DialogInterface.OnClickListener listener)
        {
            final BusySession busySession = target.getBusySession();
            // exportSku builds the template for the current SKU on the io thread, and its result
            // is then passed to TemplateUtils.uploadSku.
            target.addDisposable(Single.fromCallable(this::exportSku)
                    .flatMapCompletable(TemplateUtils::uploadSku)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    // Release the busy session when the task ends.
                    .doFinally(busySession::close)
                    .subscribe(
                            new AlertDialog.Builder(Objects.requireNonNull(fragment.getActivity()))
                                    .setTitle(R.string.brand_sku_color_picker_upload_successfully)
                                    .setPositiveButton(R.string.dialog_Ok, listener)
                                    .setMessage(R.string.brand_sku_color_picker_upload_successfully_message)

                                    ::show,

                            (e) -> exportAndUpdateSkuError(fragment, e)
                    ));
        }

        private String exportSku() throws Exception
        {
            return TemplateUtils.exportSku(target.getSkuId());
        }

        private static void exportAndUpdateSkuError(Fragment fragment, Throwable e)
        {
            Log.error("ColorPickerImpl", "exportAndUpdateSku onError", e);

            new AlertDialog.Builder(Objects.requireNonNull(fragment.getActivity()))
                    .setTitle(R.string.brand_sku_color_picker_upload_failure)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .setMessage(R.string.brand_sku_color_picker_upload_failure_message)
                    .show();
        }

        /**
         * The dialog and button arguments are ignored; only the chosen upload action runs.
         */
        private static void runAction(Runnable action, DialogInterface dialog, int which)
        {
            action.run();
        }

        private static boolean consumeTouch(View view, MotionEvent event)
        {
            // Returning true for every event stops touches from reaching the views behind the
            // picker.
            return true;
        }

        void showColorCodeDialog(Activity activity)
        {
            NumberKeyListener inputFilter = new NumberKeyListener()
            {
                @Override
                protected char[] getAcceptedChars()
                {
                    // Only hexadecimal digits are accepted; together with the length filter of 6
                    // below, input is at most six of them.
                    return "0123456789abcdefABCDEF".toCharArray();
                }

                @Override
                public int getInputType()
                {
                    return InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                }
            };

            new AlertDialog.Builder(activity)
                    .enableInput()
                    .setCompactStyle()
                    .setTitle("Input color code")
                    .setInputHint("e.g. \"e1e1e1\"")
                    .setInputKeyListener(inputFilter)
                    .setInputFilters(new InputFilter[]{inputFilter, new InputFilter.LengthFilter(6)})
                    .setAutoShowKeyboard(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)

                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener()
                    {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String input)
                        {
                            try
                            {
                                // The input gets a "#" prefix; for example, e1e1e1 becomes
                                // #e1e1e1. Input shorter than six digits does not parse, and that
                                // exception leads to the toast below.
                                YMKPrimitiveData.Color swatch = new YMKPrimitiveData.Color(Color.parseColor("#" + input));
                                // Keeps the selected swatch's intensity. With no selection,
                                // getSelected throws and the same toast appears.
                                swatch.setIntensity(paletteState.getSelectedIntensity());

                                // Loads the adjuster, writes the colour into the palette, and then
                                // commits at once, because the dialog produces no picker-end
                                // event.
                                applySwatch(swatch);
                                applyColor(swatch.getRed(), swatch.getGreen(), swatch.getBlue(), swatch.getIntensity());
                                applyPaletteAsync(paletteState.copyColors());
                            }
                            catch (Throwable e)
                            {
                                ToastUtils.show("please input valid color");
                            }
                        }
                    })

                    .show();
        }
    }

    /**
     * Shared inert unit: setters do nothing, and getters return an empty list, false, 0 or null,
     * so callers need no mode checks.
     */
    private static final ColorPickerUnit NO_OP = new ColorPickerUnit()
    {
        @Override
        public List<YMKPrimitiveData.Color> getColors()
        {
            return Collections.emptyList();
        }

        @Override
        public void setSelectedIndex(int index)
        {
        }

        @Override
        public void setBrowValues(int arch, int thickness, int definition, int left, int right)
        {
        }

        @Override
        public void setColors(Iterable<YMKPrimitiveData.Color> colors)
        {
        }

        @Override
        public void setSkuGuid(String skuId)
        {
        }

        @Override
        public void setPatterns(List<ColorPickerAdjuster.Pattern2> patterns, int defaultPattern)
        {
        }

        @Override
        public void setPaletteInfo(PanelDataSource.PanelDataState.PaletteInfo paletteInfo)
        {
        }

        @Override
        public void setDataEditor(DataEditCenter dataEditor)
        {
        }

        @Override
        public void setEnabled(boolean enabled)
        {
        }

        @Override
        public boolean isEnabled()
        {
            return false;
        }

        @Override
        public int getSelectedIndex()
        {
            return 0;
        }

        @Override
        public void setSeekBars(SeekBarUnit... seekBarUnits)
        {
        }

        @Override
        public void setCameraVisible(boolean visible)
        {
        }

        @Override
        public void setBrowVisible(boolean visible)
        {
        }

        @Override
        public boolean takeDirtyFlag()
        {
            return false;
        }

        @Override
        public boolean isPressed()
        {
            return false;
        }

        @Override
        public void showPhotoButton()
        {
        }

        @Override
        public DataEditCenter getDataEditor()
        {
            return null;
        }
    };

    /** The picker open now, or null. */
    private static ColorPickerImpl shown;

    /** Whether a colour picker is open. */
    public static boolean isVisible()
    {
        // True from showPicker until onCloseClick, for whichever unit opened last.
        return shown != null;
    }

    /** Closes the colour picker open in the activity, if any. */
    public static void dismiss(Activity activity)
    {
        // Closes only a picker whose fragment belongs to this activity (compared by reference),
        // running the full close and restore.
        if (shown != null && shown.target.getFragment().getActivity() == activity)
        {
            shown.onCloseClick(null);
        }
    }

    public static boolean hasExtraSkuIds()
    {
        // The global sku-set mode switch. It is read from the downloader on every call, so a
        // change takes effect at the next check.
        return !CollectionUtils.isEmpty(SkuDownloader.ColorPickerSkuDownloader.getExtraSkuIds());
    }

    public static void showLeaveDialog(BaseFragmentActivity activity)
    {
        // If the activity check fails, no dialog is shown.
        if (!PermissionChecker.forActivity(activity).pass())
        {
            return;
        }

        new AlertDialog.Builder(Objects.requireNonNull(activity))
                .setConfirmStyle()
                .setNegativeButton(R.string.confirm_no_thanks, null)
                .setPositiveButton(R.string.confirm_leave, (dialog, which) -> onLeaveConfirmed(activity, dialog, which))
                .setMessage(R.string.confirm_leave_page_description)
                .show();
    }

    /**
     * Reset the config, fetch again and then relaunch.
     *
     */
    private static void onLeaveConfirmed(BaseFragmentActivity activity, DialogInterface dialog, int which)
    {
        // The busy indicator appears before the work starts and is closed in doFinally, whether
        // the fetch succeeds or fails.
        final BusySession busySession = activity.showDefaultBusy();

        // defer makes the config reset and fetch start on the io scheduler, not on the calling
        // thread.
        Single.defer(ColorPickerUnit::resetAndFetch)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe((s) -> launchHome(activity, s), MainScheduler.ERROR_CONSUMER);
    }

    private static SingleSource<String> resetAndFetch() throws Exception
    {
        // The config is reset before the init fetch; launchHome runs only if the fetch succeeds.
        SkuDownloader.ColorPickerSkuDownloader.resetConfig();
        return Singles.fromFuture(YMKNetworkAPI.fetchInit(), CallingThread.ANY);
    }

    private static void launchHome(BaseFragmentActivity activity, String s) throws Exception
    {
        // The fetched string is not used; success only triggers the relaunch.
        ActivityLauncher.launchHome((Context) activity);
    }

    public enum ConsoleEnv
    {
        PRODUCTION("production"),
        DEMO("demo"),
        NONE("");

        final String name;

        ConsoleEnv(String name)
        {
            this.name = name;
        }

        /**
         * Exact, case-sensitive match on the stored name. Unknown names and null both give NONE,
         * and an empty string also matches NONE.
         */
        public static ConsoleEnv fromName(String name)
        {
            for (ConsoleEnv env : ConsoleEnv.values())
            {
                if (env.name.equals(name))
                {
                    return env;
                }
            }

            return NONE;
        }
    }

    /**
     * Get the deep link params from intent.
     *
     * @param activity
     *          The activity with intent.
     * @return The parsed params. Null if the params are invalid or the activity check fails.
     */
    public static DeepLinkParams getDeepLinkParams(Activity activity)
    {
        // Returns null when the activity check fails or there is no intent.
        if (!PermissionChecker.forActivity(activity).pass())
        {
            return null;
        }

        if (activity.getIntent() != null)
        {
            Intent intent = activity.getIntent();
            String skuId = intent.getStringExtra("COLOR_PICKER_SKU_ID");
            String deepLinkType = intent.getStringExtra("COLOR_PICKER_SKU_TYPE");
            String paletteId = intent.getStringExtra("COLOR_PICKER_PALETTE_ID");
            String patternId = intent.getStringExtra("COLOR_PICKER_PATTERN_ID");
            String subPaletteIndex = intent.getStringExtra("COLOR_PICKER_SUB_PALETTE_INDEX");
            String skuSetId = intent.getStringExtra("COLOR_PICKER_SKU_SET_ID");
            BeautyMode mode = BeautyMode.valueOfDeepLinkType(deepLinkType);

            // Three cases. In sku-set mode only a non-empty set id is needed. Palette-only modes
            // need a SKU and a palette. Other modes also need a pattern and a defined mode.
            // Example: SKU and palette given, no pattern, non-palette mode gives null.
            if (hasExtraSkuIds())
            {
                if (!TextUtils.isEmpty(skuSetId))
                {
                    return new DeepLinkParams("",
                            "",
                            "",
                            mode,
                            "",
                            skuSetId
                    );
                }
            }
            else if (SkuTemplateUtils.isPaletteOnly(mode))
            {
                if (!TextUtils.isEmpty(skuId) && !TextUtils.isEmpty(paletteId))
                {
                    return new DeepLinkParams(skuId,
                            paletteId,
                            patternId,
                            mode,
                            subPaletteIndex,
                            ""
                    );
                }
            }
            else
            {
                if (!TextUtils.isEmpty(skuId) && !TextUtils.isEmpty(paletteId) &&
                        !TextUtils.isEmpty(patternId) && mode != BeautyMode.UNDEFINED)
                {
                    return new DeepLinkParams(skuId,
                            paletteId,
                            patternId,
                            mode,
                            subPaletteIndex,
                            ""
                    );
                }
            }
        }

        return null;
    }

    /**
     * Owns the palette colours and the selected index. Colours are copied on the way in and on the
     * way out, so outside code never holds the stored instances.
     */
    public static final class PaletteState
    {
        private PaletteState()
        {
        }

        private void setColors(Iterable<YMKPrimitiveData.Color> colors)
        {
            this.colors.clear();

            for (YMKPrimitiveData.Color color : colors)
            {
                this.colors.add(new YMKPrimitiveData.Color(color));
            }
        }

        private void setIndex(int index)
        {
            this.index = index;
        }

        private int getIndex()
        {
            return index;
        }

        public List<YMKPrimitiveData.Color> copyColors()
        {
            List<YMKPrimitiveData.Color> newColors = new ArrayList<>();

            for (YMKPrimitiveData.Color color : this.colors)
            {
                newColors.add(new YMKPrimitiveData.Color(color));
            }

            return newColors;
        }

        /**
         * Rebuilds the list with only the selected position replaced by a colour built from the
         * old one and the packed value, with the new intensity. An index of -1 or one past the end
         * leaves every colour as it was.
         */
        private void updateSelected(int value, int intensity)
        {
            // Force update selected color.
            Collection<YMKPrimitiveData.Color> newColors = new ArrayList<>();

            for (int i = 0; i < colors.size(); i++)
            {
                YMKPrimitiveData.Color color = colors.get(i);

                if (this.index == i)
                {
                    color = new YMKPrimitiveData.Color(color, value);
                    color.setIntensity(intensity);
                }

                newColors.add(new YMKPrimitiveData.Color(color));
            }

            setColors(newColors);
        }

        /**
         * Changes the stored selected instance in place, then copies the whole list back through
         * setColors.
         */
        private void markSelected(int shimmer)
        {
            // Force update selected color.
            Collection<YMKPrimitiveData.Color> newColors = new ArrayList<>();

            for (int i = 0; i < colors.size(); i++)
            {
                YMKPrimitiveData.Color color = colors.get(i);

                if (this.index == i)
                {
                    color.setShimmerEnabled(true);
                    color.setShimmer(shimmer);
                }

                newColors.add(new YMKPrimitiveData.Color(color));
            }

            setColors(newColors);
        }

        private YMKPrimitiveData.Color getSelected()
        {
            // Throws IndexOutOfBoundsException when index is -1 or at least the list size.
            return colors.get(index);
        }

        private int getSelectedIntensity()
        {
            return getSelected().getIntensity();
        }

        private int index = -1;
        private final List<YMKPrimitiveData.Color> colors = new ArrayList<>();
    }
}
