/*
 * Base class for the panels of the edit view: it keeps a working copy of the session's
 * DataEditCenter, answers image-state, item-index and style-apply events, and closes busy sessions
 * when async work ends. The constructor and every image-state change copy the session's edit
 * center into editCenter and install it on the status manager. onActivityCreated sets up buttons,
 * registers this panel as an image-state observer and subscribes to face-change, download-complete
 * and fine-tune events. Those subscriptions live in one CompositeDisposable that onDestroy
 * disposes. onResume runs a purchase-check and template chain before telling the SKU panel
 * listener it is ready. A style applied through applyStyle ends in onBeautifierDone, which saves a
 * GLOBAL history state and refreshes the compare button.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel;

import com.pf.common.rx.RxObservers;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.cyberlink.beautycircle.Intents;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.google.common.base.Preconditions;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.network.report.DownloadCompleteReport;
import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.DisposableHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureRoomOperationEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSavingPageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.FaceChangeController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.FineTunePageController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageStateDispatcher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadTaskFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageLoader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageViewer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.PanZoomViewer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ProductItemInfoUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.face.FaceDataUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DownloadUseUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LayoutConfig;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.PurchaseChecker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.TutorialHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.ToolbarConfig;

import widget.TintableImageView;

/**
 * Subclasses must supply getBeautyMode. It drives the general-setting check, template creation,
 * the tutorial id, toolbar support, the save-to-look flag and the active Stylist mode.
 */
public abstract class EditingSessionPanel extends EditViewActivity.EditViewHost implements DisposableHost, ImageStateDispatcher.EditorListener, SkuUnit2.ItemIndexListener, PanelHost {

    /**
     * Holds the subscriptions made in onActivityCreated and onResume until onDestroy disposes them
     * all at once. In RxJava, a Disposable added to an already disposed CompositeDisposable is
     * disposed at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /*
     * For UI operation.
     */
    ProductItemInfoUnit viewHelper;
    /**
     * Set only by onResume once template preparation completes, and cleared only by
     * resetTemplateApplied. While it is true, later resumes skip template creation and go straight
     * to onFinishStylist.
     */
    private boolean templateApplied;
    /**
     * Stays null until setupCompareButton runs, so updateCompareButton, setCompareColor and
     * setCompareTint do nothing before then.
     */
    private TintableImageView compareButton;
    /**
     * Copy of the edit center that has not been applied yet; cleared after a global apply.
     */
    private DataEditCenter pendingEditCenter;
    /**
     * Replaced by initEditCenter in the constructor and on every onImageStateChanged. Code holding
     * an earlier value from getEditCenter keeps the old copy.
     */
    private DataEditCenter editCenter;
    /**
     * Assigned only inside onResume's prepareDownload step. runTask passes along whatever this
     * holds, so it stays null if onResume has not reached that step.
     */
    private TemplateItem template;

    /**
     * Reads the session state through the status manager's current image id, so a current image
     * must exist when a panel is constructed. It makes two independent copies: pendingEditCenter,
     * and editCenter, which is also installed on the status manager.
     */
    public EditingSessionPanel() {
        final SessionState sessionState = getSessionState();
        final DataEditCenter dataEditCenter = sessionState.getDataEditCenter();
        pendingEditCenter = new DataEditCenter(dataEditCenter);
        initEditCenter(sessionState);
    }

    public abstract BeautyMode getBeautyMode();

    @Override
    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        disposables.remove(disposable);
    }

    /**
     * The view helper is released before the subscriptions are disposed, and both happen before
     * the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (viewHelper != null) {
            viewHelper.release();
        }
        //drop out all disposables
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException when the fragment has no view, i.e.
     * before its view exists or after it is destroyed. findViewById returns null for an id absent
     * from the view.
     */
    public final <V extends View> V findView(int resId) {
        return Preconditions.checkNotNull(getView()).findViewById(resId);
    }

    /**
     * Used as the fallback key in createTemplate when the activity carries no template. Subclasses
     * that have a sub type return it here.
     */
    public ItemSubType getItemSubType() {
        return ItemSubType.NONE;
    }

    public final DataEditCenter getEditCenter() {
        return editCenter;
    }

    private void initEditCenter(SessionState sessionState) {
        // Every call makes a new copy and sets it as the status manager's edit center, in place of
        // the earlier one.
        editCenter = new DataEditCenter(sessionState.getDataEditCenter()); //separate local to global
        BeautifierHolder.statusManager.setDataEditCenter(editCenter);
    }

    /**
     * Ordering matters here. The button setup below calls findView, so the view must already
     * exist. The observer is added before the three subscriptions, and everything added here is
     * undone in onDestroyView or onDestroy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BeautifierHolder.statusManager.setAutoSave(true);
        getPanelController().attach(this);

        setupCompareButton();

        setupHelpButton();

        setupNewColorPicker();

        setupColorPickerButton();

        setupQuickLaunch();

        getStateObservers().addObserver(this);

        registerSession();

        // Clears any mode left active by another panel. The mode is set again through
        // refreshStylist.
        Stylist.setActiveMode(BeautyMode.UNDEFINED);

        YMKApplyBaseEvent.reset();

        // The fetch starts after setupHelpButton has already checked TutorialHelper.hasPostId
        // above, and its result is not used here.
        TutorialHelper.fetchPostIds()
                .subscribe(RxObservers.empty());

        // Each of these three streams is delivered on the main thread, sends errors to
        // MainScheduler.ERROR_CONSUMER, and is kept in disposables until onDestroy.
        addDisposable(
                getEditViewActivity().getFaceChangeEvents()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onFaceSourceChanged, MainScheduler.ERROR_CONSUMER)
        );

        addDisposable(
                DownloadTaskFactory.observeDownloadComplete()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onDownloadComplete, MainScheduler.ERROR_CONSUMER)
        );

        addDisposable(
                getEditViewActivity().getFineTuneEvents()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onFineTuneSourceChanged, MainScheduler.ERROR_CONSUMER)
        );
    }

    /**
     * Only the switch-face button leads to a FACE_CHANGED event. That event rebuilds the edit
     * center, updates the Stylist and refreshes the compare button through onImageStateChanged.
     */
    private void onFaceSourceChanged(FaceChangeController.Source source) throws Exception {
        if (source == FaceChangeController.Source.SWITCH_FACE_BUTTON) {
            pushStateChange(ImageStateChangedEvent.ActionDirection.FACE_CHANGED);
        }
    }

    /**
     * Every download completion calls the onApplyComplete hook, whatever the report contains.
     */
    private void onDownloadComplete(DownloadCompleteReport completeReport) throws Exception {
        onFinishStylist();
    }

    /**
     * Any other fine-tune source is ignored; CLOSE alone reaches onFineTuneClosed.
     */
    private void onFineTuneSourceChanged(FineTunePageController.Source source) throws Exception {
        if (source == FineTunePageController.Source.CLOSE) {
            onFineTuneClosed();
        }
    }

    /**
     * The busy session is taken before the chain and closed in doFinally, whether the chain
     * completes, fails or is disposed. finishSession runs only on completion; an error is only
     * logged.
     */
    @Override
    public void onResume() {
        super.onResume();

        final BusySession session = getBusySession();
        // Worked cases. With a mode lacking general setting, the chain yields true and goes
        // straight to finishSession. On the first resume with general setting, it waits for the
        // purchase check, runs createTemplate and prepareTemplate, then marks the template
        // applied. On later resumes it calls onFinishStylist instead. subscribeOn places
        // hasGeneralSetting on the main thread.
        addDisposable(
                Single.fromCallable(this::hasGeneralSetting)
                        .flatMap(new Function<Boolean, Single<Boolean>>() {
                            @Override
                            public Single<Boolean> apply(Boolean aBoolean) throws Exception {
                                return downloadIfNeeded(aBoolean);
                            }

                            /**
                             * Touch iap -> download template -> get boolean
                             */
                            public Single<Boolean> downloadIfNeeded(Boolean hasGeneralSetting) {
                                // Without general setting there is no purchase wait and no
                                // template work, and templateApplied keeps its value.
                                if (!hasGeneralSetting) {
                                    return Single.just(true);
                                }

                                // prepareDownload() is called here while the chain is being built.
                                // Its templateApplied check, the onFinishStylist call or
                                // createTemplate therefore run before the purchase check
                                // completes; only the Completable it returns waits for that check.
                                return PurchaseChecker.INSTANCE.getCompletable()
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .andThen(prepareDownload())
                                        .toSingleDefault(Boolean.TRUE);
                            }

                            Completable prepareDownload() {
                                if (templateApplied) {
                                    onFinishStylist();
                                    return Completable.complete();
                                } else {
                                    template = createTemplate();
                                    // The default prepareTemplate completes at once, and
                                    // subclasses may return longer work. applyDownloadState runs
                                    // on the main thread only after that work completes, so a
                                    // failed preparation leaves templateApplied false and the next
                                    // resume tries again.
                                    return prepareTemplate(template)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .doOnComplete(this::applyDownloadState);
                                }
                            }

                            // Sets this panel's flag together with the shared download and
                            // template-used markers; the applied mark is recorded against the
                            // current activity.
                            private void applyDownloadState() throws Exception {
                                templateApplied = true;
                                DownloadUseUtils.setDownloaded(true);
                                DownloadUseUtils.markApplied(getActivity());
                                SkuTemplateUtils.setTemplateUsed(true);
                            }


                        })
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .ignoreElement()
                        .compose(RxHangUpCompletable.create(PermissionChecker.forFragment(this)))
                        .doFinally(session::close)
                        .subscribe(this::finishSession, EditingSessionPanel::logResumeError)
        );
    }

    private Boolean hasGeneralSetting() throws Exception {
        return getBeautyMode().hasGeneralSetting();
    }

    /**
     * Reached only when the onResume chain completes. It notifies the SKU panel listener, which is
     * DEFAULT unless getSkuPanelMode is overridden.
     */
    private void finishSession() throws Exception {
        getSkuPanelMode().onPanelReady();

        // Event flushing is posted instead of run right away.
        Globals.runOnUiThread(EditingSessionPanel::flushEvents);
    }

    /**
     * Flushes the feature-room operation events first and the saving-page events second.
     */
    private static void flushEvents() {
        YMKFeatureRoomOperationEvent.flush();
        YMKSavingPageEvent.flush();
    }

    private static void logResumeError(Throwable throwable) throws Exception {
        Log.error("EditingSessionPanel", "onResume()", throwable);
    }

    /**
     * The SKU panel listener is told about the pause before the superclass pauses.
     */
    @Override
    public void onPause() {
        getSkuPanelMode().onPanelPaused();
        super.onPause();
    }

    /**
     * Two steps run in sequence: the shared template apply for this mode, then the unit's own
     * applyTemplate with the same template. The Boolean from the first step is dropped, and the
     * result is whatever the unit's SingleSource emits.
     */
    protected final Single<Boolean> runTask(final SkuUnit2 skuTask) {
        return SkuTemplateUtils.applyTemplate(getActivity(), template, getBeautyMode())
                .toSingleDefault(Boolean.TRUE)
                .flatMap((Function<Boolean, SingleSource<? extends Boolean>>) templateResult -> runTaskAfterTemplate(skuTask, templateResult));
    }

    private SingleSource runTaskAfterTemplate(SkuUnit2 skuTask, Boolean templateResult) throws Exception {
        return skuTask.applyTemplate(template);
    }

    /**
     * A template carried by the activity wins. Otherwise one is built from the session state,
     * beauty mode and item sub type.
     */
    private TemplateItem createTemplate() {
        TemplateItem template = TemplateItem.fromActivity(getActivity());
        if (template == null) {
            template = TemplateItem.fromSessionSubType(getSessionState(), getBeautyMode(), getItemSubType());
        }
        return template;
    }

    /**
     * Called from onResume with the template just created. It completes at once unless a subclass
     * overrides it.
     */
    protected Completable prepareTemplate(final TemplateItem templateItem) {
        return Completable.complete();
    }

    public final void resetTemplateApplied() {
        templateApplied = false;
    }


    /**
     * The Stylist is pointed at the current edit center in GLOBAL session type, and the
     * constructor's pendingEditCenter copy is dropped. A busy session is then held until the
     * callback below ends it.
     */
    @Override
    public ListenableFuture<BeautifierTaskInfo> applyGlobalTask() {
        initStylist(getEditCenter(), FaceDataUnit.SessionType.GLOBAL);

        pendingEditCenter = null;
        final BusySession local = getBusySession();
        // Success notifies the SKU panel listener, resets the engine and reloads the session
        // before the busy session is closed. Failure and cancel close it without the other steps.
        final FutureCallback<BeautifierTaskInfo> resultCallback = new ResultCallback2<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo result) {
                getSkuPanelMode().onGlobalApplied();

                resetEditingEngine();

                onSessionLoaded();
                local.close();
            }

            @Override
            public void onFailure(Throwable t) {
                local.close();
            }

            @Override
            public void onCancel() {
                // Every outcome closes the busy session; on success it is closed after the reset
                // and reload steps.
                local.close();
            }
        }.asFutureCallback();

        // getImageStateInfo returns null by default. In that case the callback's success path runs
        // synchronously with null, so the reset and reload finish before this method returns, and
        // the caller gets an already completed future holding null.
        ImageStateInfo stateInfo = getImageStateInfo();
        if (stateInfo != null) {
            BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().apply().build();
            ListenableFuture<BeautifierTaskInfo> future = BeautifierHolder.submitTask(stateInfo, taskInfo);
            // The apply task goes to the beautifier, and the callback is delivered on the main
            // thread.
            return AsyncHelper.addCallback(future, resultCallback, CallingThread.MAIN);
        } else {
            resultCallback.onSuccess(null);
            return Futures.immediateFuture(null);
        }
    }

    /**
     * Subclasses return the state to submit for a global apply. Returning null takes the
     * synchronous branch in applyGlobalTask.
     */
    protected ImageStateInfo getImageStateInfo() {
        return null;
    }

    protected void onSessionLoaded() {
        //for override
    }

    /**
     * Each time the panel is shown, it resets the panel state to 0 and reloads the viewer before
     * refreshPanelState.
     */
    @Override
    public void onShow() {
        super.onShow();

        getEditViewActivity().showDetailPanel();

        getPanelController().setPanelState(0x0);

        resetViewer();

        refreshPanelState();
    }

    /**
     * Returns early when the fragment is detached. The view found by id is cast to both
     * ImageViewer and PanZoomViewer, so it must be both or a ClassCastException follows.
     * forceReload makes the curView buffer reload even if one is already loaded.
     */
    private void resetViewer() {
        if (getActivity() == null) {
            return;
        }
        ImageViewer viewer = (ImageViewer) getActivity().findViewById(R.id.panZoomViewer);
        ((PanZoomViewer) viewer).resetPanZoom();
        ImageLoader.ReloadParams parameter = new ImageLoader.ReloadParams();
        parameter.forceReload = true;
        viewer.reloadBuffer(ImageLoader.BufferName.curView, parameter);
    }

    /**
     * Undoes the observer registration and registerSession from onActivityCreated before the view
     * goes away.
     */
    @Override
    public void onDestroyView() {
        getStateObservers().removeObserver(this);
        unregisterSession();
        super.onDestroyView();
    }


    /**
     * Applies a layout with only the bottom area and scrollbar visible. createCloseListener is
     * called on each click of the manual button rather than here, so the panel is hidden only when
     * manual edit opens.
     */
    private void setupCompareButton() {
        LayoutConfig layoutConfig = new LayoutConfig.Builder()
                .topVisibility(View.GONE)//top
                .bottomVisibility(View.VISIBLE)//bottom
                .scrollbarVisibility(View.VISIBLE)//scrollbar
                .leftVisibility(View.GONE)//left
                .rightVisibility(View.GONE)//right
                .build();
        getEditViewActivity().applyLayoutConfig(layoutConfig);

        compareButton = findView(R.id.editingCompareButton);
        compareButton.setOnTouchListener(getEditViewActivity().compareTouchListener);
        updateCompareButton();

        findView(R.id.editingManualButton).setOnClickListener(getClickHandler()
                .wrap(v -> {
                    getEditViewActivity().openManualEdit(createCloseListener());
                }));

        getEditViewActivity().refreshEditingButtons();
    }

    /**
     * The button is always made visible, but enabled only while the current edit snapshot has an
     * effect. It is re-evaluated on every image-state change and after a global history save.
     */
    private void updateCompareButton() {
        if (compareButton != null) {
            compareButton.setVisibility(View.VISIBLE);
            compareButton.setEnabled(BeautifierHolder.currentEditSnapshot().hasEffect());
        }
    }

    public void setCompareColor(int color) {
        if (compareButton != null) {
            compareButton.setColorFilter(ColorStateList.valueOf(color));
        }
    }

    public void setCompareTint(ColorStateList tint) {
        if (compareButton != null) {
            compareButton.setColorFilter(tint);
        }
    }

    /**
     * The help button becomes visible only when the view exists and the tutorial id has a post id;
     * otherwise it keeps its layout visibility and gets no click handler.
     */
    protected void setupHelpButton() {
        final View helpButton = findView(R.id.helpToBc);
        if (helpButton != null && TutorialHelper.hasPostId(getTutorialText())) {
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(getClickHandler().wrap(this::onHelpClick));
        }
    }

    /**
     * Raises the static helpOpened flag, sends a HELP saving-page event, and opens the tutorial
     * post for this mode's tutorial text.
     */
    private void onHelpClick(View v) {
        EditViewActivity.helpOpened = true;
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).send();
        Uri uri = TutorialHelper.getPostUri(getTutorialText());
        Intents.openUri(getActivity(), uri, null, null);
    }

    /**
     * Runs only when the color-picker downloader is enabled. setupColorPickerButton requires the
     * opposite, so at most one of the two picker stubs is inflated.
     */
    private void setupNewColorPicker() {
        if (!SkuDownloader.ColorPickerSkuDownloader.isEnabled()) {
            return;
        }
        ((ViewStub) findView(R.id.editingNewColorPickerButtonContainerStub)).setVisibility(View.VISIBLE);
        findView(R.id.editingNewColorPickerCloseButton).setOnClickListener(v -> onColorPickerClose(v));

        // Collapse the help and editing buttons while the new color picker is shown.
        for (View view : ViewGroupUtils.findViews(getView(), R.id.helpToBc, R.id.editingButtonArea)) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = 0;
            layoutParams.width = 0;
            view.setLayoutParams(layoutParams);
        }
    }

    private void onColorPickerClose(View v) {
        ColorPickerUnit.dismiss(getEditViewActivity());
    }

    /**
     * The older picker button appears only while its SKU is still downloading and the new picker
     * is not yet enabled.
     */
    private void setupColorPickerButton() {
        if (SkuDownloader.ColorPickerSkuDownloader.isDownloading() && !SkuDownloader.ColorPickerSkuDownloader.isEnabled()) {
            ((ViewStub) findView(R.id.editingColorPickerButtonStub)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Quick launch shows only when the preference is on and the snapshot is marked save-to-look.
     * The toolbar follows shouldShowToolbar, which also needs the mode to support a toolbar.
     */
    private void setupQuickLaunch() {
        DataEditCenter dataEditCenter = BeautifierHolder.currentEditSnapshot();
        final boolean showQuickLaunch = QuickLaunchPreferenceHelper.isQuickLaunchEnabled() && dataEditCenter.isSaveToLook();
        getEditViewActivity().setToolbarVisible(shouldShowToolbar());
        getEditViewActivity().setQuickLaunchVisible(showQuickLaunch); //for quick launch
    }

    /**
     * Used as the key for both the help button check and the tutorial post uri.
     */
    protected String getTutorialText() {
        return TutorialHelper.getButtonIdForMode(getBeautyMode());
    }

    /**
     * Hides the panel and returns a listener that shows it again on close.
     */
    private CloseListener createCloseListener() {
        // While manual edit is open, the panel is unregistered and hidden; for LegacyPanel this
        // stops beautifier results. close reverses this only when both the activity gate and the
        // fragment gate pass. Otherwise the panel stays hidden and unregistered.
        unregisterSession();
        Preconditions.checkNotNull(getView()).setVisibility(View.GONE);
        return new CloseListener() {
            @Override
            public void close() {
                ActivityUtils.FeatureGate close = PermissionChecker.allOf(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(EditingSessionPanel.this));
                if (!close.pass()) {
                    return;
                }

                // The APPLY event is pushed first, so the edit center is rebuilt from the session
                // state before the panel registers again and becomes visible.
                pushStateChange(ImageStateChangedEvent.ActionDirection.APPLY);
                registerSession();
                Preconditions.checkNotNull(getView()).setVisibility(View.VISIBLE);
                getPanelController().setPanelState(0x0);
            }
        };
    }

    /**
     * The helper is created once, with the view at first use. hidePanel runs before every load.
     */
    protected void showPanel(final String productName, final String itemName) {
        if (viewHelper == null) {
            viewHelper = new ProductItemInfoUnit(getBeautyMode(), Preconditions.checkNotNull(getView()));
        }

        hidePanel();

        viewHelper.loadProduct(productName, itemName);
    }

    protected void showFromTask(final SkuUnit2 skuTask) {
        showPanel(skuTask.getSku().getGuid(), skuTask.getSelectedItem().getItemGuid());
    }

    protected void showFromTaskResult(final SkuUnit2 skuTask) {
        showPanel(skuTask.getSku().getGuid(), skuTask.getSelectedItem().getItemGuid());
    }

    /**
     * A null choice is passed on as an empty item name.
     */
    protected void showSku(final String skuGuid, final SkuMetadata.SkuChoice choice) {
        showPanel(skuGuid, (choice != null) ? choice.getGuid() : "");
    }

    /**
     * By its code, this shows the item info when either the item info or the text info is not
     * visible. It does nothing before showPanel has created the helper.
     */
    protected void hidePanel() {
        if (viewHelper != null) {
            if (!viewHelper.isItemInfoVisible() || !viewHelper.isTextInfoVisible()) {
                viewHelper.showItemInfo();
            }
        }
    }

    /**
     * Hides the item info. onItemIndexChanged calls this when index 0 makes the UI invisible.
     */
    protected void pausePanel() {
        if (viewHelper != null) {
            viewHelper.hideItemInfo();
        }
    }

    /**
     * Hides the text info. It does nothing when no helper exists.
     */
    protected void resumePanel() {
        if (viewHelper != null) {
            viewHelper.hideTextInfo();
        }
    }

    /**
     * The edit center is rebuilt from the event's session state before the Stylist and compare
     * button are updated.
     */
    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        initEditCenter(event.getSessionState());
        updateStylist(event);
        updateCompareButton();
    }

    /**
     * The active mode is cleared for ColorPaletteAdapter panels and for reset events; other events
     * leave it unchanged.
     */
    protected void updateStylist(ImageStateChangedEvent event) {
        if (this instanceof ColorPaletteAdapter || event.isReset()) {
            Stylist.setActiveMode(BeautyMode.UNDEFINED);
        }
    }

    /**
     * Points the Stylist at the beauty mode returned by {@link EditingSessionPanel#getBeautyMode}.
     */
    protected final void refreshStylist() {
        Stylist.setActiveMode(getBeautyMode());
    }

    /**
     * Worked cases. For index 0, the editing buttons, top toolbar and detail panel become
     * INVISIBLE, help becomes GONE, the toolbar is off and pausePanel runs. For index 3, all
     * become VISIBLE, the toolbar shows only if shouldShowToolbar, and hidePanel runs.
     */
    @Override
    public void onItemIndexChanged(SkuUnit2 unit, int index) {
        final int visibility;
        if (index == 0) {
            visibility = View.INVISIBLE;
        } else {
            visibility = View.VISIBLE;
        }
        ViewGroupUtils.findViews(getView(), R.id.editingButtonArea).setVisibility(visibility);
        applyVisibility(visibility);
        View helpView = findView(R.id.helpToBc);
        if (helpView != null && TutorialHelper.hasPostId(getTutorialText())) {
            helpView.setVisibility(visibility == View.INVISIBLE ? View.GONE : visibility);
        }

        if (visibility == View.INVISIBLE) {
            pausePanel();
        } else {
            hidePanel();
        }
    }

    /**
     * The detail panel is changed only when the activity has an EditViewDetailBtn. Any value other
     * than VISIBLE is passed to hideDetailPanel as is.
     */
    private void applyVisibility(int visibility) {
        final EditViewActivity editActivity = this.getEditViewActivity();
        if (editActivity.findViewById(R.id.EditViewDetailBtn) != null) {
            if (visibility != View.VISIBLE) {
                editActivity.hideDetailPanel(visibility);
            } else {
                editActivity.showDetailPanel();
            }
        }
        View topToolBar = editActivity.findViewById(R.id.topToolBar);
        if (topToolBar != null) {
            topToolBar.setVisibility(visibility);
        }
        editActivity.setToolbarVisible(visibility == View.VISIBLE && shouldShowToolbar());
    }

    private boolean shouldShowToolbar() {
        return QuickLaunchPreferenceHelper.isQuickLaunchEnabled()
                && DataEditCenter.supportsToolbar(getBeautyMode());
    }

    protected final void hideToolbarButtons() {
        getEditViewActivity().setToolbarButtonsVisible(false);
    }

    /**
     * The event is built from the current image's session state and last session state. It is
     * delivered straight to this panel's onImageStateChanged, not to the other observers.
     */
    private void pushStateChange(ImageStateChangedEvent.ActionDirection direction) {
        final long imageId = BeautifierHolder.statusManager.getImageId();
        SessionController imageState = BeautifierHolder.statusManager.getImageState(imageId);
        final ImageStateChangedEvent event = new ImageStateChangedEvent(
                imageId, imageState.getSessionState(), imageState.getLastSessionState(), direction);
        onImageStateChanged(event);
    }

    /**
     * Works on a copy, so getEditCenter keeps its object until the next image-state change.
     * Example: a copy with save-to-look false, in a mode that shouldBeSavedToLook, ends up true
     * and unmodified.
     */
    private void saveLookState() {
        DataEditCenter editCenterCopy = new DataEditCenter(getEditCenter());
        editCenterCopy.setModified(false);
        editCenterCopy.setSaveToLook(editCenterCopy.isSaveToLook() || getBeautyMode().shouldBeSavedToLook());
        BeautifierHolder.statusManager.setDataEditCenter(editCenterCopy);
    }

    protected void refreshEditView() {
        getEditViewActivity().showDetailPanel();
    }


    /**
     * Nothing happens unless both gates pass and the task was applied. The save asks the activity
     * for a GLOBAL image state, and the result callback is wrapped with the same gate and
     * delivered on the main thread.
     */
    protected final void saveGlobalHistory(BeautifierTaskInfo task) {
        final ActivityUtils.FeatureGate gate = PermissionChecker.allOf(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(this));
        if (gate.pass() && task.isApplied()) {
            saveLookState();
            final ResultCallback2<ImageStateInfo> resultCallback = new ResultCallback2<ImageStateInfo>() {
                @Override
                public void onSuccess(ImageStateInfo result) {
                    onSaved(result);
                }

                protected void onSaved(ImageStateInfo task) {
                    refreshEditView();
                    updateCompareButton();
                    BeautifierHolder.statusManager.refreshUi();
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.error("SaveGlobalHistory", "save global history failed", t);
                }

            };
            AsyncHelper.addCallback(getEditViewActivity().saveImageState(false, ImageStateInfo.builder().setType(ImageStateInfo.Type.GLOBAL)),
                    PermissionChecker.guard(gate, resultCallback), CallingThread.MAIN);
        }
    }

    private void onFinishStylist() {
        onApplyComplete();
    }

    /**
     * Sets on StatusManager the same layout as setupCompareButton, with bottom and scrollbar
     * visible and the other areas gone.
     */
    @Deprecated
    private static void resetToolbarState() {
        ToolbarConfig.Flags visibility = new ToolbarConfig.Flags();
        visibility.showBack = true;
        visibility.showTitle = true;
        visibility.showApply = false;
        visibility.showCancel = true;
        StatusManager.setLayoutConfig(new LayoutConfig.Builder()
                .topVisibility(View.GONE)//top
                .bottomVisibility(View.VISIBLE)//bottom
                .scrollbarVisibility(View.VISIBLE)//scrollbar
                .leftVisibility(View.GONE)//left
                .rightVisibility(View.GONE)//right
                .build());
    }

    /**
     * Sets the session type first, then marks reloading both statically and on the instance,
     * applies the mode filter and dependency bypass, and installs the edit center last.
     */
    private static void initStylist(DataEditCenter localEditCenter, FaceDataUnit.SessionType sessionType) {
        VenusHelper.setSessionType(sessionType);

        Stylist stylist = Stylist.getInstance();
        Stylist.setReloading(true);

        stylist.applyModeFilter();
        stylist.setBypassDependency(true);
        stylist.setReloading(true);


        Stylist.setEditCenter(localEditCenter);
    }

    /**
     * Runs after a successful global apply, through resetEditingEngine. It refreshes the UI,
     * clears and restores the Stylist, turns auto-save back on, clears the Venus caches and resets
     * the layout config.
     */
    @Deprecated
    private static void resetEngineState() {
        BeautifierHolder.statusManager.refreshUi();

        Stylist.getInstance().clearTasks();
        Stylist.getInstance().restoreState();

        Stylist.restoreLookUi();

        BeautifierHolder.statusManager.setAutoSave(true);
        VenusHelper.clearCaches();

        resetToolbarState();
    }

    static void resetEditingEngine() {
        //resetEngineState will call Stylist#restoreLookUi
        resetEngineState();
    }

    /* **** Legacy code ***** */
    @Deprecated
    public final long getSessionId() {
        // The status manager's current image id, which also keys getSessionState.
        return BeautifierHolder.statusManager.getImageId();
    }

    @Deprecated
    public final SessionState getSessionState() {
        // Used by the constructor, so the state comes from the status manager's current image.
        return BeautifierHolder.statusManager.getImageState(getSessionId()).getSessionState();
    }


    /**
     * Every style applied this way gets applyStyleCallback: success leads to onBeautifierDone,
     * cancel to refreshStylist, and failure is only logged.
     */
    @Override
    public final ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StyleRequest request) {
        return applyWithCallback(request, applyStyleCallback);
    }

    /**
     * As a field initializer it is assigned before the constructor body runs.
     */
    protected final FutureCallback<BeautifierTaskInfo> applyStyleCallback = new ResultCallback2<BeautifierTaskInfo>() {
        @Override
        public void onSuccess(BeautifierTaskInfo taskInfo) {
            onBeautifierDone(taskInfo);
        }

        @Override
        public void onFailure(Throwable t) {
            Log.error("EditingSessionPanel", "DEFAULT_APPLY_STYLE_HANDLER", t);
        }

        @Override
        public void onCancel() {
            refreshStylist();
        }
    };

    /** The request's apply (applyStyle) as a Single of its result. */
    protected final Single<BeautifierTaskInfo> runStyle(Stylist.StyleRequest request) {
        // Single.fromFuture waits on the future's get in the subscribing thread until the apply
        // finishes.
        return Single.fromFuture(applyStyle(request));
    }

    /**
     * Calls the superclass applyStyle so that this class's override, which adds
     * applyStyleCallback, is not used. The only callback added here is the one passed in.
     */
    public final ListenableFuture<BeautifierTaskInfo> applyWithCallback(Stylist.StyleRequest request, FutureCallback<BeautifierTaskInfo> callback) {
        ListenableFuture<BeautifierTaskInfo> styleFuture = super.applyStyle(request);
        return AsyncHelper.addCallback(styleFuture, callback);
    }

    /**
     * The busy session is taken before the apply starts and is closed on success, failure and
     * cancellation. The caller's callback is attached first.
     */
    public final void applyTaskWithClose(Stylist.StyleRequest request, FutureCallback<BeautifierTaskInfo> callback) {
        final BusySession session = getBusySession();
        ListenableFuture<BeautifierTaskInfo> task = applyWithCallback(request, callback);
        // The busy session is closed on success, failure and cancellation.
        AsyncHelper.addCallback(task, new ResultCallback2<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo result) {
                session.close();
            }

            @Override
            public void onCancel() {
                session.close();
            }

            @Override
            public void onFailure(Throwable t) {
                session.close();
            }
        });
    }

    /**
     * Only while both gates pass: toolbar buttons are hidden, the history save is attempted (it
     * checks the gates again plus task.isApplied), and auto-save is turned back on.
     */
    protected final void onBeautifierDone(BeautifierTaskInfo task) {
        ActivityUtils.FeatureGate gate = PermissionChecker.allOf(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(this));
        if (gate.pass()) {
            hideToolbarButtons();
            saveGlobalHistory(task);
            BeautifierHolder.statusManager.setAutoSave(true);
        }
    }

    @Override
    public String toString() {
        return "EditingSessionPanel [myBeautyMode=" + getBeautyMode() + ", SMBeautyMode=" + BeautifierHolder.statusManager.getMakeupMode() + "]";
    }

    /**
     * Puts the current session's saved view buffer into the ViewEngine under the current image id,
     * if one is saved. Any Throwable along the way, such as a missing state, is logged and not
     * rethrown.
     */
    protected static void restoreViewEngineBuffer() {
        try {
            ViewBuffer viewBuffer = BeautifierHolder.statusManager.getCurrentImageState().getSessionState().getViewEngineState();
            if (viewBuffer != null) {
                ViewEngine.getInstance().putBuffer(BeautifierHolder.statusManager.getImageId(), viewBuffer);
            }
        } catch (Throwable t) {
            Log.error("EditingSessionPanel", "restoreViewEngineBufferFromSession exception", t);
        }
    }

    /**
     * Returns false when the activity gate fails or there is no activity or intent. Example: an
     * intent with HairCamTab true and no HairCamMode extra returns true.
     */
    protected boolean isHairCamMode() {
        Activity activity = getActivity();

        ActivityUtils.FeatureGate gate = PermissionChecker.forActivity(activity);
        if (!gate.pass()) {
            return false;
        }


        Intent intent = null;
        if (activity != null) {
            intent = activity.getIntent();
        }
        return (intent != null && (intent.getBooleanExtra("HairCamMode", false) || intent.getBooleanExtra("HairCamTab", false)));
    }

    /**
     * Subclasses override this to receive onPanelReady, onPanelPaused and onGlobalApplied.
     */
    public SkuPanel.SkuPanelListener getSkuPanelMode() {
        return SkuPanel.SkuPanelListener.DEFAULT;
    }

    /**
     * Empty in this class. LegacyPanel overrides it to listen to the task center. It is paired
     * with unregisterSession in onDestroyView and in the manual-edit listener.
     */
    @Deprecated
    void registerSession() {
    }

    @Deprecated
    void unregisterSession() {
    }

    /**
     * Called only when a fine-tune event has the CLOSE source.
     */
    protected void onFineTuneClosed() {
    }

    /**
     * Reached through onFinishStylist, on every download completion, and from onResume when the
     * template is already applied.
     */
    protected void onApplyComplete() {

    }

    /**
     * Tracks at most one busy session, and optionally the task info it waits for. It listens to
     * the task center between registerSession and unregisterSession.
     */
    @Deprecated
    public abstract static class LegacyPanel extends EditingSessionPanel implements BeautifierManager.BeautifierListener {
        @Deprecated
        private BusySession pendingTask;
        @Deprecated
        private BeautifierTaskInfo pendingInfo;

        @Override
        void registerSession() {
            BeautifierHolder.taskCenter.addListener(this);
        }

        @Override
        void unregisterSession() {
            BeautifierHolder.taskCenter.removeListener(this);
        }

        @Deprecated
        public final void startTask(final BusySession task) {
            startTaskWithInfo(task, null);
        }

        /**
         * If a task is already pending, the new session is closed at once and an error is logged,
         * and the earlier task and info stay pending.
         */
        @Deprecated
        public final void startTaskWithInfo(final BusySession task, final BeautifierTaskInfo info) {
            // starting two beautifier tasks at the same moment is a BUG!!.
            if (pendingTask != null) {
                task.close(); // close this task.
                Log.error("EditingSessionPanel#LegacyV50", "onBeautifierTaskStart : BUG! The previous tasks has not been done yet!", new IllegalStateException());
                return;
            }
            pendingTask = task;
            pendingInfo = info;
            Log.debug("BusyDebug", "", new NotAnError("onBeautifierTaskStart"));
        }

        /**
         * Refreshes the Stylist even when no task is pending. It closes and clears the pending
         * session when there is one.
         */
        @Deprecated
        public final void finishPendingTask() {
            refreshStylist();

            if (pendingTask != null) {
                pendingTask.close();
                pendingTask = null;
            }
        }

        /**
         * With no expected info, any result is accepted; otherwise only the very same object is.
         * Example: after startTaskWithInfo(s, a), a result b is ignored, and a result a runs
         * onBeautifierDone and closes s.
         */
        @Override
        @Deprecated
        public void onBeautifierResult(final BeautifierTaskInfo info) {
            if (pendingInfo == null || info == pendingInfo) {
                pendingInfo = null;
                onBeautifierDone(info);
                finishPendingTask();
            }
        }

    }

    /**
     * An inner class, so it is tied to its enclosing panel. An update shows loading on the main
     * unit and on the secondary unit when one is returned.
     */
    public abstract class SkuTaskListener extends SkuPanel.SkuPanelItemListener {

        @Override
        public void onTaskUpdated() {
            getSkuUnit().showPanelLoading();

            if (getSecondaryTask() != null) {
                getSecondaryTask().showPanelLoading();
            }
        }

        @Override
        public void onTaskCleared() {
        }

        public abstract SkuUnit2 getSkuUnit();

        protected SkuUnit2 getSecondaryTask() {
            return null;
        }
    }

    /**
     * EMPTY is a listener whose close does nothing, for callers that need no close handling.
     */
    public interface CloseListener {
        CloseListener EMPTY = CloseListener::noop;

        static void noop() {

        }

        void close();
    }
}
