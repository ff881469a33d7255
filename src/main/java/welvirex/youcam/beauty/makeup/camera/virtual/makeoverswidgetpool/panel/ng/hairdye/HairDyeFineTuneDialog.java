/*
 * Runs a brush dialog for touching up a hair-dye result over the edit view. On creation it
 * switches the host activity's pan-zoom viewer into hair-dye brush mode, sets up one shared
 * HairDyeBrushHandler and connects the brush/eraser tabs and five size buttons to it, then records
 * after the first layout the vertical band between the top bar and the action bar. Touches inside
 * that band are forwarded to the activity so the viewer receives the strokes. Apply commits the
 * edit and close cancels it; both then dismiss, which restores the default edit mode and stops the
 * handler.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.google.common.base.Preconditions;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.functions.Consumer;

import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSavingPageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.HairDyeBrushHandler;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.EditModeState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.HairDyeEditData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.PanZoomViewer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.CategoryTabBar;
import widget.dialogs.BaseDialog;

class HairDyeFineTuneDialog extends BaseDialog {

    /**
     * Wraps the close, apply and help listeners; init() replaces this instance before any of them
     * is wrapped.
     */
    private LifecycleUtils lifecycleUtils = new LifecycleUtils();
    /**
     * Built once in the constructor and used twice: registered as the brush handler's callback,
     * and run again after a cancel completes.
     */
    private final Runnable applyRunnable;
    private LinearLayout brushSizeGroup;
    private HairDyeBrushHandler brushHandler;
    /**
     * Both band edges stay 0 until the first layout, so until then only a touch at Y 0 counts as
     * inside the band.
     */
    private float topBarBottom;
    private float actionBarTop;

    HairDyeFineTuneDialog(final Activity activity, final int theme, final HairDyeEditData editData, final DismissCallback dismissCallback) {
        super(activity, theme);
        applyRunnable = new StylistApplyRunnable(editData, dismissCallback);
    }

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);

        init();
    }

    /**
     * Order matters: initBrushHandler must run before setupBrushSelector because the selector's
     * callback dereferences brushHandler, and setupFineTuneView assigns brushSizeGroup before
     * highlightBrushSize reads it.
     */
    private void init() {
        // checkNotNull throws NullPointerException when the dialog has no window; otherwise window
        // animations are turned off.
        Preconditions.checkNotNull(getWindow()).setWindowAnimations(R.style.WindowNoAnimation);
        lifecycleUtils = new LifecycleUtils();
        enterEditMode();
        setupFineTuneView();
        initBrushHandler();
        setupBrushSelector();
        setupHelpButton();
        setupLayoutListener();
    }

    private void enterEditMode() {
        // Does nothing unless the host is an EditViewActivity, and exitEditMode applies the same
        // check.
        if (getActivity() instanceof EditViewActivity) {
            ((EditViewActivity) getActivity()).getPanZoomViewer().setEditMode(EditModeState.HAIR_DYE_BRUSH);
        }
    }

    private void exitEditMode() {
        if (getActivity() instanceof EditViewActivity) {
            ((EditViewActivity) getActivity()).getPanZoomViewer().setEditMode(PanZoomViewer.DEFAULT_EDIT_MODE);
        }
    }

    private void setupFineTuneView() {
        final View fineTuneView = findViewById(R.id.hairDyeFineTuneView);
        final TextView titleView = fineTuneView.findViewById(R.id.feature_room_title);
        titleView.setText(R.string.edit_manual_btn_text);

        final View closeButton = fineTuneView.findViewById(R.id.editingActionBarCloseButton);
        closeButton.setOnClickListener(lifecycleUtils.wrap(closeClickListener));

        final View applyButton = fineTuneView.findViewById(R.id.editingActionBarApplyButton);
        applyButton.setOnClickListener(lifecycleUtils.wrap(applyClickListener));

        brushSizeGroup = findViewById(R.id.panelHairDyeBrushSizeGroup);
        // Every child of the group gets the same listener, which tells the sizes apart by view id.
        for (int i = 0; i < brushSizeGroup.getChildCount(); i++) {
            View brushSizeBtn = brushSizeGroup.getChildAt(i);
            brushSizeBtn.setOnClickListener(brushSizeClickListener);
        }
        // Button 3 is highlighted to match the BRUSH_SIZES[2] default that initBrushHandler sets.
        highlightBrushSize(R.id.panelHairDyeBrushSizeBtn3);
    }

    private void setupBrushSelector() {
        new BrushModeSelector(getContentView()) {
            @Override
            public void onCategorySelected(CategoryItem categoryItem, boolean selected) {
                // The check relies on the fixed item order: index 0 is brush and gives
                // ADD_BRUSH_STATE, and the eraser at index 1 gives DEL_BRUSH_STATE.
                final boolean isBrush = createItems().indexOf(categoryItem) == 0;
                final HairDyeBrushHandler.BrushMode brushMode = isBrush
                        ? HairDyeBrushHandler.BrushMode.ADD_BRUSH_STATE : HairDyeBrushHandler.BrushMode.DEL_BRUSH_STATE;
                brushHandler.setBrushMode(brushMode);
            }
        }.bind();
    }

    private void initBrushHandler() {
        // The handler is fetched and initialized only once per dialog, but start() and the default
        // settings below run on every init.
        if (brushHandler == null) {
            brushHandler = HairDyeBrushHandler.getInstance();
            brushHandler.initialize();
        }

        brushHandler.start();
        // Default to eraser.
        brushHandler.setBrushMode(HairDyeBrushHandler.BrushMode.DEL_BRUSH_STATE);
        // Default to middle brush size.
        brushHandler.setBrushSize(HairDyeBrushHandler.BRUSH_SIZES[2], true);
        // The handler receives the same runnable that the close path runs after cancelling.
        brushHandler.setCallback(applyRunnable);
    }

    private void setupHelpButton() {
        final View helpToBc = findViewById(R.id.helpToBc);
        // The help button is shown only when the view exists and the tutorial has a post id;
        // otherwise its visibility stays as the layout sets it.
        if (helpToBc != null && TutorialHelper.hasPostId(buttonId())) {
            helpToBc.setVisibility(View.VISIBLE);
            helpToBc.setOnClickListener(lifecycleUtils.wrap(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    EditViewActivity.isOpeningHelp = true;
                    new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).send();
                    final Uri uri = TutorialHelper.getPostUri(buttonId());
                    Intents.openUri(getActivity(), uri, null, null);
                }
            }));
        }
    }

    private void setupLayoutListener() {
        findViewById(R.id.hairDyeFineTuneView).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself first, so the band is measured from the first layout
                // only and later layout changes leave it as it was.
                findViewById(R.id.hairDyeFineTuneView).removeOnLayoutChangeListener(this);
                // The bottom edge is the top bar's Y plus its measured height, for example Y 40
                // and height 120 give 160.
                topBarBottom = findViewById(R.id.brushFineTuneTopBarArea).getY() + findViewById(R.id.brushFineTuneTopBarArea).getMeasuredHeight();
                actionBarTop = findViewById(R.id.hairDyeFineTuneActionBar).getY();
            }
        });
    }

    private static String buttonId() {
        return TutorialHelper.HAIR_DYE_FINE_TUNE.getButtonId();
    }

    private void highlightBrushSize(int id) {
        for (int i = 0; i < brushSizeGroup.getChildCount(); i++) {
            View brushSizeBtn = brushSizeGroup.getChildAt(i);
            // Only the button whose id matches is activated; an id matching no child deactivates
            // them all.
            brushSizeBtn.setActivated(id == brushSizeBtn.getId());
        }
    }

    @Override
    public void dismiss() {
        // When the permission check fails, dismissal is skipped, so edit mode and the running
        // brush handler are both left as they are.
        if (!PermissionChecker.forActivity(getActivity()).pass()) {
            return;
        }
        exitEditMode();
        brushHandler.stop();
        super.dismiss();
    }

    // Touches between the top bar and the action bar go to the activity's viewer.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isInsideFineTuneArea(event)) {
            getActivity().dispatchTouchEvent(event);
            // Returning true consumes the event so the dialog does not also handle a touch the
            // viewer got.
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isInsideFineTuneArea(MotionEvent event) {
        // The band is inclusive at both ends: with topBarBottom 160 and actionBarTop 900, Y 160
        // and Y 900 are inside and Y 159 is not.
        return ((EditViewActivity) getActivity()).getPanZoomViewer() != null
                && (event.getY() >= topBarBottom && event.getY() <= actionBarTop);
    }

    /**
     * A two-tab bar whose items come from a shared static list.
     */
    private static class BrushModeSelector extends CategoryTabBar {
        static class BrushModes {
            static final CategoryItem brush = new CategoryItem(R.string.hair_dye_brush);
            static final CategoryItem eraser = new CategoryItem(R.string.hair_dye_eraser);
            /**
             * The brush-then-eraser order is relied on by the index-0 check in setupBrushSelector.
             */
            static final List<CategoryItem> items = Arrays.asList(brush, eraser);
        }

        BrushModeSelector(View currentView) {
            super(currentView);
        }

        @Override
        protected List<CategoryItem> createItems() {
            return BrushModes.items;
        }

        @Override
        protected int initialIndex() {
            // Resolves to index 1, so the tab bar opens on the eraser, matching the
            // DEL_BRUSH_STATE default set on the handler.
            return BrushModes.items.indexOf(BrushModes.eraser);
        }

        @Override
        protected float displayCount() {
            // Chinese and Japanese locales get 4.9 and every other language gets 4.2; the value is
            // handed to CategoryTabBar.
            String languageCode = DateUtils2.getLocale().getLanguage();
            switch(languageCode) {
                case "zh":
                case "ja":
                    return 4.9f;
                default:
                    return 4.2f;
            }
        }
    }

    private final View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The commit's result is discarded and errors go to ERROR_CONSUMER; dismiss() runs
            // right away without waiting for the commit.
            VenusHelper.getInstance().commitHairDyeEdit().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), MainScheduler.ERROR_CONSUMER);
            dismiss();
        }
    };

    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The runnable runs on the main thread once cancellation emits, whatever the
            // sessionChanged value, and dismiss() below does not wait for it.
            VenusHelper.getInstance().cancelHairDyeEdit().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean sessionChanged) throws Exception {
                    applyRunnable.run();
                }
            }, MainScheduler.ERROR_CONSUMER);
            dismiss();
        }
    };

    private final View.OnClickListener brushSizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Zero marks an unknown button: for any id not listed, the size stays unchanged but
            // the highlight still moves to the clicked view.
            int brushSize = 0;
            switch (v.getId()) {
                case R.id.panelHairDyeBrushSizeBtn1:
                    brushSize = HairDyeBrushHandler.BRUSH_SIZES[0];
                    break;
                case R.id.panelHairDyeBrushSizeBtn2:
                    brushSize = HairDyeBrushHandler.BRUSH_SIZES[1];
                    break;
                case R.id.panelHairDyeBrushSizeBtn3:
                    brushSize = HairDyeBrushHandler.BRUSH_SIZES[2];
                    break;
                case R.id.panelHairDyeBrushSizeBtn4:
                    brushSize = HairDyeBrushHandler.BRUSH_SIZES[3];
                    break;
                case R.id.panelHairDyeBrushSizeBtn5:
                    brushSize = HairDyeBrushHandler.BRUSH_SIZES[4];
                    break;
                default:
                    break;
            }
            if (brushSize > 0) {
                brushHandler.setBrushSize(brushSize, true);
            }
            highlightBrushSize(v.getId());
        }
    };

    @FunctionalInterface
    public interface DismissCallback {
        void onDone();
    }

    /**
     * Pushes the saved palette, pattern, colors and intensity back into the Stylist, then signals
     * the dismiss callback.
     */
    private static final class StylistApplyRunnable implements Runnable {

        private final HairDyeEditData editData;
        private final DismissCallback callback;

        StylistApplyRunnable(final HairDyeEditData editData, final DismissCallback callback) {
            this.editData = editData;
            this.callback = callback;
        }

        @Override
        public void run() {
            // With null edit data the Stylist is left untouched, but the callback still fires.
            if (editData != null) {
                final Stylist stylist = Stylist.getInstance();
                // The palette GUID is stored as the status path name before the Stylist's pattern
                // and colors are set.
                StatusManager.getInstance().setPathName(editData.getPaletteGuid());
                stylist.setPattern(editData.getPattern());
                stylist.setHairDyeColors(editData.getColors());
                stylist.setColorIntensities(Arrays.asList(editData.getIntensity()));
            }
            callback.onDone();
        }
    }

}
