/*
 * Runs the shared screen logic of a one-on-one video consultation call, and leaves the messaging,
 * camera switching, mute and call-state work to subclasses through the abstract methods at the
 * end. The constructor reads the meeting from the launching intent, binds the views, builds the
 * shopping cart widget and calls initViews last. After that, several flows run side by side:
 * product queries, a once-a-second call timer, photo capture that may save a look, and an embedded
 * web view for shop pages. The web view, its bridge and the set of loaded URLs are shared state.
 * loadWebView replaces them, closeWebView tears them down and passes the gathered cookies to the
 * cart, and onResume and onPause register or unregister the bridge.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.clrtc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.DeepLinkActivity;
import com.cyberlink.beautycircle.controller.activity.WebViewerActivity;
import com.cyberlink.beautycircle.controller.fragment.YcsShopFragment;
import com.cyberlink.beautycircle.utility.CartManager;
import com.cyberlink.beautycircle.utility.DialogUtils;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.js.JsUrlHandler;
import com.cyberlink.beautycircle.utility.js.WebBridge;
import com.cyberlink.beautycircle.utility.js.YouCamEvent;
import com.cyberlink.clgpuimage.ImageFilter;
import com.cyberlink.clgpuimage.ImageProcessor;
import com.cyberlink.uma.UMAUniqueID;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.utility.UriParser;
import com.pf.common.AppContext;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DeviceUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UrlDecoder;
import com.pf.common.utility.UrlParams;
import com.pf.common.utility.UrlUtils;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMK1To1TryoutEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneDuringTheCallEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.SavedLookPreference;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ShoppingCartTopBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuAction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.MessageHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.payload.ResponseMessage;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.model.MeetingInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.unit.LookSaver;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.about.AppVersion;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.ProductsFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

import widget.AutoResizeTextView;
import widget.PfWebView;
import widget.dialogs.AlertDialog;

/**
 * Implements SkuAction so that the products panel, which receives this object in showLookProducts,
 * can send shop-now, free-sample and more-info taps into the embedded web view.
 */
public abstract class VideoConsultBaseUI implements SkuAction
{
    /**
     * Holds the camera controller weakly. The capture and switch-camera listeners and onQueryDone
     * check get() for null before using it, and onQueryDone treats a cleared reference as a query
     * error.
     */
    final WeakReference<CameraCtrl> cameraCtrlRef;
    final BaseFragmentActivity activity;
    /**
     * Permission gate for this activity. URL overrides in the web view, and showing or hiding the
     * products panel, only proceed when pass() returns true.
     */
    final ActivityUtils.FeatureGate featureGate;

    /**
     * Read from the "MEETING_INFO" intent extra. The constructor dereferences it while building
     * the shopping cart widget, so the launching intent must carry it.
     */
    final MeetingInfo meetingInfo;
    /**
     * Collects the keys of looks saved during this call, and only when
     * meetingInfo.collectSavedLooks is set. Keys are appended from the io thread that runs
     * updateLookState.
     */
    final ArrayList<String> savedLookIds;

    /**
     * Stays null until loadWebView creates a page, and closeWebView sets it back to null;
     * setupWebView and closeWebView both guard against the null case.
     */
    WebView webView;

    private final CookieManager cookieManager = CookieManager.getInstance();
    /**
     * Every URL whose page finished loading, recorded by onPageFinished. Being a set, a page
     * loaded twice is kept once, so its cookies are read once when closeWebView joins them.
     */
    private final Collection<String> loadedUrls = new HashSet<>();
    /**
     * Bridge paired with the current webView. It is registered with YouCamEvent while a page
     * exists and is set to null together with the view.
     */
    private WebBridge webBridge;
    /**
     * Its visibility alone decides isWebViewOpened, which in turn controls closeWebView,
     * updateBottomContainer and the category panel.
     */
    final View webViewComponent;
    /**
     * Top bar for the web view. Its dismiss action is wired to closeWebView, and openWebView and
     * handleActionUri set its URL, title and top-bar visibility.
     */
    private final ShoppingCartTopBarUnit webViewController;
    private final ViewGroup webViewContainer;

    private final TextView customToast;

    final View bottomContainer, cameraPanelContainer;
    /**
     * Groups the two bottom containers so they can be hidden together; they start hidden until
     * updateBottomContainer shows them.
     */
    final ViewGroupUtils bottomContainers;
    private ProductsFragment productsFragment;
    /**
     * Not assigned in this class. setBottomPanelVisible dereferences it, so a subclass has to
     * assign it before that method is called.
     */
    ViewGroupUtils bottomPanelGroup;
    final AutoResizeTextView teachingModeMessage;
    final TextView messageNote, othersName, callDuration;
    final ImageView switchCamButton, brandLogo;

    // Main controls.
    final ViewGroupUtils mainControls;
    /**
     * Buttons of the call screen. The subset grouped into mainControls is tryOnMakeup, muteButton,
     * hangupCenterButton and hangupButton.
     */
    final View captureButton, checkoutCartButton, hangupButtonWhenPanelOpen, backButton, previewModeText,
            tryOnMakeupIndicator, tryOnMakeup, muteButton, hangupCenterButton, noCamButton, hangupButton;
    final TextView checkoutCartIndicator;

    // Camera preview & view
    final ViewGroupUtils cameraViews;

    final View bothCameraOffView;
    final ImageView cameraOffOthersAvatar;
    final TextView cameraOffOthersName;
    private final TextView cameraOffCallDuration;
    final View preselectedInfo;

    final ViewGroup mainPreviewContainer, foreMaskContainer, backMaskContainer;
    final View mainPreviewOffMask;
    final TextView mainPreviewMaskText;
    final View mainPreviewClickArea, subPreviewOffMask, subPreviewMuteIcon, subPreviewMuteOnlyIcon, subPreviewArea;
    final ViewGroup subPreviewContainer0, subPreviewContainer1;

    private final View backgroundMask;
    final View productsContainer;

    // Capture
    private final ImageView captureImage;
    private final View captureArea;

    /**
     * Start time of the call in System.nanoTime units. It is an AtomicLong because startCallTimer
     * writes it while the timer's ticks read it on the main thread.
     */
    private final AtomicLong callStartNanos = new AtomicLong(0);

    /**
     * Binds views in layout order and then builds the cart widget. Two abstract methods, getBaId
     * and initViews, run before any subclass constructor body or field initializer has run, so
     * their implementations must not rely on subclass fields.
     */
    VideoConsultBaseUI(BaseFragmentActivity activity, CameraCtrl cameraCtrl)
    {
        this.cameraCtrlRef = new WeakReference<>(cameraCtrl);
        this.activity = activity;
        this.featureGate = PermissionChecker.forActivity(this.activity);
        // Reads the meeting from the launching intent; a missing extra leaves null here and fails
        // as soon as the cart widget is built below.
        this.meetingInfo = this.activity.getIntent().getParcelableExtra("MEETING_INFO");
        this.savedLookIds = new ArrayList<>();

        // Setup WebViewComponent.
        this.webViewComponent = findView(R.id.web_view_component);
        this.webViewController = new ShoppingCartTopBarUnit(this.activity);
        this.webViewContainer = findView(R.id.web_view_container);
        // Closing from the top bar goes through closeWebView, so cookies are still handed to the
        // cart.
        this.webViewController.setDismissAction(this::closeWebView);

        this.customToast = findView(R.id.customToast);

        this.bottomContainer = findView(R.id.bottomContainer);
        this.cameraPanelContainer = findView(R.id.cameraPanelContainer);
        this.bottomContainers = ViewGroupUtils.of(this.bottomContainer, this.cameraPanelContainer);
        // Both bottom containers start hidden; updateBottomContainer shows them once categories
        // are known and no web page is open.
        this.bottomContainers.hide();

        this.teachingModeMessage = findView(R.id.teaching_mode_message_text);
        this.messageNote = findView(R.id.message_note);
        this.othersName = findView(R.id.others_name);
        this.switchCamButton = findView(R.id.switch_cam_button);
        this.callDuration = findView(R.id.call_duration);
        this.brandLogo = findView(R.id.brand_logo);

        this.captureButton = findView(R.id.capture_button);
        this.captureButton.setOnClickListener(this.activity.busyController().wrap(new CaptureClickListener()));

        // On a device with exactly one camera, the switch button is removed and never gets a
        // listener, so SwitchCamClickListener only exists when there are several cameras.
        if (Camera.getNumberOfCameras() == 1) {
            switchCamButton.setVisibility(View.GONE);
        } else {
            switchCamButton.setOnClickListener(this.activity.busyController().wrap(new SwitchCamClickListener()));
        }
        this.checkoutCartButton = findView(R.id.checkout_cart_button);
        this.checkoutCartIndicator = findView(R.id.checkout_cart_indicator_text);
        this.hangupButtonWhenPanelOpen = findView(R.id.hangup_button_when_panel_open);
        this.backButton = findView(R.id.back_button);
        this.previewModeText = findView(R.id.preview_mode_text);
        this.tryOnMakeupIndicator = findView(R.id.try_on_makeup_indicator);
        this.tryOnMakeup = findView(R.id.try_on_makeup);
        this.muteButton = findView(R.id.mute_button);
        this.hangupCenterButton = findView(R.id.hangup_center_button);
        this.noCamButton = findView(R.id.no_cam_button);
        this.hangupButton = findView(R.id.hangup_button);
        // Groups the main call controls so they can be changed as one unit.
        this.mainControls = ViewGroupUtils.of(tryOnMakeup, muteButton, hangupCenterButton, hangupButton);

        // Camera preview and view
        this.mainPreviewContainer = findView(R.id.main_preview_container);
        foreMaskContainer = (ViewGroup) findView(R.id.main_fore_preview_off_mask_container);
        backMaskContainer = (ViewGroup) findView(R.id.main_back_preview_off_mask_container);
        this.mainPreviewOffMask = findView(R.id.main_preview_off_mask);
        this.mainPreviewMaskText = findView(R.id.main_preview_mask_text);
        this.mainPreviewClickArea = findView(R.id.main_preview_click_area);

        this.subPreviewContainer0 = findView(R.id.remoteViewPanel0);
        this.subPreviewContainer1 = findView(R.id.remoteViewPanel1);
        this.subPreviewOffMask = findView(R.id.sub_preview_off_mask);
        this.subPreviewMuteIcon = findView(R.id.sub_preview_mute_icon);
        this.subPreviewMuteOnlyIcon = findView(R.id.sub_preview_mute_only_icon);
        this.subPreviewArea = findView(R.id.sub_preview_area);

        this.backgroundMask = findView(R.id.video_consultation_background_mask);
        this.productsContainer = findView(R.id.video_consultation_products_container);
        // A tap anywhere on the products container dismisses the panel through hideProductsPanel.
        this.productsContainer.setOnClickListener(e -> onProductsClick(e));

        this.captureImage = findView(R.id.imgCapture);
        this.captureArea = findView(R.id.imgCaptureArea);
        // Collects the zoom and focus views of the camera preview into one group.
        this.cameraViews = ViewGroupUtils.findViews(
                this.activity,
                R.id.cameraZoomView,
                R.id.focusAreaView
        );

        this.bothCameraOffView = findView(R.id.bothCameraOffView);
        this.cameraOffOthersAvatar = findView(R.id.cameraOffOthersAvatar);
        this.cameraOffOthersName = findView(R.id.cameraOffOthersName);
        this.cameraOffCallDuration = findView(R.id.cameraOffCallDuration);
        this.preselectedInfo = findView(R.id.preselectedInfo);

        // The cart widget drives the checkout button and its count indicator. Its checkout
        // callback receives the checkout URL from the cart server.
        shoppingCartWidget = new ShoppingCartWidget.ShoppingCartBuilder(this.activity, checkoutCartButton)
            .setIndicator(checkoutCartIndicator)
            .setCheckoutCallback(new FutureCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    onCheckoutUrl(result);
                }

                // Hangs up the call first, resets the top bar, tags the URL and then opens it in
                // the embedded web view, so checkout happens after the call has ended.
                public void onCheckoutUrl(String checkoutUrl) {
                    VideoConsultBaseUI.this.onHangUp();
                    webViewController.reset();

                    UrlParams urlParams = new UrlParams(checkoutUrl);
                    // The tag is meeting id, then the customer's id, then the BA's id,
                    // whichever side this device is. For example, meeting 42, BA id 7 and customer
                    // id 9 give "42@9@7" on both devices.
                    urlParams.put(
                            "utm_campaign",
                            meetingInfo.getMeetingId() + "@" + (meetingInfo.isBa ? meetingInfo.peerId + "@" + meetingInfo.getSelfId() : meetingInfo.getSelfId() + "@" + meetingInfo.peerId)
                    );
                    checkoutUrl = urlParams.build();

                    Log.debug(TAG, "OnCheckoutCartCallback: " + checkoutUrl);

                    VideoConsultBaseUI.this.loadWebView(checkoutUrl);
                }

                @Override
                public void onFailure(Throwable t) {
                    // A failed checkout response is only logged; nothing is opened and the call
                    // continues.
                    Log.error(TAG, "shoppingCartWidget checkout cart server response error.", t);
                }
            })
            .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
            .setAffiliateType(ShoppingCartWidget.AffiliateType.ONE_ON_ONE_DURING_CALL)
            .setMeetingId(meetingInfo.getMeetingId())
            .build();
        // The BA id comes from the abstract getBaId, called here during construction.
        shoppingCartWidget.setBaId(getBaId());

        // Called last so that a subclass sees every base view and the cart widget already bound.
        initViews();
    }

    /**
     * Ignores which view was tapped and just hides the products panel.
     */
    private void onProductsClick(View v) {
        hideProductsPanel();
    }

    /**
     * Turns a capture into a saved look only when a look is applied, its guid is non-empty, and
     * the capture found at least one face. Otherwise it only shows the photo-saved toast. The
     * faces are stored in StatusManager for the look saver, and are reset to an empty list either
     * in saveLook's onComplete or in onSaveLookError.
     */
    private void onCaptureComplete(final LiveMakeupCtrl.CaptureResult captureResult) {
        if (LiveLookManager.getInstance().isLookApplied() && !LiveLookManager.getInstance().getLookGuid().isEmpty() && captureResult.hasFace && !CollectionUtils.isEmpty(captureResult.faces)) {
            StatusManager.getInstance().setFaces(captureResult.faces);
            final DataEditCenter dataEditCenter = LiveMakeupDataProvider.getCurrentMakeupData();
            // Generates a look name off the main thread and then saves the look under it; if
            // naming fails, onSaveLookError clears the stored faces instead.
            TemplateUtils.generateOneOnOneLookName().observeOn(io.reactivex.schedulers.Schedulers.io()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(
                    fileName -> saveLook(dataEditCenter, captureResult, fileName),
                    VideoConsultBaseUI::onSaveLookError
            );

        } else {
            showToast(R.string.photo_saved);
        }
    }

    /**
     * Saves the captured image with the current makeup data under fileName. The key the saver
     * returns becomes the saved look's id in updateLookState.
     */
    private void saveLook(DataEditCenter dataEditCenter, LiveMakeupCtrl.CaptureResult captureResult, String fileName) throws Exception {
        AsyncHelper.addCallback(
                LookSaver.saveLook(
                        dataEditCenter, captureResult.originalImage, fileName,
                        true
                ),
                new ResultCallback2<String>() {
                    @Override
                    public void onSuccess(String bcAnalysisKey) {
                        saveAsync(bcAnalysisKey);
                    }

                    public void saveAsync(String bcAnalysisKey) {
                        // Runs the state update on an io thread; its errors go to the shared error
                        // consumer of MainScheduler.
                        io.reactivex.Completable.fromAction(() -> updateLookState(bcAnalysisKey))
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, MainScheduler.ERROR_CONSUMER);
                    }

                    // Marks the saved look as the current unmodified look and records it against
                    // the BA. For example, BA id 7 and key K put 7 to K in SavedLooks, and also
                    // add K to savedLookIds when the meeting collects saved looks.
                    private void updateLookState(String bcAnalysisKey) throws Exception {
                        VideoConsultationUtility.VideoConsultLog.debug(TAG, "[saveLook] look saved.");
                        long baId = getBaId();
                        // A BA id of 0 or an empty key leaves every look state untouched and shows
                        // no toast.
                        if (baId == 0 || TextUtils.isEmpty(bcAnalysisKey)) {
                            VideoConsultationUtility.VideoConsultLog.debug(TAG, "[saveLook] invalid BA ID, saved look map not updated.");
                        } else {
                            LiveLookManager.getInstance().setSavedLookId(bcAnalysisKey);
                            LiveLookManager.getInstance().setLookInfo(PanelDataCenter.getLookInfo(bcAnalysisKey));
                            LiveLookManager.getInstance().setModified(false);
                            SavedLookPreference.SavedLooks.put(baId, bcAnalysisKey);

                            if (meetingInfo.collectSavedLooks) {
                                savedLookIds.add(bcAnalysisKey);
                            }

                            // Runs on an io thread, so the toast is posted to the app's main
                            // thread.
                            AppContext.post(() -> showLookSaved());
                        }
                    }

                    private void showLookSaved() {
                        showToast(R.string.look_saved);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // The raw throwable text is shown to the user, then logged.
                        ToastUtils.show("error:" + throwable);
                        Log.error(TAG, "[saveLook] failed", throwable);
                    }

                    @Override
                    public void onComplete() {
                        // Resets the faces set by onCaptureComplete to an empty list.
                        StatusManager.getInstance().setFaces(Collections.emptyList());
                    }
                },
                CallingThread.ANY
        );
    }

    /**
     * Used when the look name can't be generated. saveLook never runs in that case, so the faces
     * must be cleared here.
     */
    private static void onSaveLookError(Throwable throwable) throws Exception {
        StatusManager.getInstance().setFaces(Collections.emptyList());
        ToastUtils.show("error:" + throwable);
        VideoConsultationUtility.VideoConsultLog.error(TAG, "[saveLook] generateOneOnOneLookName failed. "+ throwable);
    }

    /// region QueryProduct.
    final void queryProducts(BusySession session) {
        Single<DoNetworkBrand.ProductObjects> request = VideoConsultationUtility.getInstance().isQueryByMeeting() ?
                VideoConsultationUtility.getInstance().queryProducts(meetingInfo) :
                VideoConsultationUtility.getInstance().queryProductsByKey(meetingInfo.getQueryKey(), meetingInfo.isBa);
        activity.addDisposable(request
            .flatMapObservable(VideoConsultBaseUI::waitForProductTypes)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .doFinally(session::close)
            .subscribe(this::onQueryDone, this::onQueryError));
    }

    // Waits for the product types while they are still pending, otherwise continues at once.
    private static ObservableSource<Boolean> waitForProductTypes(DoNetworkBrand.ProductObjects objects) throws Exception {
        // While product types are still pending, it returns the utility's ready stream, so
        // onQueryDone runs once for each item that stream emits; otherwise it returns a single
        // true.
        if (VideoConsultationUtility.getInstance().productTypeHelper.isPending()) {
            return VideoConsultationUtility.getInstance().productTypesReady;
        }
        return Observable.just(Boolean.valueOf(true));
    }

    /**
     * The emitted flag is not read. If the camera controller has already been released, the flow
     * is reported as an IllegalStateException error.
     */
    private void onQueryDone(Boolean succss) throws Exception {
        CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (cameraCtrl != null) {
            onQuerySuccess(cameraCtrl);
        } else {
            onQueryError(new IllegalStateException("mCameraCtrl.get() is null"));
        }
    }

    /**
     * Subclass hook for a completed query; the base version only logs.
     */
    void onQuerySuccess(CameraCtrl cameraCtrl) {
        DoNetworkManager.getLogger().info(TAG, "doQueryFlow finish");
        Log.debug(TAG, "doQueryFlow finish");
    }

    /**
     * Chooses the dialog by the throwable's cause. A NoConnectionException cause gives the
     * no-network dialog. Any other error gives an error dialog with the throwable text, and only
     * while the app is in the foreground. In the background it is only logged. An exception that
     * is itself a NoConnectionException, without that cause, takes the generic branch.
     */
    void onQueryError(Throwable throwable) {
        DoNetworkManager.getLogger().e(TAG, "doQueryFlow error: " + throwable);
        Log.error(TAG, "doQueryFlow error: ", throwable);

        if (throwable.getCause() instanceof YMKNetworkAPI.NoConnectionException) {
            VideoConsultationUtility.showNoNetworkDialog(activity, VideoConsultBaseUI.this::onNetworkRetry);

        } else if (AppContext.isForeground()) {
            VideoConsultationUtility.showErrorDialog(
                    activity,
                    AppContext.getContext().getResources().getString(R.string.more_error) + "\n" + throwable,
                    VideoConsultBaseUI.this::onErrorRetry
            );
        }
    }

    /**
     * Retry from the no-network dialog restarts the whole query under a new default busy session.
     */
    private void onNetworkRetry(DialogInterface dialogInterface, int i) {
        queryProducts(activity.showDefaultBusy());
    }

    /**
     * Retry from the error dialog restarts the query the same way.
     */
    private void onErrorRetry(DialogInterface dialogInterface, int i) {
        queryProducts(activity.showDefaultBusy());
    }
    /// endregion

    void setBottomPanelVisible(boolean set) {
        // Depends on bottomPanelGroup having been assigned. An empty cart count keeps its
        // indicator hidden even when the panel becomes visible.
        bottomPanelGroup.setVisibility(set ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(checkoutCartIndicator.getText())) {
            checkoutCartIndicator.setVisibility(View.GONE);
        }
    }

    final Intent getBackTargetIntent() {
        // The extra key is a string resource, so the sender must use the same resource value.
        return (Intent) activity.getIntent().getParcelableExtra(AppContext.getContext().getResources().getString(R.string.BACK_TARGET_INTENT));
    }

    /**
     * Records the start time and then ticks every second on the main thread, until isCallFinished
     * returns true. The first update comes one second after the call starts. For example, after 65
     * seconds, formatDuration receives 65000 ms. The caller owns the returned disposable.
     */
    io.reactivex.disposables.Disposable startCallTimer() {
        callStartNanos.set(System.nanoTime());
        return Observable.interval(1L, TimeUnit.SECONDS)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .takeWhile(this::shouldTick)
            .subscribe(this::updateCallDuration, VideoConsultBaseUI::logTimerError);
    }

    /**
     * Checked before each tick is delivered; takeWhile completes the stream on the first tick
     * after the call finishes.
     */
    private boolean shouldTick(Long ignore) throws Exception {
        return !isCallFinished();
    }

    /**
     * Writes the same elapsed text to both the in-call and camera-off duration labels.
     */
    private void updateCallDuration(Long ignore) throws Exception {
        long callNanos = System.nanoTime() - callStartNanos.get();
        String duration = VideoConsultationUtility.formatDuration(TimeUnit.NANOSECONDS.toMillis(callNanos));

        callDuration.setText(duration);
        cameraOffCallDuration.setText(duration);
    }

    /**
     * Timer errors end the timer and show the throwable text as a toast.
     */
    private static void logTimerError(Throwable throwable) throws Exception {
        ToastUtils.show(throwable.toString());
    }

    /**
     * Does nothing when there are no live categories. With exactly one category, it returns early
     * if the product types include ONLY_ONE_MAKEUP and the panel is disabled; otherwise it only
     * shows the containers. With two or more categories, it also gives them to the category panel.
     * In the cases that go on, the panel stays hidden while a web page is open.
     */
    void checkCategoriesAndShowPanel() {
        VideoConsultationUtility.VideoConsultLog.info(
                "VideoConsultBaseUI",
                "[checkProvidedCategoriesAndShowMakeupPanel] by productPanelTypeHelper productTypeEnumSet: " +
                    VideoConsultationUtility.getInstance().productTypeHelper.getProductTypes()
        );

        VideoConsultationUtility videoConsultationUtility = VideoConsultationUtility.getInstance();
        VideoConsultationUtility.ProductTypeHelper productTypeHelper = videoConsultationUtility.productTypeHelper;
        List<LiveCategoryCtrl.LiveCategory> liveCategories = VideoConsultationUtility.getInstance().getLiveCategories();

        if (liveCategories.isEmpty()) {
            return;
        }

        if (liveCategories.size() == 1) {
            if (productTypeHelper.has(VideoConsultationUtility.ProductType.ONLY_ONE_MAKEUP) && !videoConsultationUtility.isPanelEnabled()) {
                return;
            }

            updateBottomContainer();

        } else {
            updateBottomContainer();
            // Relies on the camera controller still being reachable through cameraCtrlRef.
            cameraCtrlRef.get().categoryPanel.setCategories(liveCategories);
        }
        cameraCtrlRef.get().categoryPanel.setPanelVisibility(isWebViewOpened() ? View.GONE : View.VISIBLE);
    }

    /**
     * An open web page hides both containers. Otherwise the camera panel is shown, and the bottom
     * container is shown unless the intent extras set WITHOUT_BOTTOM_CONTAINER to true; missing
     * extras count as false.
     */
    void updateBottomContainer() {
        VideoConsultationUtility.VideoConsultLog.info(TAG, "[isOnlyPanelContainer] isWebViewOpened=" + isWebViewOpened());
        if (isWebViewOpened()) {
            bottomContainers.hide();

        } else {
            Bundle paraData = activity.getIntent().getExtras();
            boolean bWithoutBottomContainer = paraData != null &&
                                              paraData.getBoolean("WITHOUT_BOTTOM_CONTAINER", false);

            bottomContainer.setVisibility(bWithoutBottomContainer ? View.GONE : View.VISIBLE);
            cameraPanelContainer.setVisibility(View.VISIBLE);
        }
    }

    /// region Shopping cart.
    final ShoppingCartWidget shoppingCartWidget;

    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCartWidget;
    }
    /// endregion

    /// region Base UI handlers.
    void onSizeChanged(int w, int h) { }

    <V extends View> V findView(int id) {
        // The return type is inferred at each call site, so a layout view of another type fails
        // with ClassCastException where it is assigned.
        return activity.findViewById(id);
    }
    /// endregion

    public void showToast(int resId) {
        // Uses the custom toast view in the layout, not a system toast.
        customToast.setText(resId);
        DialogUtils.showCustomToast(customToast);
    }

    void loadBrandLogo(String brandId) {
        // An empty brand id is ignored. Long.parseLong throws NumberFormatException for a
        // non-numeric id.
        if (TextUtils.isEmpty(brandId)) return;
        DoNetworkBrand.queryBrand(Long.parseLong(brandId)).then(new PromisedTask.TaskCallback() {
            @Override
            protected void onDone(Object o) {
                onBrandResult((DoNetworkBrand.Result)o);
            }

            protected void onBrandResult(DoNetworkBrand.Result<DoNetworkBrand.BrandResult> result) {
                if (result != null && result.getResult() != null && result.getResult().getBrandInfo() != null && !TextUtils.isEmpty(result.getResult().getBrandInfo().getLogo())) {
                    // The logo is set only when the result, brand info and logo URL are all
                    // present and non-empty; otherwise the current image stays.
                    brandLogo.setImageURI(Uri.parse(result.getResult().getBrandInfo().getLogo()));
                }
            }
        });
    }

    /// region Message sender.
    abstract ListenableFuture<Void> sendMessage(ResponseMessage message);

    abstract ListenableFuture<Void> sendErrorMessage(MessageHelper.Error error);

    abstract void registerMessageHandler(Class<? extends ResponseMessage> messageType, MessageHelper.MessageListener<? extends ResponseMessage> handler);

    abstract void unregisterMessageHandler(Class<? extends ResponseMessage> messageType, MessageHelper.MessageListener<? extends ResponseMessage> handler);
    /// endregion

    /// region Web view
    private class JsBridge {
        /**
         * Exposed to page JavaScript as _WebView.notifyVideoEnd. Such calls arrive on a WebView
         * background thread, so the work is posted to the main looper.
         */
        @JavascriptInterface
        public void notifyVideoEnd() {
            new Handler(Looper.getMainLooper()).post(JsBridge::postVideoEndEvent);
        }

        private static void postVideoEndEvent() {
        }
    }

    /**
     * Installs URL routing, the JavaScript bridge and the settings on the current webView;
     * loadWebView calls it after creating each new page.
     */
    private void setupWebView() {
        if (webView == null) {
            Log.error(TAG, "setupWebView, mWebView is null!");
            return;
        }

        webView.setWebViewClient(new WebViewClient() {
            private JsUrlHandler jsUrlHandler;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Records each finished page so that closeWebView can later read its cookies.
                loadedUrls.add(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When the feature gate fails, returning false lets the WebView load the URL
                // itself.
                if (!featureGate.pass()) {
                    return false;
                }

                Uri uri;
                try {
                    Log.debug(TAG, "WebView shouldOverrideUrlLoading:" + (url != null ? url : "null"));

                    // Uri.parse throws NullPointerException for a null URL, and the catch below
                    // then returns true, so that URL is blocked.
                    uri = Uri.parse(url);

                    if (uri == null) {
                        return false;
                    }
                    // Action hosts are checked before custom schemes; the first handler that
                    // claims the URI stops the WebView from loading it.
                    if (handleActionUri(uri)) {
                        return true;
                    }
                    if (handleSchemeUri(uri)) {
                        return true;
                    }
                } catch (NullPointerException e) {
                    return true;
                }

                String scheme = uri.getScheme();
                // Plain http and https links load inside the WebView.
                if (!TextUtils.isEmpty(scheme) && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                    return false;
                }

                // Any other scheme is handed to the system; if nothing opens it, the WebView tries
                // to load it.
                if (Intents.openUri(activity, uri)) {
                    return true;
                }
                return false;
            }

            // Matches the host against resource strings for back, layout, redirect and web-ready.
            // Any other non-null host, including ordinary http pages, is offered to a shop URL
            // handler that is created lazily from the cart's manager. It returns true only when
            // that handler claims the URI.
            private boolean handleActionUri(Uri uri) {
                Log.verbose(TAG, "askShouldOverrideUrlLoading uri=" + uri);
                final String host = uri.getHost();
                if (host != null) {
                    if (host.equals(ResourceUtils.getString(R.string.bc_host_action_back))) {
                        closeWebView();
                        return true;
                    }
                    if (host.equals(ResourceUtils.getString(R.string.bc_host_layout))) {
                        // The discovertopbar query flag, false when missing, hides or shows the
                        // web view's top bar.
                        boolean hideTopBar = uri.getBooleanQueryParameter("discovertopbar", false);
                        webViewController.setTopBarHidden(hideTopBar);
                        return true;
                    }
                    if (host.equals(ResourceUtils.getString(R.string.bc_host_action_redirect))) {
                        // Redirect URIs are handed unchanged to DeepLinkActivity as intent data.
                        Intent intent = new Intent()
                                .setClass(activity, DeepLinkActivity.class)
                                .setData(uri);
                        activity.startActivity(intent);
                        return true;

                    } else if (host.equals(ResourceUtils.getString(R.string.host_web_ready))) {
                        // Tells the current bridge that the page is ready.
                        webBridge.notifyWebReady();
                        return true;

                    } else {
                        if (jsUrlHandler == null && shoppingCartWidget != null) {
                            jsUrlHandler = new YcsShopFragment.ShopUrlHandler("ymk", shoppingCartWidget.getCartManager());
                        }
                        return jsUrlHandler != null && jsUrlHandler.handle(uri);
                    }
                }
                return false;
            }

            // Only the "ymk" scheme is actually handled. It opens a VIEW intent, with
            // BACK_TARGET_FINISH set when the URI carries a back target. The other three schemes
            // are parsed but return false, so the rest of shouldOverrideUrlLoading decides.
            private boolean handleSchemeUri(Uri uri) {
                String scheme = uri.getScheme();
                if (scheme != null) {
                    if (StringUtils.isEqual("ymk", scheme) ||
                            StringUtils.isEqual("ycsbc", scheme) ||
                            StringUtils.isEqual(ResourceUtils.getString(R.string.bc_scheme), scheme) ||
                            StringUtils.isEqual(ResourceUtils.getString(R.string.bc_scheme_ybc), scheme)) {
                        UriParser.UriInfo uriInfo = UriParser.parse(uri);
                        if (StringUtils.isEqual("ymk", scheme)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            if (!TextUtils.isEmpty(uriInfo.backTarget)) {
                                String key = ResourceUtils.getString(R.string.BACK_TARGET_FINISH);
                                intent.putExtra(key, true);
                            }
                            activity.startActivity(intent);
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        // Makes JsBridge reachable from page scripts under the name _WebView.
        webView.addJavascriptInterface(new JsBridge(), "_WebView");

        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);

        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        ws.setSupportZoom(true);
        // Mixed-content mode only exists from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setAllowFileAccessFromFileURLs(false);
        String origUA = ws.getUserAgentString();
        // Appends "(package version id)" to the default user agent, with the package name, the app
        // version name and the UMA unique id.
        ws.setUserAgentString(
                origUA + " (" + Globals.getInstance().getPackageName() + " " + AppVersion.getVersionName() + " " + UMAUniqueID.getId(AppContext.getContext()) + ")");
        ws.setDefaultTextEncodingName("utf-8");
        ws.setAppCacheEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        // Web databases are kept in the app's private "database" directory.
        ws.setDatabasePath(AppContext.getContext().getDir("database", Context.MODE_PRIVATE).getPath());
        File appCacheDir = WebViewerActivity.getAppCacheDir(Globals.getInstance());
        if (appCacheDir != null) {
            ws.setAppCachePath(appCacheDir.getPath());
        }
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // The helper can replace LOAD_CACHE_ELSE_NETWORK with LOAD_DEFAULT on devices that should
        // use the default cache, overriding the mode set just above.
        setCacheMode(ws, WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    /**
     * Does nothing for null settings, and changes only the cache-else-network mode.
     */
    private static void setCacheMode(WebSettings webSettings, int cacheMode) {
        if (webSettings != null) {
            if (cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK && DeviceUtils2.shouldUseDefaultCache()) {
                cacheMode = WebSettings.LOAD_DEFAULT;
            }
            Log.debug("WebView updateCacheMode:" + cacheMode);
            webSettings.setCacheMode(cacheMode);
        }
    }

    /**
     * Chooses the page to open from a SKU URI. A URI without a query is used as is, unless it is
     * an action URL. With a query, RedirectUrl is preferred, then the decoded URL embedded in the
     * URI. HideTopBar and ShowYMKTitle default to false, and any value other than "true" (ignoring
     * case) also gives false. For example, HideTopBar=yes keeps the top bar.
     */
    private void openWebView(final URI url, final SkuUnit2.SkuItem<?> item, YMK1To1TryoutEvent.Operation operation) {
        String target = null;
        if (isValidUri(url)) {
            if (TextUtils.isEmpty(url.getQuery())) {
                if (!ActionUrlHelper.isActionUrl(url.toString())) {
                    target = url.toString();
                    webViewController.setUrl(target);
                    webViewController.setTopBarHidden(false);
                }

            } else {
                UrlParams urlParams = new UrlParams(url.toString());
                String val1 = urlParams.get("RedirectUrl");
                String val2 = urlParams.get("HideTopBar");
                String val3 = urlParams.get("ShowYMKTitle");

                if (TextUtils.isEmpty(val1)) {
                    val1 = UrlDecoder.decode(UrlUtils.extractUrl(url.toString()));
                }
                if (!TextUtils.isEmpty(val1)) {
                    target = val1;
                    webViewController.setUrl(target);
                    webViewController.setTopBarHidden(TextUtils.isEmpty(val2) ? false : Boolean.valueOf(val2));
                    webViewController.showAppTitle(TextUtils.isEmpty(val3) ? false : Boolean.valueOf(val3));
                }
            }
        }

        if (target != null) {
            // Every page opened from a SKU gets hideTryItBtn=true added to its query.
            target = ActionUrlHelper.appendQuery(target, "hideTryItBtn=true");

            loadWebView(target);
        } else {
            // No usable target: the failure message, which names the SKU and the operation, is
            // logged and also shown as a toast.
            String msg = "[openWebView] item action: open url failed, SKU ID:" + item.getSkuGuid() + ", action: " + operation.name + ", url: " + url;
            Log.debug(TAG, msg);
            ToastUtils.show(msg);
        }

    }

    /**
     * Replaces any previous page. The old bridge is unregistered and the old view destroyed, then
     * a new view and bridge are created and registered. The bridge gets the cart's checkout info,
     * if any, before the page loads. The view is then attached, configured and loaded, and the
     * subclass is told that loading started.
     */
    void loadWebView(final String target) {
        if (this.webBridge != null) {
            YouCamEvent.unregister(this.webBridge);
        }
        if (this.webView != null) {
            webViewContainer.removeAllViews();
            this.webView.destroy();
        }
        this.webView = new PfWebView(activity);
        this.webBridge = new WebBridge(this.webView);
        YouCamEvent.register(this.webBridge);

        final ShoppingCartWidget wdg = this.shoppingCartWidget;
        if (wdg != null) {
            CartManager.CheckoutInfo checkoutInfo = wdg.getCartManager().getCheckoutInfo();
            if (checkoutInfo != null) {
                YouCamEvent.setCheckoutInfo(
                        this.webBridge, checkoutInfo.getKey(), checkoutInfo.getValue()
                );
            }
        }

        // Clears the container again, because the earlier removal only ran when an old view
        // existed.
        webViewContainer.removeAllViews();
        webViewContainer.addView(webView);

        setupWebView();
        webView.loadUrl(target);
        onLoadingChanged(true);
    }

    /**
     * Visibility of the web view component; this class never sets it, so it follows whatever the
     * layout and subclasses do.
     */
    boolean isWebViewOpened() {
        return webViewComponent.getVisibility() == View.VISIBLE;
    }

    /**
     * Only works while the component is visible and a page exists. It unregisters the bridge and
     * destroys the view, then nulls both so that onResume and onPause skip them. It then joins the
     * cookies of every loaded page with "; " for the cart. For example, pages with "a=1" and "b=2"
     * give "a=1; b=2". Pages without cookies are skipped, and with none at all the cart gets an
     * empty string.
     */
    void closeWebView() {
        if (!isWebViewOpened() || this.webView == null) {
            Log.error(TAG, "closeWebView error, isWebViewOpened=" + isWebViewOpened() +" mWebView=" + this.webView);
            return;
        }
        YouCamEvent.unregister(webBridge);
        webView.clearHistory();
        webViewContainer.removeAllViews();
        webView.destroy();
        webView = null;
        webBridge = null;

        // Collect the cookies of every loaded page and hand them to the shopping cart.
        final StringBuilder sb = new StringBuilder();
        for (final String url : loadedUrls) {
            final String cookieString = cookieManager.getCookie(url);
            if (!TextUtils.isEmpty(cookieString)) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(cookieString);
            }
        }

        this.shoppingCartWidget.getCartManager().setCookies(sb.toString());
        // Tells the subclass loading has ended, after the cookies have been handed over.
        onLoadingChanged(false);
    }
    /// endregion

    /// region Life circle.
    public void onCreate() {
        Log.debug(TAG, "onCreate");
    }

    public void onStart() {
        Log.debug(TAG, "onStart");
    }

    /**
     * Registers the bridge again when the screen returns, matching the unregister in onPause.
     */
    public void onResume() {
        Log.debug(TAG, "onResume");
        if (this.webBridge != null) {
            YouCamEvent.register(this.webBridge);
        }
    }

    public void onPause() {
        Log.debug(TAG, "onPause");
        // Stops the page bridge from receiving events while the screen is paused.
        if (this.webBridge != null) {
            YouCamEvent.unregister(this.webBridge);
        }
    }

    public void onDestroy() {
        Log.debug(TAG, "onDestroy");
        // Releases the top bar's listener when the screen is destroyed.
        webViewController.unregisterListener();
    }
    /// endregion

    /// region Web Event Listener.
    public abstract void onTitleChanged(String title);

    public abstract void onUrlOpened(String url);
    /// endregion

    /// region Click handlers.
    private class CaptureClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            // Does nothing once the camera controller has been released.
            CameraCtrl cameraCtrl = cameraCtrlRef.get();
            if (cameraCtrl == null) return;

            // Captures a frame and then handles it through the callback.
            AsyncHelper.addCallback(cameraCtrl.capture(), new FutureCallback<LiveMakeupCtrl.CaptureResult>() {
                @Override
                public void onSuccess(LiveMakeupCtrl.CaptureResult captureResult) {
                    onCaptureResult(captureResult);
                }

                public void onCaptureResult(final LiveMakeupCtrl.CaptureResult captureResult) {
                    // Shows the captured image as a preview and hides it again two seconds later.
                    captureImage.setImageBitmap(captureResult.originalImage);
                    captureArea.setVisibility(View.VISIBLE);
                    AppContext.postDelayed(this::hideCaptureArea, TimeUnit.SECONDS.toMillis(2));

                    // Sets the export defaults on the view engine and then reads them for the
                    // default look image, before exporting the original capture.
                    ViewEngine.getInstance().applyDefaults(-7L, Exporter.Defaults.DEFAULT);
                    Exporter.Defaults defaults = ViewEngine.getInstance().getExportDefaults(BeautifierHolder.DefaultLookHolder.getDefaultImage());

                    // Only after a successful export does onCaptureComplete run; a failed export
                    // shows a save-failed toast and skips the look save.
                    AsyncHelper.addCallback(Exporter.export(captureResult.originalImage, defaults), new ResultCallback2<Exporter.ExportResult>() {
                        @Override
                        public void onSuccess(final Exporter.ExportResult result) {
                            onSaveResult(result);
                        }

                        public void onSaveResult(Exporter.ExportResult result) {
                            DoNetworkManager.getLogger().info(TAG, "Save image success");
                            Log.debug(TAG, "Save image success");

                            onCaptureComplete(captureResult);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            showToast(R.string.camera_save_picture_faild);
                            DoNetworkManager.getLogger().info(TAG, "Save image fail, Throwable: " + throwable);
                            Log.debug(TAG, "Save image fail", throwable);
                        }
                    });
                }

                private void hideCaptureArea() {
                    captureArea.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // A failed capture is only logged, and the user sees nothing.
                    DoNetworkManager.getLogger().info(TAG, "capture fail, Throwable: " + throwable);
                    Log.debug(TAG, "capture fail", throwable);
                }
            });
        }
    }

    private class SwitchCamClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            // Skips the switch if the camera controller is gone; otherwise it switches and reports
            // SWITCH_CAM to the subclass.
            CameraCtrl cameraCtrl = VideoConsultBaseUI.this.cameraCtrlRef.get();
            if (cameraCtrl == null) return;

            cameraCtrl.switchCamera();
            handleOperation(YMKOneToOneDuringTheCallEvent.Operation.SWITCH_CAM);
        }
    }

    /**
     * Acts only when the products container is visible and the feature gate passes. It then
     * returns true and starts the slide-out and fade-out. The fragment's onHide runs when the
     * slide starts, and each view becomes GONE when its own animation ends. It returns false in
     * any other case.
     */
    boolean hideProductsPanel() {
        if (this.productsContainer != null && this.productsContainer.getVisibility() == View.VISIBLE && this.featureGate.pass()) {
            Context context = AppContext.getContext();
            Animation slideOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom);
            Animation fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.bc_fade_out);
            slideOutAnim.setAnimationListener(new ViewAnimationUtils.AnimationListenerAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Expects productsFragment to be set, which showLookProducts does before the
                    // container becomes visible.
                    productsFragment.onHide();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    productsContainer.setVisibility(View.GONE);
                }
            });
            fadeOutAnim.setAnimationListener(new ViewAnimationUtils.AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    VideoConsultBaseUI.this.backgroundMask.setVisibility(View.GONE);
                }
            });
            productsContainer.startAnimation(slideOutAnim);
            this.backgroundMask.startAnimation(fadeOutAnim);
            return true;
        }
        return false;
    }

    /**
     * Builds a new products fragment for the look each time and replaces the container's contents.
     * The look info is passed as text, empty when no products are known, and the look section is
     * turned off. The mask then fades in and the container slides up.
     */
    public void showLookProducts(String lookId, boolean isBa) {
        if (productsContainer == null || !featureGate.pass()) return;

        productsFragment = new ProductsFragment();
        productsFragment.setSkuAction(VideoConsultBaseUI.this);

        QueryProductByLookResponse productByLookResponse = VideoConsultationUtility.getInstance().getLookProducts(lookId);
        Bundle args = new Bundle();
        args.putString("KEY_LOOK_INFO", productByLookResponse == null ? "" : productByLookResponse.toString());
        args.putBoolean("KEY_IS_BA", isBa);
        args.putBoolean("KEY_SHOW_LOOK_SECTION", false);
        productsFragment.setArguments(args);

        activity.getSupportFragmentManager().beginTransaction()
            .replace(R.id.video_consultation_products_container, productsFragment)
            .commitAllowingStateLoss();

        Animation slideInAnim = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.slide_in_bottom);
        Animation fadeInAnim = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.bc_fade_in);

        this.backgroundMask.setVisibility(View.VISIBLE);
        this.backgroundMask.startAnimation(fadeInAnim);

        this.productsContainer.setVisibility(View.VISIBLE);
        this.productsContainer.startAnimation(slideInAnim);
    }

    /**
     * Shows an end-call confirmation. The positive button dismisses the dialog and then runs
     * confirmListener, and the negative button only dismisses it.
     */
    void confirmHangUp(Runnable confirmListener) {
        new AlertDialog.Builder(activity)
                .setDefaultStyle()
                .setPositiveButton(R.string.yes_hang_up, (dialog, which) -> onHangUpConfirmed(confirmListener, dialog, which))
                .setNegativeButton(R.string.camera_live_preview_disable, (dialog, which) -> dismissDialog(dialog, which))
                .setMessage(R.string.end_this_call)
                .create()
                .show();
    }

    private static void onHangUpConfirmed(Runnable confirmListener, DialogInterface dialog, int which) {
        VideoConsultationUtility.VideoConsultLog.info(TAG, "hangUpWithConfirmDialog clicked");

        dialog.dismiss();
        confirmListener.run();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    /// endregion

    /// region Abstract interface.
    /* package */ abstract void onLoadingChanged(boolean loading);

    abstract void handleOperation(YMKOneToOneDuringTheCallEvent.Operation operation);

    abstract void initViews();

    abstract void onCameraOff();

    abstract void toggleMute();

    abstract boolean isMuted();

    abstract void switchCamera();

    public abstract boolean isSwitchingCamera();

    public abstract boolean isFrontCamera();

    abstract ImageProcessor.SurfaceCallback<? super ImageProcessor.Frame> getSurfaceCallback();

    abstract ImageFilter getPreviewFilter();

    public abstract void onHangUp();

    public abstract void onCallEnded();

    /**
     * A BA id of 0 counts as invalid in updateLookState; this method is also called from the
     * constructor.
     */
    abstract long getBaId();

    abstract boolean isVideoEnabled();

    /**
     * Once this returns true, the call timer stops at its next tick.
     */
    abstract boolean isCallFinished();

    abstract boolean isCallConnected();

    abstract void onItemSelected(SkuUnit2 skuUnit, int selection);

    /** The screen's back press; false lets the screen go back as usual. */
    public abstract boolean handleBackPress();
    /// endregion

    /** What the screen hands on to this UI: its resume, pause, destroy and back presses. */
    BaseFragmentActivity.ActivityCallback getActivityCallback() {
        // Each call builds a new forwarding object that passes only resume, pause, destroy and
        // back presses to this UI.
        return new BaseFragmentActivity.ActivityCallback() {
            @Override
            public void onResume() {
                VideoConsultBaseUI.this.onResume();
            }

            @Override
            public void onPause() {
                VideoConsultBaseUI.this.onPause();
            }

            @Override
            public void onDestroy() {
                VideoConsultBaseUI.this.onDestroy();
            }

            @Override
            public boolean handleBackPress() {
                return VideoConsultBaseUI.this.handleBackPress();
            }
        };
    }

    /** Shows the meeting's settings: the back (close) button as the meeting allows, the mute button as muted. */
    void applyConfig(MeetingInfo.Config config) {
        backButton.setVisibility(config.closeButtonVisible ? View.VISIBLE : View.GONE);
        muteButton.setSelected(config.muted);
    }

    /**
     * A null URI or one whose text is empty is not opened.
     */
    private static boolean isValidUri(URI uri) {
        return uri != null && !uri.toString().isEmpty();
    }

    static boolean hasText(CharSequence charSequence)
    {
        return !TextUtils.isEmpty(charSequence);
    }

    private static final String TAG = "VideoConsultBaseUI";

    @Override
    public void openProductPage(Activity activity, SkuUnit2.SkuItem<?> skuItem) {

    }

    @Override
    public void openCart(Activity activity, SkuUnit2.SkuItem<?> skuItem) {
        // Opens the SKU's shop-now URI; the operation only appears in the failure message.
        openWebView(skuItem.getShopNowUri(), skuItem, YMK1To1TryoutEvent.Operation.SHOP_NOW);
    }

    @Override
    public void openFreeSample(Activity activity, SkuUnit2.SkuItem<?> skuItem) {
        // Opens the SKU's free-gift URI in the embedded web view.
        openWebView(skuItem.getFreeGiftUri(), skuItem, YMK1To1TryoutEvent.Operation.FREE_GIFT);
    }

    @Override
    public void openMoreInfo(Activity activity, SkuUnit2.SkuItem<?> skuItem) {
        // Opens the SKU's more-info URI in the embedded web view.
        openWebView(skuItem.getMoreInfoUri(), skuItem, YMK1To1TryoutEvent.Operation.MORE_INFO);
    }
}
