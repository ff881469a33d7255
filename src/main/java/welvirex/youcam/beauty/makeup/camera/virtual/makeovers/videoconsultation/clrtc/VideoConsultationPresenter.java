/*
 * Runs the consultation screen in preview mode with no live call. It reuses VideoConsultBaseUI,
 * queries products on construction and shows a preview-mode dialog whether the query succeeds or
 * fails. Camera frames go through one streaming filter, which serves as both preview filter and
 * surface callback. Call hooks are no-ops or return fixed values, and message sending returns
 * failed futures. Back navigation steps through web view history, then the products panel, then
 * leaves the activity.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.clrtc;

import android.content.Context;
import android.view.View;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.clgpuimage.ImageFilter;
import com.cyberlink.clgpuimage.ImageProcessor;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.ViewGroupUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneDuringTheCallEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.MessageHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.payload.ResponseMessage;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;

import widget.dialogs.AlertDialog;

public class VideoConsultationPresenter extends VideoConsultBaseUI {

    /**
     * The same instance is returned by getPreviewFilter and getSurfaceCallback, so preview and
     * surface output share one filter.
     */
    private final VideoConsultationStreamingFilter streamingFilter = new VideoConsultationStreamingFilter();

    /**
     * meetingInfo is dereferenced without a null check in the last line, so the base constructor
     * must leave it set. The back button leaves the screen through closeActivity.
     */
    public VideoConsultationPresenter(BaseFragmentActivity activity, CameraCtrl cameraCtrl) {
        super(activity, cameraCtrl);

        setBottomPanelVisible(true);
        mainControls.reset();
        queryProducts(activity.showDefaultBusy());
        backButton.setOnClickListener(this::onProductsClick);

        activity.setCallback(getActivityCallback());

        applyConfig(meetingInfo.getConfig());
    }

    private void onProductsClick(View v) {
        closeActivity();
    }

    private void showPreviewModeDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.preview_mode)
                .setMessage(R.string.enter_preview_mode_message)
                .setPositiveButton(R.string.dialog_Ok, null)
                .show();
    }

    /**
     * Starts the camera preview, shows the panel if categories allow, then tells the user this is
     * preview mode.
     */
    @Override
    void onQuerySuccess(CameraCtrl cameraCtrl) {
        super.onQuerySuccess(cameraCtrl);
        cameraCtrl.startPreview();
        checkCategoriesAndShowPanel();
        showPreviewModeDialog();
    }

    /**
     * The preview-mode dialog also appears when the query fails, so the user sees it either way.
     */
    @Override
    void onQueryError(Throwable t) {
        super.onQueryError(t);
        showPreviewModeDialog();
    }

    /**
     * Hides views used only during a live call and groups the views that make up the bottom panel.
     */
    @Override
    void initViews() {
        subPreviewArea.setVisibility(View.GONE);
        othersName.setVisibility(View.GONE);
        hangupButtonWhenPanelOpen.setVisibility(View.GONE);
        bottomPanelGroup = ViewGroupUtils.of(new View[]{switchCamButton, backButton, previewModeText, checkoutCartButton, checkoutCartIndicator, callDuration, brandLogo});
    }

    /**
     * While loading, the web view is shown and the camera panel and bottom containers are hidden;
     * once loading ends, the web view is hidden and the panel is checked again.
     */
    @Override
    void onLoadingChanged(boolean isLoading) {
        setBottomPanelVisible(!isLoading);
        if (isLoading) {
            webViewComponent.setVisibility(View.VISIBLE);
            cameraPanelContainer.setVisibility(View.INVISIBLE);
            bottomContainers.hide();
        } else {
            webViewComponent.setVisibility(View.INVISIBLE);
            checkCategoriesAndShowPanel();
        }
    }

    @Override
    public void showLookProducts(String lookId, boolean hideSubPreview) {
        mainPreviewClickArea.setVisibility(View.VISIBLE);
        super.showLookProducts(lookId, hideSubPreview);
    }

    /**
     * Null-safe, unlike the constructor's use of meetingInfo.
     */
    @Override
    boolean isMuted() {
        return meetingInfo != null && meetingInfo.muted;
    }

    @Override
    ImageFilter getPreviewFilter() {
        return streamingFilter;
    }

    @Override
    ImageProcessor.SurfaceCallback<? super ImageProcessor.Frame> getSurfaceCallback() {
        return streamingFilter;
    }

    /**
     * Messaging is not supported in preview, so these futures always fail with
     * IllegalStateException.
     */
    @Override
    ListenableFuture<Void> sendMessage(ResponseMessage message) {
        return Futures.immediateFailedFuture(new IllegalStateException("not implemented"));
    }

    /**
     * Returns -1 when no user id is available or the lookup throws.
     */
    @Override
    long getBaId() {
        try {
            return AccountManager.getUserId() != null ? AccountManager.getUserId() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    @Override
    ListenableFuture<Void> sendErrorMessage(MessageHelper.Error error) {
        return Futures.immediateFailedFuture(new IllegalStateException("not implemented"));
    }

    @Override
    void registerMessageHandler(Class<? extends ResponseMessage> messageType, MessageHelper.MessageListener<? extends ResponseMessage> listener) {

    }

    /**
     * These fixed values report no connected call, a front camera, no video, no camera switch in
     * progress and an unfinished call.
     */
    @Override
    boolean isCallConnected() {
        return false;
    }

    @Override
    public void onCallEnded() {
    }

    @Override
    public boolean isFrontCamera() {
        return true;
    }

    @Override
    public void onHangUp() {
    }

    @Override
    void toggleMute() {
    }

    @Override
    void onCameraOff() {
    }

    @Override
    void switchCamera() {
    }

    @Override
    public boolean isSwitchingCamera() {
        return false;
    }

    @Override
    boolean isCallFinished() {
        return false;
    }

    @Override
    boolean isVideoEnabled() {
        return false;
    }

    /**
     * If the feature gate fails, returns false so the caller handles back. Otherwise it goes back
     * in web view history or closes the web view, or else hides the products panel. If none of
     * these applies it closes the activity, and it returns true in every case past the gate.
     */
    @Override
    public boolean handleBackPress() {
        if (!featureGate.pass()) {
            return false;
        }

        if (isWebViewOpened()) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                closeWebView();
            }
            return true;
        } else if (hideProductsPanel()) {
            return true;
        }

        closeActivity();
        return true;
    }

    /**
     * Uses the launcher's back target when there is one; if not, opens home and finishes this
     * activity.
     */
    private void closeActivity() {
        boolean handled = ActivityLauncher.launchBackTarget(activity);
        if (!handled) {
            ActivityLauncher.launchHome((Context) activity);
            activity.finish();
        }
    }

    /**
     * A no-op, matching registerMessageHandler, since no handlers are ever registered here.
     */
    @Override
    void unregisterMessageHandler(Class<? extends ResponseMessage> messageType, MessageHelper.MessageListener<? extends ResponseMessage> listener) {

    }

    @Override
    public void onTitleChanged(String title) {

    }

    @Override
    public void onUrlOpened(String url) {

    }

    @Override
    void handleOperation(YMKOneToOneDuringTheCallEvent.Operation operation) {

    }

    @Override
    void onItemSelected(SkuUnit2 item, int position) {

    }
}
