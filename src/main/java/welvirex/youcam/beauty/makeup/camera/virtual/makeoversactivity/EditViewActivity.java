package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.engine.EngineItem;
import com.pf.ymk.model.MakeupMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.PublishSubject;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Callback;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.DumpFileManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.FaceChangeController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageStateDispatcher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.FineTunePageController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.FineTuneToolBar;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageViewer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.PanZoomViewer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateLoadTask;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.face.FaceDataUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LayoutConfig;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.FavoriteSavedDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.SharePageDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.ShareText;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.FeaturePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panzoom.PanZoomWidget;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.MakeupLooksBottomToolbar;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.MakeupMenuBottomToolbar;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.TopToolBar;
import widget.BarrierView;
import widget.dialogs.AlertDialog;

/**
 * The photo edit screen: the photo in the pan-zoom viewer, the top toolbar, the makeup menu at the
 * bottom and the feature panel (or, in looks mode, the looks toolbar) that opens above it
 * (replacePanel).
 */
public class EditViewActivity extends BaseFragmentActivity {
    /** Set when the user leaves for the home screen from a toolbar, so the return is told apart. */
    public static boolean lobbyReturn;
    public static boolean helpOpened;
    public static boolean isOpeningHelp;
    public static boolean skuActionTriggered;

    private final BusySessions busySessions = new BusySessions();
    private final Map<String, Boolean> modifiedPalettes = new HashMap<>();
    private final CompletableSubject ready = CompletableSubject.create();
    private final Panels panels = new Panels();
    private final PanelController panelController = new PanelController();
    private final PublishSubject<FaceChangeController.Source> faceChangeEvents = PublishSubject.create();
    private final PublishSubject<FineTunePageController.Source> fineTuneEvents = PublishSubject.create();
    private final StatusManager.MakeupModeObserver makeupModeObserver = this::onMakeupModeChange;
    private final ImageStateDispatcher stateObservers = new ImageStateDispatcher();
    private final List<ScanFaceCompleteObserver> scanFaceCompleteObservers = new CopyOnWriteArrayList<>();
    protected PanZoomWidget panZoomWidget;
    /** Marks a compare button pressed while the finger is down on it. */
    public final View.OnTouchListener compareTouchListener = this::onCompareTouch;
    protected PanZoomViewer panZoomViewer;
    private View topToolBar;
    private View bottomToolBar;
    private View panelContainer;
    private View quickLaunch;
    private boolean fineTuneMode;
    private boolean colorPickerShown;
    private Dialog detailDialog;
    private BarrierView barrierView;
    private boolean styleApplying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
        initWidgetPool();
        setupViews();
        loadImage();
        try {
            createFragmentSwitchAction().accept(getImageUrl());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        scanFaces();
        ready.onComplete();
    }

    @Override
    protected void onStart() {
        super.onStart();
        onEditStart();
    }

    @Override
    protected void onStop() {
        onEditStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (detailDialog != null) {
            detailDialog.dismiss();
        }
        super.onDestroy();
    }

    /** A downloads page hands back an item to use (DownloadUseUtils): the open panel applies it as it resumes. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Fragment panel = getSupportFragmentManager().findFragmentById(R.id.editViewPanel);
        if (panel instanceof EditingSessionPanel) {
            ((EditingSessionPanel) panel).resetTemplateApplied();
        }
    }

    /** The engine's id of a photo file handed to the screen, which the media store does not hold. */
    private static final long HANDED_PHOTO_ID = -13L;

    /** The photo to edit: the one handed in by the starting intent, if any. */
    protected Object getImageUrl() {
        return getIntent().getData();
    }

    /**
     * The photo picked for the screen (the status manager's image id, or the photo file handed to it) is shown in the viewer and becomes the first state of its
     * edit session (which keeps the buffer), the photo before the edits; its faces are not known yet
     * (selected index -2).
     */
    protected void loadImage() {
        final StatusManager statusManager = StatusManager.getInstance();
        if (getImageUrl() instanceof String) { // a photo file handed to the screen (the AI advisor's sample photo) is its photo
            ViewEngine.getInstance().putBuffer(HANDED_PHOTO_ID, DumpFileManager.loadImageFile((String) getImageUrl()));
            statusManager.setImageId(HANDED_PHOTO_ID, null);
        }
        final long imageId = statusManager.getImageId();
        panZoomViewer.setImage(imageId);
        final ViewBuffer buffer = statusManager.getImageStateInfo(imageId) == null
                ? ViewEngine.getInstance().getBuffer(imageId, 1.0, null) : null;
        if (buffer == null) {
            return;
        }
        statusManager.saveImageState(ImageStateInfo.builder()
                .setImageId(imageId)
                .setImageWidth(buffer.getWidth())
                .setImageHeight(buffer.getHeight())
                .setOrientation(UIImageOrientation.ImageRotate0)
                .setEngineItems(new ArrayList<>())
                .setExtraEngineItems(new ArrayList<>())
                .setSelectedIndex(-2)
                .setDumpPath(DumpFileManager.dump(buffer, StatusManager.getGlobalSessionPath()))
                .setDataEditHolder(new DataEditHolder())
                .setTag("")
                .build(), buffer);
    }

    /** The viewer of the photo, with its fit options. */
    protected void initWidgetPool() {
        panZoomWidget = new PanZoomWidget(this, new ImageViewer.Options());
    }

    /** What fills the toolbars once the views are set up: the makeup menu, which opens the first panel. */
    protected Consumer<Object> createFragmentSwitchAction() {
        return image -> {
            MakeupMenuBottomToolbar menu = new MakeupMenuBottomToolbar();
            getSupportFragmentManager().beginTransaction().replace(R.id.bottomToolBar, menu).commitNow();
            menu.enterPanel();
        };
    }

    /** Editing follows the makeup mode while the screen is shown: looks mode opens the looks toolbar. */
    protected void onEditStart() {
        StatusManager.getInstance().addMakeupModeObserver(makeupModeObserver);
    }

    protected void onEditStop() {
        StatusManager.getInstance().removeMakeupModeObserver(makeupModeObserver);
    }

    private void onMakeupModeChange(MakeupMode mode) {
        if (mode == MakeupMode.LOOKS && !(getLooksToolbar() instanceof MakeupLooksBottomToolbar)) {
            replacePanel(new MakeupLooksBottomToolbar()).commitAllowingStateLoss();
        }
    }

    private Fragment getLooksToolbar() {
        return getSupportFragmentManager().findFragmentById(R.id.editViewPanel);
    }

    public void addScanFaceCompleteObserver(ScanFaceCompleteObserver observer) {
        scanFaceCompleteObservers.add(observer);
    }

    public void removeScanFaceCompleteObserver(ScanFaceCompleteObserver observer) {
        scanFaceCompleteObservers.remove(observer);
    }

    /**
     * Scans the photo's faces (StatusManager.detectFaces); the scan observers (the makeup menu's first
     * panel) hear the photo's state with its faces, or null when the scan failed.
     */
    protected void scanFaces() {
        StatusManager.getInstance().detectFaces(new VenusHelper.FaceDetectionCallback() {
            @Override
            public void onComplete(List<EngineItem> engineItems) {
                onScanFaceComplete(StatusManager.getInstance().getCurrentImageState().getStateInfo(), false);
            }

            @Override
            public void onFailure() {
                onScanFaceComplete(null, false);
            }
        });
    }

    /** The photo's faces were scanned: info is its state (null when the scan failed). */
    public void onScanFaceComplete(ImageStateInfo info, boolean memoryInsufficiency) {
        for (ScanFaceCompleteObserver observer : scanFaceCompleteObservers) {
            observer.onScanFaceComplete(info, memoryInsufficiency);
        }
    }

    /** The look (renamed or changed) is shown again in the looks toolbar, selected. */
    public void selectLook(String lookGuid) {
        Fragment panel = getLooksToolbar();
        if (panel instanceof MakeupLooksBottomToolbar) {
            ((MakeupLooksBottomToolbar) panel).selectLook(lookGuid);
        }
    }

    @Override
    public void handleBackPress() {
        handleBack();
    }

    /** Back leaves the manual page (fine-tune mode) first, then asks before leaving the photo. */
    @Override
    protected boolean handleBack() {
        if (fineTuneMode) {
            setFineTuneMode(false);
            return true;
        }
        confirmExit();
        return true;
    }

    /** Asks before leaving the photo with its edits. */
    protected void confirmExit() {
        new AlertDialog.Builder(this)
                .setDefaultStyle()
                .setMessage(R.string.edit_exit_message)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> finish())
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    protected void disablePanZoom() {
        if (panZoomViewer != null) {
            panZoomViewer.setEnabled(false);
        }
    }

    protected void setupLayout() {
        setContentView(R.layout.activity_edit);
    }

    protected void setupViews() {
        panZoomViewer = (PanZoomViewer) findViewById(R.id.panZoomViewer);
        topToolBar = findViewById(R.id.topToolBar);
        bottomToolBar = findViewById(R.id.bottomToolBar);
        panelContainer = findViewById(R.id.editViewPanel);
        quickLaunch = findViewById(R.id.editQuickLaunch);
        panels.leftPanel = new SidePanel(findViewById(R.id.editLeftPanel));
        panels.rightPanel = new SidePanel(findViewById(R.id.editRightPanel));
        if (getTopToolBar() == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.topToolBar, new TopToolBar()).commitNow();
        }
    }

    /** The top bar fragment, or null on a layout without one. */
    public TopToolBar getTopToolBar() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.topToolBar);
        return fragment instanceof TopToolBar ? (TopToolBar) fragment : null;
    }

    /** Completes once the screen is set up; toolbars wait on it before running a deferred click. */
    public Completable awaitReady() {
        return ready;
    }

    /** Runs the action once the screen is set up (at once when it already is). */
    public void runOnReady(Runnable action) {
        ready.subscribe(action::run);
    }

    public BusySessions getBusySessions() {
        return busySessions;
    }

    public PanZoomViewer getPanZoomViewer() {
        return panZoomViewer;
    }

    /** The view the photo is edited in; null before the screen is set up. */
    public PanZoomViewer getEditingView() {
        return panZoomViewer;
    }

    /** Changes of the face being edited, with where each came from. */
    public Observable<FaceChangeController.Source> getFaceChangeEvents() {
        return faceChangeEvents;
    }

    /** What happens on the fine-tune page. */
    public Observable<FineTunePageController.Source> getFineTuneEvents() {
        return fineTuneEvents;
    }

    public PanelController getPanelController() {
        return panelController;
    }

    /** The editors that follow the photo's state changes (apply, undo, redo, face change). */
    public ImageStateDispatcher getStateObservers() {
        return stateObservers;
    }

    /**
     * Puts the photo back to a state of its history, info's edits or (null) the current step's:
     * the stylist takes those edits back and the editors hear of the state loaded.
     */
    public void applyImageState(ImageStateInfo info) {
        final StatusManager statusManager = StatusManager.getInstance();
        final ImageStateInfo state = info != null ? info : statusManager.getCurrentImageState().getStateInfo();
        if (state != null && state.getDataEditHolder() != null) {
            statusManager.setDataEditCenter(state.getDataEditHolder().getDataEditCenter());
        }
        Stylist.getInstance().restoreState();
        final ImageStateChangedEvent event = statusManager.getCurrentImageState().loadImageState();
        if (event != null) {
            stateObservers.onStateChanged(event);
        }
    }

    /**
     * Undo (or redo): the photo's history (the fine-tune one in fine-tune mode) moves a step, and
     * ImageStateLoadTask shows that state, whose edits become the current ones.
     */
    public void moveInHistory(boolean undo) {
        final StatusManager statusManager = StatusManager.getInstance();
        final long imageId = statusManager.getImageId();
        final SessionController session = fineTuneMode ? statusManager.getFineTuneState(imageId) : statusManager.getImageState(imageId);
        if (!(undo ? session.undo() : session.redo())) {
            return;
        }
        new ImageStateLoadTask(session, new Callback<ImageStateChangedEvent, Void, Void>() {
            @Override
            public void onComplete(ImageStateChangedEvent event) {
                statusManager.setDataEditCenter(new DataEditCenter(event.getSessionState().getDataEditCenter()));
                Stylist.getInstance().restoreState();
                panZoomViewer.invalidate();
                statusManager.refreshUi();
            }

            @Override
            public void onError(Void error) {
                statusManager.refreshUi();
            }

            @Override
            public void onCancel(Void cancel) {
                statusManager.refreshUi();
            }
        }).execute();
    }

    /** Before another photo is edited: fine-tune mode and its states end, and the editors reset. */
    public void resetEditState() {
        setFineTuneMode(false);
        StatusManager.getInstance().clearFineTune();
        StatusManager.getInstance().notifyReset();
    }

    /** The photo's editing is busy (StatusManager tells the observers of its busy state). */
    public void setBusy(boolean busy) {
        StatusManager.getInstance().setBusy(busy);
    }

    /** A style is being rendered on the photo. */
    public void setStyleApplying(boolean styleApplying) {
        this.styleApplying = styleApplying;
    }

    public boolean isStyleApplying() {
        return styleApplying;
    }

    /**
     * Opens manual (fine-tune) editing: its page (FineTuneToolBar) in the panel's place; the listener hears when it closes
     * (fine-tune mode left by the page's Apply or Close, or Back).
     */
    public void openManualEdit(EditingSessionPanel.CloseListener listener) {
        addDisposable(fineTuneEvents.filter(source -> source == FineTunePageController.Source.CLOSE)
                .firstElement()
                .subscribe(source -> listener.close()));
        setFineTuneMode(true);
        getSupportFragmentManager().beginTransaction().add(R.id.editViewPanel, new FineTuneToolBar()).commitAllowingStateLoss();
    }

    /**
     * Shows or hides the screen's bars as the panel asks (the scroll bar is the panel's own). The top
     * bar (undo, redo, save) stays: the panels lay out under it and disable it while busy
     * (AccessoryPanelBase, HairDyePanel); the top a panel hides is a title bar this screen has not.
     */
    public void applyLayoutConfig(LayoutConfig config) {
        bottomToolBar.setVisibility(config.bottomVisibility);
        setVisibility(panels.leftPanel.view, config.leftVisibility);
        setVisibility(panels.rightPanel.view, config.rightVisibility);
    }

    public Panels getPanels() {
        return panels;
    }

    /** Opens the feature of the mode: it becomes the current one and the mode's observers open its panel. */
    public void applyLook(MakeupMode makeupMode, BeautyMode beautyMode, ItemSubType itemSubType) {
        StatusManager statusManager = StatusManager.getInstance();
        statusManager.setBeautyMode(beautyMode);
        statusManager.setItemSubType(itemSubType);
        statusManager.setMakeupMode(makeupMode, true);
    }

    /** The applied look's setting goes to the current edit (the status manager's edit center holds it). */
    public void applyLookSetting(Object lookSetting) {
        DataEditCenter editCenter = StatusManager.getInstance().getDataEditCenter();
        if (editCenter != null) {
            editCenter.setLookSetting(lookSetting);
        }
    }

    /** The menu takes no taps while the current panel is being committed. */
    public void setMenuEnabled(boolean enabled) {
        setViewEnabled(bottomToolBar, enabled);
    }

    /** A feature panel was entered: the menu takes taps again and the top bar follows the panel. */
    public void onEnterBeautyMode(BeautyMode beautyMode) {
        setMenuEnabled(true);
        TopToolBar topToolBar = getTopToolBar();
        if (topToolBar != null) {
            topToolBar.refresh();
        }
    }

    /** Asks whether the long-pressed look goes to (or leaves) the favourites; a skip applies it. */
    public void showFavoriteDialog(final boolean alreadyFavorite, int looksSourceType, final EditConfirmListener listener) {
        new AlertDialog.Builder(this)
                .setDefaultStyle()
                .setMessage(alreadyFavorite ? R.string.favorite_remove_message : R.string.favorite_add_message)
                .setPositiveButton(alreadyFavorite ? R.string.favorite_remove : R.string.favorite_add, (dialog, which) -> {
                    if (alreadyFavorite) {
                        listener.onRemoveFavorite();
                    }
                    listener.onConfirm();
                    if (!alreadyFavorite) {
                        new FavoriteSavedDialog(this).show();
                    }
                })
                .setNegativeButton(R.string.favorite_apply_look, (dialog, which) -> listener.onSkip())
                .show();
    }

    public void setQuickLaunchVisible(boolean visible) {
        setVisibility(quickLaunch, visible ? View.VISIBLE : View.GONE);
    }

    /** The panel's editing buttons (compare, manual) show only while the colour picker is closed. */
    public void refreshEditingButtons() {
        updateCompareView(!colorPickerShown, false);
    }

    public void setColorPickerShown(boolean shown) {
        colorPickerShown = shown;
        refreshEditingButtons();
    }

    public void updateCompareView(boolean visible, boolean pressed) {
        View compare = findViewById(R.id.editingCompareButton);
        if (compare != null) {
            compare.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            compare.setPressed(pressed);
        }
    }

    /** While the compare button is held, the viewer shows the photo before the edits (the session's first state). */
    private boolean onCompareTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            updateCompareView(true, true);
            final SessionState before = StatusManager.getInstance().getCurrentImageState().getBeforeState();
            panZoomViewer.setComparedBuffer(before != null ? before.getViewEngineState() : null);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            updateCompareView(true, false);
            panZoomViewer.setComparedBuffer(null);
        }
        return true;
    }

    /** Puts the panel in the panel area; the caller commits the transaction. */
    public FragmentTransaction replacePanel(Fragment panel) {
        setCurrentPanel(panel instanceof FeaturePanel ? (FeaturePanel) panel : null);
        showDetailPanel();
        return getSupportFragmentManager().beginTransaction().replace(R.id.editViewPanel, panel);
    }

    /** Removes the open panel and brings the bottom toolbar back. */
    public void closeFeaturePanel() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment panel = fragmentManager.findFragmentById(R.id.editViewPanel);
        if (panel != null) {
            fragmentManager.beginTransaction().remove(panel).commitAllowingStateLoss();
        }
        setCurrentPanel(null);
        hideDetailPanel(View.GONE);
        restoreBottomToolBar();
    }

    private void setCurrentPanel(FeaturePanel panel) {
        TopToolBar topToolBar = getTopToolBar();
        if (topToolBar != null) {
            topToolBar.setCurrentPanel(panel);
        }
    }

    public void showDetailPanel() {
        setVisibility(panelContainer, View.VISIBLE);
    }

    /** Hides the panel area, INVISIBLE (keeping its room) or GONE. */
    public void hideDetailPanel(int visibility) {
        setVisibility(panelContainer, visibility);
    }

    /** The quick launch bar, which only quick launch shows (EditingSessionPanel); the top bar and makeup menu stay. */
    public void setToolbarVisible(boolean visible) {
        setQuickLaunchVisible(visible);
    }

    /** The quick launch bar's buttons, hidden once an edit is rendered (EditingSessionPanel); the top bar stays. */
    public void setToolbarButtonsVisible(boolean visible) {
        setVisibility(quickLaunch, visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTopToolBarEnabled(boolean enabled) {
        if (topToolBar != null) {
            topToolBar.setEnabled(enabled);
        }
    }

    /** Hides or shows the bottom toolbar for a while; restoreBottomToolBar shows it again. */
    public void setBottomToolBarVisibility(int visibility) {
        setVisibility(bottomToolBar, visibility);
    }

    public void restoreBottomToolBar() {
        setVisibility(bottomToolBar, View.VISIBLE);
    }

    /**
     * Covers the screen with a barrier that hands every touch to the listener, which consumes it by
     * returning true; a touch on the anchor view (a list in its edit mode) comes as inside.
     */
    public void showBarrier(final View anchor, final BarrierView.OnBarrierTouchListener listener) {
        hideBarrier();
        barrierView = new BarrierView(this);
        barrierView.setOnBarrierTouchListener((view, event, inside) ->
                listener.onBarrierTouch(view, event, inside || isOnView(anchor, event)));
        ((ViewGroup) findViewById(android.R.id.content)).addView(barrierView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hideBarrier() {
        if (barrierView != null) {
            ((ViewGroup) barrierView.getParent()).removeView(barrierView);
            barrierView = null;
        }
    }

    public boolean isBarrierShown() {
        return barrierView != null;
    }

    private static boolean isOnView(View view, MotionEvent event) {
        if (view == null || !view.isShown()) {
            return false;
        }
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight())
                .contains((int) event.getRawX(), (int) event.getRawY());
    }

    /** A look rendered on the photo (info: its task) becomes a step of the photo's history, as the looks toolbar's does. */
    public void applyTaskInfo(BeautifierTaskInfo info) {
        saveImageState(false, ImageStateInfo.builder().setType(ImageStateInfo.Type.GLOBAL));
    }

    /** Runs the style request through the stylist. */
    public ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StyleRequest request) {
        return Stylist.getInstance().applyStyle(request);
    }

    /**
     * Saves the current image's state as a step of its history: the builder's type with the
     * image's size, faces, native states and edit data.
     */
    public ListenableFuture<ImageStateInfo> saveImageState(boolean overrideSession, ImageStateInfo.ImageStateInfoBuilder builder) {
        final StatusManager statusManager = StatusManager.getInstance();
        final long imageId = statusManager.getImageId();
        final ImageStateInfo current = statusManager.getImageStateInfo(imageId);
        if (current == null) {
            return Futures.immediateFailedFuture(new IllegalStateException("no image state of " + imageId));
        }
        final DataEditHolder dataEditHolder = Stylist.getInstance().getDataEditHolder();
        dataEditHolder.setData(statusManager.getDataEditCenter());
        final ImageStateInfo info = builder.setImageId(imageId)
                .setImageWidth(current.imageWidth)
                .setImageHeight(current.imageHeight)
                .setOrientation(current.orientation)
                .setEngineItems(FaceDataUnit.getEngineItems(FaceDataUnit.SessionType.GLOBAL))
                .setExtraEngineItems(FaceDataUnit.getExtraEngineItems(FaceDataUnit.SessionType.GLOBAL))
                .setPrimaryNativeState(current.getPrimaryNativeState())
                .setSecondaryNativeState(current.getSecondaryNativeState())
                .setSelectedIndex(current.selectedIndex)
                .setDumpPath(current.getDumpPath())
                .setDataEditHolder(dataEditHolder)
                .setTag(current.getTag())
                .setOverrideSession(overrideSession)
                .build();
        final ViewBuffer buffer = ViewEngine.getInstance().getBuffer(imageId, 1.0, null);
        return statusManager.saveImageStateAsync(info, buffer);
    }

    /** Saves the photo as edited (savePhoto). */
    public SaveController getSaveController() {
        return this::savePhoto;
    }

    /** Exports the photo as edited into the save folder, then opens the share page on the saved photo. */
    protected void savePhoto() {
        final long imageId = StatusManager.getInstance().getImageId();
        final SharePageDialog dialog = new SharePageDialog();
        final Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_KEY_MESSAGE", ShareText.Source.Camera.MESSAGE);
        dialog.setArguments(bundle);
        dialog.setGuid(BeautifierHolder.currentEditSnapshot().getLookGuid());
        final BusySession busySession = showDefaultBusy();
        AsyncHelper.addCallback(Exporter.export(imageId, null, ViewEngine.getInstance().getExportDefaults(imageId)),
                PermissionChecker.guard(PermissionChecker.forActivity(this), new ResultCallback2<Exporter.ExportResult>() {
                    @Override
                    public void onSuccess(Exporter.ExportResult result) {
                        Globals.getInstance().setLastExport(result.getOutput());
                        dialog.setMediaId(result.getPhotoId());
                        dialog.show(getSupportFragmentManager(), "SharePageDialog");
                    }

                    @Override
                    public void onComplete() {
                        busySession.close();
                    }
                }), CallingThread.MAIN);
    }

    /** Whether the user changed the colours of the palette in this session. */
    public boolean isPaletteModified(String paletteGuid) {
        Boolean modified = modifiedPalettes.get(paletteGuid);
        return modified != null && modified;
    }

    public void setPaletteModified(String paletteGuid, boolean modified) {
        modifiedPalettes.put(paletteGuid, modified);
    }

    /** The look's detail dialog opened from the share page; it closes with the screen. */
    public void setDetailDialog(Dialog dialog) {
        detailDialog = dialog;
    }

    /** In fine-tune mode the top bar follows only undo and redo. */
    public boolean isUndoRedoOnly() {
        return fineTuneMode;
    }

    public void updateUndoRedo(boolean undoEnabled, boolean redoEnabled) {
        TopToolBar topToolBar = getTopToolBar();
        if (topToolBar != null) {
            topToolBar.updateUndoRedo(undoEnabled, redoEnabled);
        }
    }

    /** Undo, redo and save follow the photo's edit history (StatusManager.refreshUi). */
    public void updateTopBar(boolean compareEnabled, boolean undoEnabled, boolean redoEnabled, boolean saveEnabled) {
        updateUndoRedo(undoEnabled, redoEnabled);
        TopToolBar topToolBar = getTopToolBar();
        if (topToolBar != null) {
            topToolBar.updateState(saveEnabled);
        }
    }

    public boolean isFineTuneMode() {
        return fineTuneMode;
    }

    /** Leaving fine-tune mode tells the fine-tune events CLOSE. */
    public void setFineTuneMode(boolean fineTuneMode) {
        final boolean closing = this.fineTuneMode && !fineTuneMode;
        this.fineTuneMode = fineTuneMode;
        if (closing) {
            fineTuneEvents.onNext(FineTunePageController.Source.CLOSE);
        }
    }

    private static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private static void setViewEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /** The side panels of the screen. */
    public static final class Panels {
        public SidePanel leftPanel;
        public SidePanel rightPanel;
    }

    /** A side panel; closed, it is hidden. */
    public static final class SidePanel {
        private final View view;

        SidePanel(View view) {
            this.view = view;
        }

        public void close() {
            setVisibility(view, View.GONE);
        }
    }


    /**
     * The feature panel shown on the screen, its state flags, and the flags each feature's panel
     * keeps across its restarts (by beauty mode).
     */
    public static final class PanelController {
        private final Map<BeautyMode, Object> storedStates = new HashMap<>();
        private EditViewHost panel;
        private int panelState;

        public void attach(EditViewHost panel) {
            this.panel = panel;
            panelState = 0;
        }

        public void setPanelState(int state) {
            panelState = state;
        }

        public void putPanelState(BeautyMode mode, Object state) {
            storedStates.put(mode, state);
        }

        /** The flags the feature's panel stored; null when none. */
        public Object getPanelState(BeautyMode mode) {
            return storedStates.get(mode);
        }
    }

    /** The busy indicators of the screen's loading steps, closed by whoever finishes the step. */
    public static final class BusySessions {
        public final BusySession.BusySessionHolder launchBusy = new BusySession.BusySessionHolder();
        public final BusySession.BusySessionHolder templateBusy = new BusySession.BusySessionHolder();
        public final BusyGroup panelBusy = new BusyGroup();
    }

    /** Any number of busy sessions closed together. */
    public static final class BusyGroup implements BusySession {
        private final List<BusySession> sessions = new ArrayList<>();

        public void add(BusySession session) {
            sessions.add(session);
        }

        @Override
        public void close() {
            for (BusySession session : new ArrayList<>(sessions)) {
                session.close();
            }
            sessions.clear();
        }
    }

    /** A panel that keeps flags of its own across its restarts (see FaceContourPanel). */
    public interface PanelState {
    }

    /** Told when the photo's faces were scanned. */
    public interface ScanFaceCompleteObserver {
        void onScanFaceComplete(ImageStateInfo info, boolean memoryInsufficiency);
    }

    /** The answer of the favourite dialog. */
    public interface EditConfirmListener {
        void onConfirm();

        void onSkip();

        void onRemoveFavorite();
    }

    /** The base of the fragments that live on the edit screen: toolbars and feature panels. */
    /** Saves the edited photo. */
    public interface SaveController {
        void save();
    }

    public static class EditViewHost extends Fragment {
        private final LifecycleUtils clickHandler = new LifecycleUtils();

        public EditViewActivity getEditViewActivity() {
            return (EditViewActivity) getActivity();
        }

        public LifecycleUtils getClickHandler() {
            return clickHandler;
        }

        public PanelController getPanelController() {
            return getEditViewActivity().getPanelController();
        }

        public ImageStateDispatcher getStateObservers() {
            return getEditViewActivity().getStateObservers();
        }

        /** Renders the style on the photo. */
        public ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StyleRequest request) {
            return getEditViewActivity().applyStyle(request);
        }

        /** Shows the screen's busy indicator until the session is closed. */
        public BusySession getBusySession() {
            return getEditViewActivity().showDefaultBusy();
        }

        /** The same, shown after the delay (ms) unless closed before, in the style given. */
        public BusySession getBusySession(long delay, int style) {
            return getEditViewActivity().showBusy(delay, style);
        }

        @Override
        public void onStart() {
            super.onStart();
            onShow();
        }

        /** The fragment is shown on the edit screen. */
        public void onShow() {
        }

        /** Brings the panel's controls up to the current edit state; panels with such controls override it. */
        protected void refreshPanelState() {
        }

        /** See EditViewActivity.showBarrier: the panel's list in its edit mode stays touchable. */
        protected void showBarrier(View anchor, BarrierView.OnBarrierTouchListener listener) {
            getEditViewActivity().showBarrier(anchor, listener);
        }

        protected void hideBarrier() {
            getEditViewActivity().hideBarrier();
        }

        /** The edit screen's photo save. */
        public SaveController getSaveController() {
            return getEditViewActivity().getSaveController();
        }

        /** The photo as edited, which a panel or toolbar redraws after a change of its own. */
        public ImageViewer getImageViewer() {
            return getEditViewActivity().getPanZoomViewer();
        }

        @SuppressWarnings("unchecked")
        protected <T extends View> T findView(@IdRes int id) {
            return (T) getView().findViewById(id);
        }

        /**
         * Runs the task on the main thread once the fragment's view is ready (attached, after the work in hand);
         * not at all when its view is gone by then (the screen has moved to another panel or toolbar).
         */
        protected void runWhenReady(Runnable task) {
            View view = getView();
            if (view != null) {
                view.post(() -> {
                    if (getView() == view) {
                        task.run();
                    }
                });
            }
        }
    }
}
