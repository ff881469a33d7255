/*
 * Presents the page shown after a photo is saved: a preview of the edited image, a before/after
 * collage, contest and community cards, cross-app cards, an optional QR-code card, a cloud-backup
 * card and an ad slot, plus buttons to go home, open the camera or library, share, or keep
 * editing. The caller configures the dialog through its setters, and onActivityCreated then binds
 * every view and listener, starts the contest lookup and builds the collage. onResume refreshes
 * the cards that depend on installed packages and sends the page's analytics events. The
 * share-related buttons stay unclickable until a nonzero media id arrives through setMediaId,
 * which can be called before or after the view exists. setGuid sets the static
 * ShareActionProvider.shareLookInfo, and both dismiss paths clear it again.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent;
import com.cyberlink.beautycircle.controller.clflurry.CallEvents;
import com.cyberlink.beautycircle.model.Contest;
import com.cyberlink.beautycircle.service.CloudAlbumService;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.perfectcorp.analytics.EventTracker;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.google.common.base.Preconditions;
import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.BitmapUtils;
import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.utility.DeviceFeatures;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseDialogFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.CrossType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKPhoto_QrcodeEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKRatingCardEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKResultPageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSavingPageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKShareToEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoFile;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ShareActionProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.BeautifierEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.UpdateRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ContestListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.BrandCampaignPreference;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ResultPageBCActionUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.WindowOverlay;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.ContestShareHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.EventUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AlbumPhotoListMaker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppRatingHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewAnimationUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdListener2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.brandcampaign.ShareUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LibraryPickerActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LookSharingActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.PhotoQRCodeActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.GalleryHorizontalViewer;

import widget.HorizontalScrollView;
import widget.LoadingCircleView;
import widget.ScrollView;
import widget.dialogs.AlertDialog;

public class SharePageDialog extends BaseDialogFragment {
    /**
     * Random id created once when the class loads and shared by every instance; openLibrary passes
     * it to StatusManager.setImageIds when it resets the image selection.
     */
    public static final UUID SESSION_ID = UUID.randomUUID();
    /**
     * Look guid given by setGuid; it is passed to the detail dialog and to LookSharingActivity.
     * The contest lookup uses the edit snapshot's guid instead.
     */
    private String guid = "";
    /**
     * Key of the look type; it is sent as an intent extra and turned back into a LookType through
     * fromName for the collage dialogs.
     */
    private String lookType = PanelDataCenter.LookType.NONE.getKey();
    /**
     * -1 means no contest matched. The contest click listener reads it to choose the post source,
     * and it is sent as a long extra, so -1 becomes -1L.
     */
    private int contestId = -1;
    /**
     * Filled only when fetchContestInfo returns a non-null result, and otherwise stays empty in
     * the LookSharingActivity extras.
     */
    private String contestTitle = "";
    private String contestDescription = "";
    /**
     * Id of the saved media record; 0 means not saved yet. It drives buttonsClickable in
     * resetWaiting, and getShareUri uses it to find the photo file.
     */
    private long mediaId;

    private View rootView;
    private View homeButton;
    private View detailsIcon;
    private ImageView tipImage;
    private TextView savedToText;
    private QrCodeCard qrCodeCard;
    private View cloudAlbumCard;
    private View ycpCard;
    private GalleryHorizontalViewer ycpGalleryViewer;
    /**
     * One future per dialog instance. A SettableFuture completes only once, so later onResume
     * calls attach callbacks to the result that is already there instead of waiting for a new
     * query.
     */
    private final GalleryResultCallback galleryCallback = new GalleryResultCallback();
    private ImageView ycpIcon;
    private TextView ycpTitle;
    private TextView ycpDescription;
    private View ycpEditButton;
    private TextView ycpFreeButtonText;
    private TextView ycpEditButtonText;
    private View ycnCard;
    private ImageView ycnIcon;
    private TextView ycnTitle;
    private TextView ycnDescription;
    private View ycnEditButton;
    private TextView ycnFreeButtonText;
    private TextView ycnEditButtonText;
    private HorizontalScrollView ycnHandsGallery;
    private View beforeAfterCard;
    private View beforeAfterButton;
    private TextView enableBackupButton;
    private View continueEditingButton;
    private View bcCard;
    private View contestCard;
    private ImageView contestImage;
    private View captureButton;
    private View libraryButton;
    private View waitingCursor;
    private View messageContainer;

    /**
     * Set at the end of onActivityCreated, so that setMediaId knows whether the views it would
     * touch in resetWaiting exist yet.
     */
    private boolean viewCreated;
    private boolean buttonsClickable;
    /**
     * Set by markContestSelected and read once in onActivityCreated to show the waiting cursor;
     * resetWaiting clears it.
     */
    private boolean waitingForContest;
    /**
     * When true, the camera button and the detail dialog behave as if the page sits on top of the
     * caller, which is not an EditViewActivity in that case.
     */
    private boolean dismissOnCamera;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Chooses where the before/after collage comes from; setupBeforeAfter reads it during
     * onActivityCreated, so the setter must be called before that.
     */
    private boolean beforeAfterBySession;
    /**
     * Read from the arguments key in setupContestCard; setContestVisible uses it to decide the BC
     * card's visibility on its own.
     */
    private boolean showBcCard;
    private AdController adController;
    private RelativeLayout adContainer;
    private ResultPageBCActionUnit bcActionUnit;
    private WindowOverlay windowOverlay;
    /**
     * Value passed with the next SHOW event and then cleared by logShow. The share and
     * before/after flows set it to true again before they open their dialogs.
     */
    private boolean pendingShowLog;
    private LifecycleUtils clickGuard;
    private ActivityUtils.FeatureGate loginGuard;
    /**
     * Starts out already disposed, so onDestroyView can dispose it without a null check even when
     * no contest request was made.
     */
    private Disposable loadRequest = Disposables.disposed();

    @Override
    public void dismiss() {
        super.dismiss();
        // Static share state is cleared here and again in onDismiss, so it is reset whichever way
        // the dialog goes away.
        ShareActionProvider.shareLookInfo = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // getWindow can return null before the dialog has a window, so the custom window animation
        // is applied only when there is one.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations =
                    R.style.SharePageDialogAnimation;
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept because every later lookup goes through rootView.findViewById
        // instead of getView.
        rootView = inflater.inflate(R.layout.share_page_dialog, container);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle args) {
        super.onActivityCreated(args);
        // Resets the result-page event's shown flag each time the page is built.
        YMKResultPageEvent.setShown(false);
        // The cast and checkNotNull mean this fails at once if the fragment is detached or hosted
        // by a different activity type.
        final BaseFragmentActivity activity = Preconditions.checkNotNull((BaseFragmentActivity) getActivity());
        clickGuard = activity.busyController();
        // Gate used by most buttons below; it passes only when both the activity check and the
        // fragment check pass.
        loginGuard = PermissionChecker.allOf(
                PermissionChecker.forActivity(getActivity()),
                PermissionChecker.forFragment(this));
        tipImage = (ImageView) rootView.findViewById(R.id.sharePageTipImage);
        detailsIcon = rootView.findViewById(R.id.iconDetails);
        // The image matrix is known only after layout, so the details icon is placed in a one-shot
        // pre-draw callback. Its right and bottom margins are the drawable's translation plus 12
        // px; for example, a scaled image inset 40 px horizontally and 10 px vertically gives
        // margins of 52 and 22.
        tipImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first keeps this callback from running again on later
                // frames.
                tipImage.getViewTreeObserver().removeOnPreDrawListener(this);
                Log.debug("SharePageDialog", "imageView.getImageMatrix(): " +
                        tipImage.getImageMatrix());
                final RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) detailsIcon.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                        getTipOffsetX(tipImage) + 12,
                        getTipOffsetY(tipImage) + 12);
                detailsIcon.setLayoutParams(layoutParams);
                detailsIcon.setVisibility(View.VISIBLE);
                // Returning true lets the current frame draw with the new margins.
                return true;
            }
        });

        // Continue-editing click runs only while the activity passes its check, and busyController
        // wraps it.
        rootView.findViewById(R.id.continueEditing).setOnClickListener(PermissionChecker.guard(
                PermissionChecker.forActivity(activity),
                activity.busyController().wrap(continueEditingListener)
        ));

        rootView.findViewById(R.id.cloudAlbumBtn).setOnClickListener(PermissionChecker.guard(
                PermissionChecker.forActivity(activity),
                activity.busyController().wrap(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A stored account token means the user is signed in, so the ME tab opens
                        // directly; without one the sign-in screen opens instead.
                        if (AccountManager.getAccountToken() != null) {
                            Intents.openMainTab(activity, MainActivity.TabPage.ME);
                        } else {
                            ActivityLauncher.openSignIn(activity);
                        }
                    }
                })));
        tipImage.setOnClickListener(activity.busyController().wrap(detailClickListener));

        // The preview is rendered from the view-engine state of the current image's session,
        // converted to a bitmap by EventUnit.
        long imageId = StatusManager.getInstance().getImageId();
        Bitmap bitmap = EventUnit.collageBitmapFromBuffer(
                StatusManager.getInstance().getImageState(imageId).getSessionState().getViewEngineState());
        tipImage.setImageBitmap(bitmap);

        // Must come after tipImage is set up and depends on beforeAfterBySession having been set
        // before the view was created.
        setupBeforeAfter();
        // Hides the library button when the status is dirty or locked, and hides the capture
        // button otherwise, so the two are never both visible at once.
        if (StatusManager.getInstance().isDirty() || StatusManager.getInstance().isLocked()) {
            rootView.findViewById(R.id.sharePageLibraryBtn).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.sharePageCaptureBtn).setVisibility(View.INVISIBLE);
        }

        // Consume touches so they don't reach the views behind the page.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        homeButton = rootView.findViewById(R.id.sharePageHomeButton);
        savedToText = (TextView) rootView.findViewById(R.id.savedToTextView);
        // Each action button goes through the same chain: the busy guard, then loginGuard, then
        // the handler. A click does nothing while busy or once the activity or fragment fails its
        // check.
        homeButton.setOnClickListener(clickGuard.wrap(
                PermissionChecker.guard(loginGuard, view -> openHome(activity, view))));
        captureButton = rootView.findViewById(R.id.sharePageCaptureBtn);
        libraryButton = rootView.findViewById(R.id.sharePageLibraryBtn);
        // The card decides its own visibility in its constructor and, when enabled, starts loading
        // the QR code at once through getShareUri, which depends on mediaId.
        qrCodeCard = new QrCodeCard(getView());

        ycpCard = rootView.findViewById(R.id.sharePageCardYCP);
        ycpIcon = (ImageView) rootView.findViewById(R.id.sharePageYCPIcon);
        ycpTitle = (TextView) rootView.findViewById(R.id.sharePageYCPTitle);
        ycpDescription = (TextView) rootView.findViewById(R.id.sharePageYCPDescription);
        ycpEditButton = rootView.findViewById(R.id.sharePageYCPEditBtn);
        ycpFreeButtonText = (TextView) rootView.findViewById(R.id.sharePageYCPFreeBtnText);
        ycpEditButtonText = (TextView) rootView.findViewById(R.id.sharePageYCPEditBtnText);
        ycpGalleryViewer = (GalleryHorizontalViewer) rootView.findViewById(R.id.sharePageYCPGalleryViewer);

        ycnCard = rootView.findViewById(R.id.sharePageCardYCN);
        ycnIcon = (ImageView) rootView.findViewById(R.id.sharePageYCNIcon);
        ycnTitle = (TextView) rootView.findViewById(R.id.sharePageYCNTitle);
        ycnDescription = (TextView) rootView.findViewById(R.id.sharePageYCNDescription);
        ycnEditButton = rootView.findViewById(R.id.sharePageYCNEditBtn);
        ycnFreeButtonText = (TextView) rootView.findViewById(R.id.sharePageYCNFreeBtnText);
        ycnEditButtonText = (TextView) rootView.findViewById(R.id.sharePageYCNEditBtnText);
        ycnHandsGallery = (HorizontalScrollView) rootView.findViewById(R.id.sharePageYCNHandsGallery);

        beforeAfterCard = rootView.findViewById(R.id.sharePageCardBeforeAfter);
        // Kept invisible until setBeforeAfterImages has two valid bitmaps, or hidden completely if
        // building the collage runs out of memory.
        beforeAfterCard.setVisibility(View.INVISIBLE);
        beforeAfterButton = rootView.findViewById(R.id.sharePageBeforeAfterBtn);
        continueEditingButton = rootView.findViewById(R.id.sharePageContinueEditing);
        adContainer = (RelativeLayout) rootView.findViewById(R.id.photo_result_page_native_ad_container);

        // Starts the asynchronous contest lookup; its result arrives on the main thread and can
        // change the visibility of the contest and BC cards.
        setupContestCard();
        setupCloudAlbum();

        // The first SHOW event, sent from onResume, carries the pending flag.
        pendingShowLog = true;

        captureButton.setOnClickListener(clickGuard.wrap(PermissionChecker.guard(
                loginGuard,
                view -> onCameraClick(activity, view))));
        libraryButton.setOnClickListener(clickGuard.wrap(PermissionChecker.guard(
                loginGuard,
                view -> openLibrary(activity, view))));

        ycpCard.setOnClickListener(clickGuard.wrap(PermissionChecker.guard(
                loginGuard,
                ycpClickListener)));
        ycpEditButton.setOnClickListener(clickGuard.wrap(PermissionChecker.guard(
                loginGuard,
                ycpClickListener)));

        ycnCard.setOnClickListener(clickGuard.wrap(PermissionChecker.guard(
                loginGuard,
                ycnClickListener)));
        ycnEditButton.setOnClickListener(clickGuard.wrap(PermissionChecker.guard(
                loginGuard,
                ycnClickListener)));

        beforeAfterCard.setOnClickListener(clickGuard.wrap(PermissionChecker.guard(
                loginGuard,
                beforeAfterClickListener
        )));
        beforeAfterButton.setOnClickListener(clickGuard.wrap(PermissionChecker.guard(
                loginGuard,
                beforeAfterClickListener
        )));

        continueEditingButton.setOnClickListener(clickGuard.wrap(PermissionChecker.guard(
                loginGuard,
                view -> onShareClick(view)
        )));

        // The placeholder in the string resource is filled with the app label text, and the album
        // word is appended after a space.
        savedToText.setText(String.format(getResources().getString(R.string.camera_navigator_saved_to),
                "Youcam Beauty ") + " " + getResources().getString(R.string.common_Album));

        waitingCursor = rootView.findViewById(R.id.sharePageWaitingCursor);
        messageContainer = rootView.findViewById(R.id.sharePageMessageContainer);
        messageContainer.setVisibility(View.INVISIBLE);

        // Applies the stored flag, which is still false on first creation, because resetWaiting
        // can only run once the views exist.
        ycpEditButton.setClickable(buttonsClickable);
        ycnEditButton.setClickable(buttonsClickable);
        beforeAfterButton.setClickable(buttonsClickable);
        continueEditingButton.setClickable(buttonsClickable);

        if (waitingForContest) {
            waitingCursor.setVisibility(View.VISIBLE);
        }
        // The message area, set invisible just above, stays hidden while the buttons are not
        // clickable.
        if (!buttonsClickable) {
            messageContainer.setVisibility(View.INVISIBLE);
        }
        // setMediaId was called before the view existed, so the waiting state is resolved here
        // instead of inside setMediaId.
        if (mediaId != 0) {
            resetWaiting();
        }

        // Set after every view is bound; from now on setMediaId calls resetWaiting directly.
        viewCreated = true;
        ViewAnimationUtils.startAnimation(getView(), R.anim.slide_in_right_fast);
        loadAd();
        updateCardVisibility();

        // Counts result-page visits toward the rating prompt, except for the China store,
        // preloaded builds, or when counting is disabled; showRatingIfNeeded compares the count
        // against a threshold in onResume.
        if (!StoreProvider.CURRENT.isChina() && !PackageUtils.isPreloadedBuild() &&
                PreferenceHelper.isRatingCountEnabled()) {
            PreferenceHelper.setRatingCount(PreferenceHelper.getRatingCount() + 1);
        }
    }

    // State

    private void resetWaiting() {
        // Ends the waiting state: hides the cursor, shows the message, and enables the four
        // share-related buttons only when a media id is set. A later setMediaId(0) leaves them
        // disabled.
        waitingForContest = false;
        waitingCursor.setVisibility(View.GONE);
        messageContainer.setVisibility(View.VISIBLE);
        buttonsClickable = (mediaId != 0);
        ycpEditButton.setClickable(buttonsClickable);
        ycnEditButton.setClickable(buttonsClickable);
        beforeAfterButton.setClickable(buttonsClickable);
        continueEditingButton.setClickable(buttonsClickable);
    }

    private static void clearEditSession() {
        // Removes the stored state of the current image, so the edit session is gone before the
        // page moves to home or the camera.
        StatusManager.getInstance().removeImageState(StatusManager.getInstance().getImageId());
    }

    // UI events

    private static void openHome(BaseFragmentActivity activity, View v) {
        // Goes back to the launcher. The flag clears the activities stacked above an existing
        // launcher instance, and the consultation session is stopped before the activity starts.
        new YMKResultPageEvent(YMKResultPageEvent.Operation.HOME, false).send();
        clearEditSession();
        ConsultationModeUnit.stopConsultationSession();
        Intent intent = new Intent(activity, LauncherActivity.class).setFlags
                (Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(
                R.anim.slide_in_top,
                R.anim.slide_out_bottom);
        Globals.onBackToLauncher();
    }

    /**
     * Chooses the next session's source from whether the host intent belongs to the hair camera.
     * The edit session is cleared before the device check, so it is removed even when the
     * unsupported-device toast returns early.
     */
    private void onCameraClick(BaseFragmentActivity activity, View v) {
        new YMKResultPageEvent(YMKResultPageEvent.Operation.CAMERA, false).send();
        YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.RESULT_PAGE_CAM);
        if (CameraCtrl.isHairCam(activity.getIntent())) {
            YMKResultPageEvent.setSource(YMKResultPageEvent.Source.HAIR_CAM);
        } else {
            YMKResultPageEvent.setSource(YMKResultPageEvent.Source.LIVE_CAM);
        }
        clearEditSession();
        if (!DeviceFeatures.isCameraSupported()) {
            ToastUtils.show(R.string.Message_Dialog_Unsupport_Device);
            return;
        }
        // In this mode the dialog only closes; no camera activity is started and the host is not
        // finished.
        if (dismissOnCamera) {
            dismiss();
            return;
        }
        // Uses the application context for the camera intent, then finishes the host so the result
        // page does not stay behind the camera.
        startActivity(new Intent(getActivity().getApplicationContext(), CameraActivity.class));
        getActivity().finish();
    }

    /**
     * Clears the image index and id list under SESSION_ID before it opens the picker in the
     * "editView" state, then finishes the host activity.
     */
    private static void openLibrary(BaseFragmentActivity activity, View v) {
        YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.RESULT_PAGE_LIB);
        new YMKResultPageEvent(YMKResultPageEvent.Operation.CAMERA, false).send();
        StatusManager.getInstance().setImageIndex(-1L);
        StatusManager.getInstance().setImageIds(null, SESSION_ID);
        LibraryPickerActivity.State state = new LibraryPickerActivity.State("editView");
        ConsultationModeUnit.stopConsultationSession();
        activity.startActivity(ActivityLauncher.libraryPickerIntent(activity, null, state));
        activity.finish();
    }

    /**
     * The tapped button stays disabled for the whole share flow and is enabled again on each exit
     * path: when no file is found, after a direct consultation share, or when the ShareDialog
     * closes.
     */
    private void onShareClick(final View v) {
        v.setEnabled(false);
        pendingShowLog = true;
        logLeave();
        YMKShareToEvent.setSource(YMKShareToEvent.Source.RESULT_PAGE);
        new YMKResultPageEvent(YMKResultPageEvent.Operation.SHARE, false).send();
        Uri uri = getShareUri();
        if (uri == null) {
            v.setEnabled(true);
            return;
        }
        // Records which media id is being shared in global state before any share path runs.
        Globals.getInstance().setSharedMediaId(mediaId);
        // Consultation mode
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            if (!TextUtils.isEmpty(ConsultationModeUnit.getConsultationItem().getEmailSubject())) {
                uri = uri.buildUpon()
                        .appendQueryParameter("EMAIL_SUBJECT", ConsultationModeUnit.getConsultationItem().getEmailSubject())
                        .appendQueryParameter("EMAIL_CONTENT", ConsultationModeUnit.getConsultationItem().getEmailContent())
                        .build();
            }
            if (ConsultationModeUnit.getConsultationItem().getShareActionTypes(ShareActionProvider.ShareActionType.class).size() == 1) {
                ShareActionProvider.ShareActionType shareActionType =
                        ConsultationModeUnit.getConsultationItem().getShareActionTypes(ShareActionProvider.ShareActionType.class).get(0);
                ShareUtils.ShareContent shareContent =
                        new ShareUtils.ShareContent.ShareContentBuilder()
                                .setSubject(ConsultationModeUnit.getConsultationItem().getEmailSubject())
                                .setBody(ConsultationModeUnit.getConsultationItem().getEmailContent())
                                .setImageUri(uri)
                                .setTarget(ShareUtils.targetOf(shareActionType))
                                .build();
                ShareUtils.share(getActivity(), shareContent);
                v.setEnabled(true);
                return;
            }
        }
        // getArguments returns this fragment's own Bundle, so the three keys below are also
        // written into this fragment's arguments, and ShareDialog receives every other key this
        // page was given.
        Bundle args = getArguments();
        if  (args == null) args = new Bundle();
        args.putString("BUNDLE_KEY_TITLE", ShareDialog.TitleType.DEFAULT.title);
        args.putString("BUNDLE_KEY_MESSAGE", null);
        args.putParcelable("BUNDLE_KEY_URI", uri);
        final ShareDialog dialog = new ShareDialog();
        dialog.setArguments(args);
        // On dismissal, onShareDismissed re-enables the button and logs the page as shown again.
        dialog.setDismissListener(d -> onShareDismissed(v, d));
        showFragmentDialog(dialog, "ShareDialog");

        // Runs the update check in parallel with the dialog. A true result refreshes the dialog's
        // share list; an error prints the stack trace and resets the stored update info.
        UpdateRequests.checkUpdate()
            .subscribe(ready -> onSaveResult(dialog, ready),
                    SharePageDialog::onShareError);
    }

    private void onShareDismissed(View v, DialogInterface d) {
        // Sends SHOW with the flag set in onShareClick, then restarts the page timer for the next
        // LEAVE event.
        logShow();
        YMKResultPageEvent.startTime = System.nanoTime();
        v.setEnabled(true);
    }

    private static void onSaveResult(ShareDialog dialog, Boolean ready) throws Exception {
        if (ready) {
            dialog.refreshShareList();
        }
    }

    private static void onShareError(Throwable error) throws Exception {
        error.printStackTrace();
        PreferenceHelper.setUpdateInfo("");
    }

    /**
     * Opens the detail dialog for the current edit snapshot, tagged with this look's guid and
     * marked as coming from the result page. In consultation mode it hides the user-made look and
     * shows the camera and home buttons instead.
     */
    private final View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ActivityUtils.isAlive(getActivity())) {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.DETAIL_PHOTO, false).send();
                DataEditCenter dataEditCenter =
                    new DataEditCenter(BeautifierHolder.currentEditSnapshot());
                dataEditCenter.setLookGuid(guid);
                dataEditCenter.setFromResultPage(true);
                boolean quickLaunch = QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode();
                Dialog dialog = new DetailDialog.Builder(
                    getActivity(),
                    dataEditCenter)
                    .setShowUserMadeLook(!quickLaunch)
                    .setTutorialEnabled(true)
                    .setShowCameraButton(quickLaunch)
                    .setShowHomeButton(quickLaunch)
                    .setShowPurchaseLinks(false)
                    .build();
                dialog.show();
                // This cast assumes that, unless dismissOnCamera is set, the host is an
                // EditViewActivity that keeps track of the open detail dialog.
                if (!dismissOnCamera) {
                    ((EditViewActivity) getActivity()).setDetailDialog(dialog);
                }
            }
        }
    };

    /**
     * Reads the 3x3 image matrix into nine floats and takes the horizontal translation, the left
     * offset of the scaled drawable inside the view, truncated to whole pixels.
     */
    private static int getTipOffsetX(ImageView imageView) {
        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        return (int) values[Matrix.MTRANS_X];
    }

    /**
     * Same as the X version, but for the vertical translation.
     */
    private static int getTipOffsetY(ImageView imageView) {
        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        return (int) values[Matrix.MTRANS_Y];
    }

    /**
     * Only in consultation mode with the QR code enabled are the two cross-app cards hidden.
     * onResume sets up and logs those cards only when they are visible, so hidden cards are
     * skipped there too.
     */
    private void updateCardVisibility() {
        if(!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) return;
        if(ConsultationModeUnit.getConsultationItem().isQrCodeEnabled()) {
            ycpCard.setVisibility(View.GONE);
            ycnCard.setVisibility(View.GONE);
        }
    }

    // Log events

    private void logShow() {
        // Only the first SHOW event after pendingShowLog is set carries true; the flag is cleared
        // right after sending.
        new YMKResultPageEvent(YMKResultPageEvent.Operation.SHOW, pendingShowLog).send();
        pendingShowLog = false;
    }

    private static void logLeave() {
        new YMKResultPageEvent(YMKResultPageEvent.Operation.LEAVE, false).send();
    }

    /**
     * Does nothing when ads are disabled, when there is no activity, or when the controller lookup
     * returns null. adController stays null in those cases, and the lifecycle methods check for
     * that.
     */
    private void loadAd() {
        if (!AdController.isAdsEnabled()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            adController = AdController.getInstance(activity);
            if (adController != null) {
                adController.attachAd(adContainer, R.id.native_ad_media_container);
                adController.setListener(new AdListener2(this));
            }
        }
    }

    /**
     * Holds the page only through a weak reference, so a listener kept by the ad controller does
     * not keep a dismissed dialog in memory; the constructor rejects null.
     */
    private static final class AdListener2 implements welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdListener2 {
        private final WeakReference<SharePageDialog> pageRef;

        private AdListener2(SharePageDialog ref) {
            this.pageRef = new WeakReference<>(Preconditions.checkNotNull(ref));
        }
    }

    private void setupBcUnit() {
        FragmentActivity activity = getActivity();
        // Built lazily on the first non-consultation onResume and later refreshed with update; it
        // works inside the page's scroll view.
        bcActionUnit = new ResultPageBCActionUnit(null, this);
        bcActionUnit.init(activity, getView(),
                (ScrollView) rootView.findViewById(R.id.sharePageScrollView), true);
    }

    private void setupCloudAlbum() {
        // Both views are bound before the early return, so onResume can always check the card's
        // visibility.
        cloudAlbumCard = rootView.findViewById(R.id.sharePageCardCloudAlbum);
        enableBackupButton = (TextView) cloudAlbumCard.findViewById(R.id.enableBackupBtn);

        // In consultation mode, or when backup is already enabled, the card keeps the visibility
        // set by the layout and gets no click handler.
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() || CloudAlbumService.isBackupEnabled()) {
            return;
        }

        setupCloudAlbumList();

        View.OnClickListener cloudClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.CLOUD_ALBUM, false).send();
                CallEvents.source = "resultpage_cloudalbum";
                // Asks for an account token with a backup-promotion title. Once a token arrives,
                // the ME tab opens only if the activity still passes its check; failure and cancel
                // show only a toast.
                AccountManager.requestAccountToken(getActivity(),
                        ResourceUtils.getString(R.string.bc_promote_register_title_auto_backup_to_cloud),
                        new AccountManager.AccountTokenCallback() {
                            @Override
                            public void onTokenReceived(String message) {
                                if (!PermissionChecker.forActivity(getActivity()).pass()) return;

                                EventTracker.logEvent("ymk_resultpage_backup", null);
                                Intents.openMainTab(getActivity(), MainActivity.TabPage.ME);
                            }

                            @Override
                            public void onFailure() {
                                ToastUtils.show("Get AccountToken Fail");
                            }

                            @Override
                            public void onCancel() {
                                ToastUtils.show("Get AccountToken Cancel");
                            }
                        });
            }
        };

        enableBackupButton.setOnClickListener(cloudClickListener);
        cloudAlbumCard.setVisibility(View.VISIBLE);
    }

    private void setupCloudAlbumList() {
        // The card's photoList container is filled by AlbumPhotoListMaker with the activity as
        // context.
        LinearLayout container = (LinearLayout) cloudAlbumCard.findViewById(R.id.photoList);
        AlbumPhotoListMaker albumPhotoListMaker = new AlbumPhotoListMaker();
        albumPhotoListMaker.fill(getActivity(), container);
    }

    private void setupContestCard() {
        bcCard = rootView.findViewById(R.id.sharePageCardBC);
        contestCard = rootView.findViewById(R.id.shareContestCardBC);
        // The BC card and the contest card share this handler. Offline, it shows an alert (only if
        // the activity is alive) and stops. Otherwise it opens LookSharingActivity with the host's
        // extras plus the look and contest fields, so a missing contest is sent as -1.
        View.OnClickListener contestClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!YMKNetworkAPI.isNetworkAvailable()) {
                    if (ActivityUtils.isAlive(getActivity())) {
                        new AlertDialog.Builder(getActivity())
                                .withoutTitle()
                                .setMessage(R.string.network_not_available)
                                .setPositiveButton(R.string.dialog_Ok, null)
                                .show();
                    }
                    return;
                }
                // The post source is "contest" only when handleContestList matched a contest that
                // has not ended.
                BC_CreatePost_From_UsageEvent.source = (contestId != -1) ? "contest" : "result_page";
                new YMKResultPageEvent(YMKResultPageEvent.Operation.SHARE_TO_BC, false).send();
                if (ActivityUtils.isAlive(getActivity())) {
                    Intent intent = new Intent(getActivity(), LookSharingActivity.class);
                    intent.putExtras(getActivity().getIntent());
                    intent.putExtra("Guid", guid);
                    intent.putExtra("LOOK_TYPE", lookType);
                    intent.putExtra("ContestID", (long) contestId);
                    intent.putExtra("ContestTitle", contestTitle);
                    intent.putExtra("ContestDescription", contestDescription);
                    getActivity().startActivity(intent);
                }
            }
        };
        bcCard.setOnClickListener(contestClickListener);
        contestCard.setOnClickListener(contestClickListener);

        contestImage = (ImageView) rootView.findViewById(R.id.shareContestCardBCImage);

        // Without arguments the BC card flag stays false.
        Bundle args = getArguments();
        showBcCard = false;
        if (args != null) {
            showBcCard = args.getBoolean("IS_SHOW_SAHRE_BC_CARD");
        }

        // Check if look has contest.
        final String savedGuid = BeautifierHolder.currentEditSnapshot().getLookGuid();
        final List<String> requestList = Collections.singletonList(savedGuid);
        loadRequest = new NetworkCacheRequests.ContestListRequest(requestList, RequestBuilderHelper.ContestType.LOOK)
                .request()
                .compose(RxHangUpSingle.create(PermissionChecker.forActivity(getActivity())))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> handleContestList(savedGuid, res), this::onContestError);
    }

    /**
     * Only the first item whose lookGuid matches counts. If that item has ended, the loop still
     * breaks, so no contest is used. For example, items [guid X ended, guid X open] leave
     * contestId at -1 and hide the card.
     */
    private void handleContestList(String savedGuid, ContestListResponse res) throws Exception {
        ContestListResponse.ContestItem matchedItem = null;
        // Only the first entry for this look is considered.
        for (ContestListResponse.ContestItem item : res.getItems()) {
            if (savedGuid.equals(item.lookGuid)) {
                if (!isExpired(item.endTime)) {
                    contestId = item.contestId;
                    matchedItem = item;
                }
                break;
            }
        }
        if (matchedItem == null) {
            setContestVisible(false);
        } else {
            // The contest card appears only after the image has loaded and the contest info
            // callback has fired. A failed image load hides it. If the fragment or activity check
            // fails, nothing changes and the card keeps its current visibility.
            ContestImageRequest imageRequest = new ContestImageRequest(matchedItem);
            if (PermissionChecker.forFragment(this).pass() && ActivityUtils.isAlive(getActivity())) {
                Glide.with(getActivity())
                        .load(imageRequest.getUri().toString())
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                setContestVisible(false);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                ContestShareHelper.fetchContestInfo(
                                        SharePageDialog.this,
                                        contestId,
                                        new ResultCallback2<Contest.ContestInfoResult>() {
                                            @Override
                                            public void onSuccess(Contest.ContestInfoResult result) {
                                                // Post title and description are taken only from a
                                                // non-null result; either way the card is then
                                                // shown.
                                                if (result!= null && result.result != null) {
                                                    contestTitle = result.result.titleForPost;
                                                    contestDescription = result.result.descriptionForPost;
                                                }
                                                setContestVisible(true);
                                            }
                                        });
                                return false;
                            }
                        })
                        .into(contestImage);
            }
        }
    }

    private void onContestError(Throwable error) throws Exception {
        // Any error in the contest request hides the contest card.
        setContestVisible(false);
    }

    /**
     * Both values are epoch milliseconds, and a contest counts as ended only strictly after its
     * end time, so at exactly endTime it is still open.
     */
    private static boolean isExpired(long dateTime) {
        return System.currentTimeMillis() > dateTime;
    }

    private void setContestVisible(boolean visible) {
        // The contest card follows the argument, while the BC card always follows showBcCard,
        // whatever the contest result.
        contestCard.setVisibility(visible ? View.VISIBLE : View.GONE);
        bcCard.setVisibility(showBcCard ? View.VISIBLE : View.GONE);
    }

    /**
     * The overlay given here is closed 300 ms after the next onResume, and the field is then
     * cleared.
     */
    public void setWindowOverlay(WindowOverlay windowOverlay) {
        this.windowOverlay = windowOverlay;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the shared look info, then forwards the event to the listener set through
        // setDismissListener, if there is one.
        ShareActionProvider.shareLookInfo = null;
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public Uri getShareUri() {
        long fileId = AlbumRepository.getMediaRecordDao().getFileId(mediaId);
        PhotoFile photoFile = AlbumRepository.getPhotoFileDao().getPhotoFile(fileId);
        if (photoFile == null) {
            ToastUtils.show((CharSequence) getResources().getString(R.string.Message_Dialog_File_Not_Found));
            return null;
        } else {
            return Uri.parse("file://" + photoFile.getPath());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause counts as leaving the page; the matching SHOW is sent on resume.
        logLeave();
        if (adController != null) {
            adController.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // May show the rating dialog before the page's SHOW event and timer reset are recorded.
        showRatingIfNeeded();
        YMKResultPageEvent.startTime = System.nanoTime();
        logShow();

        // The BC action unit is skipped in consultation mode. Otherwise it is created on the first
        // resume and refreshed on every later one.
        if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            if (null == bcActionUnit) {
                setupBcUnit();
            } else {
                bcActionUnit.update();
            }
        }

        // Show events for the cloud album and BC cards are sent on every resume in which those
        // cards are shown.
        if (cloudAlbumCard.getVisibility() == View.VISIBLE) {
            new YMKResultPageEvent(YMKResultPageEvent.Operation.CLOUD_ALBUM).send();
        }

        if (showBcCard) {
            new YMKResultPageEvent(YMKResultPageEvent.Operation.SHARE_TO_BC).send();
        }

        qrCodeCard.logShown();

        // When the package is installed, the card shows the icon and the installed texts and hides
        // the gallery. When it is not, a gallery query runs and the title shows the count it
        // returns. If the gallery reports it is empty, the future fails and the card is hidden.
        if (ycpCard.getVisibility() == View.VISIBLE) {
            if (PackageUtils.isInstalled(Globals.getInstance(), "xxxxxxxxxxxxxx")) {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.YCP_USE).send();

                ycpIcon.setVisibility(View.VISIBLE);

                ycpTitle.setText(R.string.share_ycp_title_installed);
                ycpTitle.setVisibility(View.VISIBLE);

                ycpGalleryViewer.setVisibility(View.GONE);

                ycpDescription.setText(R.string.share_ycp_description_installed);
                ycpFreeButtonText.setVisibility(View.GONE);
                ycpEditButtonText.setVisibility(View.VISIBLE);
            } else {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.YCP_INSTALL).send();

                ycpIcon.setVisibility(View.GONE);

                ycpGalleryViewer.setVisibility(View.VISIBLE);
                if (ycpGalleryViewer != null) {
                    ycpGalleryViewer.startQuery();
                    // The count callback is guarded by the fragment check, so it cannot touch
                    // views after the fragment fails that check.
                    ListenableFuture<Integer> future = galleryCallback.getFuture();
                    ResultCallback2<Integer> onCountQueried = new ResultCallback2<Integer>() {
                        @Override
                        public void onSuccess(Integer result) {
                            if (ycpCard != null) {
                                ycpCard.setVisibility(View.VISIBLE);
                                // The returned count is formatted into the HTML title resource and
                                // then rendered as styled text.
                                ycpTitle.setText(Html.fromHtml(
                                        String.format(
                                                getString(R.string.share_ycp_title),
                                                result)
                                ));
                                ycpTitle.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            if (ycpCard != null) {
                                ycpCard.setVisibility(View.GONE);
                            }
                        }
                    };
                    AsyncHelper.addCallback(future, PermissionChecker.guard(PermissionChecker.forFragment(this), onCountQueried));
                    ycpGalleryViewer.setOnPrepareListener(galleryCallback);
                    ycpGalleryViewer.setOnImageClickListener(
                            clickGuard.wrap(PermissionChecker.guard(loginGuard, ycpClickListener)));
                }

                ycpDescription.setText(R.string.share_ycp_description);
                ycpFreeButtonText.setVisibility(View.VISIBLE);
                ycpEditButtonText.setVisibility(View.GONE);
            }
        }
        // Same installed-or-not choice as above, but with no query: the hands gallery is simply
        // shown or hidden.
        if (ycnCard.getVisibility() == View.VISIBLE) {
            if (PackageUtils.isInstalled(Globals.getInstance(), "xxxxxxxxxxxxxx")) {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.YCN_USE).send();

                ycnIcon.setVisibility(View.VISIBLE);

                ycnTitle.setText(R.string.share_ycn_title_installed);

                ycnDescription.setText(R.string.share_ycn_description_installed);
                ycnFreeButtonText.setVisibility(View.GONE);
                ycnEditButtonText.setVisibility(View.VISIBLE);

                ycnHandsGallery.setVisibility(View.GONE);
            } else {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.YCN_INSTALL).send();

                ycnIcon.setVisibility(View.GONE);

                ycnTitle.setText(Html.fromHtml(getString(R.string.share_ycn_title)));

                ycnDescription.setText(R.string.share_ycn_description);
                ycnFreeButtonText.setVisibility(View.VISIBLE);
                ycnEditButtonText.setVisibility(View.GONE);

                ycnHandsGallery.setVisibility(View.VISIBLE);
            }
        }

        // The before/after card event is sent on every resume, whether or not the collage has
        // appeared yet.
        new YMKResultPageEvent(YMKResultPageEvent.Operation.B_A_CARD).send();

        // Closes the overlay 300 ms later, and only if the activity still passes its check; the
        // field is cleared so a later resume does not close it again.
        if (windowOverlay != null) {
            final WindowOverlay overlay = windowOverlay;
            Globals.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PermissionChecker.forActivity(getActivity()).pass())
                        overlay.close();
                }
            }, 300L);

            windowOverlay = null;
        }

        // On each resume the ad controller is initialized and then has its ads stopped, in that
        // order.
        if (adController != null) {
            adController.initialize();
            adController.stopAds();
        }
    }

    @Override
    public void onDestroyView() {
        // Ads are paused, collage buffers freed and the contest request cancelled before the view
        // goes away, so late contest callbacks do not touch views that no longer exist.
        if (adController != null) {
            adController.pause();
        }
        EventUnit.clearCollageBuffers();
        loadRequest.dispose();
        super.onDestroyView();
    }

    /**
     * Takes effect only if called before onActivityCreated, which is the one place the flag shows
     * the waiting cursor.
     */
    public void markContestSelected() {
        waitingForContest = true;
    }

    /**
     * Before the view exists, only the id is stored and onActivityCreated handles it later; after
     * that, the waiting state is resolved at once.
     */
    public void setMediaId(long id) {
        mediaId = id;
        if (viewCreated) {
            resetWaiting();
        }
    }

    /**
     * Besides storing the guid, builds the static share-look info from the current edit snapshot
     * with the edit-room source. Both dismiss paths clear it.
     */
    public void setGuid(String guid) {
        this.guid = guid;
        ShareActionProvider.shareLookInfo =
                new ShareActionProvider.ShareLookInfo.ShareLookInfoBuilder(
                        ShareActionProvider.ShareLookInfo.ShareSource.EDIT_ROOM)
                        .setLookData(BeautifierHolder.currentEditSnapshot());
    }

    public void setLookType(String lookType) {
        this.lookType = lookType;
    }

    public void setDismissOnCamera(boolean dismissOnCamera) {
        this.dismissOnCamera = dismissOnCamera;
    }

    public void setBeforeAfterBySession(boolean beforeAfterBySession) {
        this.beforeAfterBySession = beforeAfterBySession;
    }

    /**
     * Download request keyed by the contest id and a fixed label. URI.create throws
     * IllegalArgumentException if the image URL is malformed, and the request's getUri gives Glide
     * the address to load.
     */
    private static final class ContestImageRequest extends YMKNetworkAPI.DownloadRequest {
        ContestImageRequest(ContestListResponse.ContestItem contestItem) {
            super(contestItem.contestId, "Contest_Image", URI.create(contestItem.imageUrl));
        }
    }

    /**
     * Shows a dialog only while both the activity and fragment checks pass. Any fragment already
     * using the tag is removed in the same transaction. If the manager has saved its state,
     * nothing is committed, since committing then would throw IllegalStateException.
     */
    private void showFragmentDialog(BaseDialogFragment dialog, String TAG) {
        if (PermissionChecker.allOf(
                PermissionChecker.forActivity(getActivity()),
                PermissionChecker.forFragment(this) ).pass()) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null || fragmentManager.isDestroyed()) {
                return;
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment prevFragment = fragmentManager.findFragmentByTag(TAG);
            if (prevFragment != null) {
                transaction.remove(prevFragment);
            }
            if (!fragmentManager.isStateSaved()) {
                transaction.addToBackStack(null);
                dialog.show(transaction, TAG);
            }
        }
    }

    /**
     * Installed package: the saved file is shared through the chooser sender with the edit action,
     * and the click stops quietly if the file is missing. Not installed: the store page opens with
     * the result-page source.
     */
    private final View.OnClickListener ycpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PackageUtils.isInstalled(Globals.getInstance(), "xxxxxxxxxxxxxx")) {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.YCP_USE, false).send();
                Uri uri = getShareUri();
                if (uri == null) {
                    return;
                }
                List<Uri> shareUris = new ArrayList<>();
                shareUris.add(uri);
                ShareActionProvider.ShareActionType.YOU_CAM_PERFECT_EDIT.share(
                        new ShareActionProvider.ChooserShareSender(getActivity()), shareUris);
            } else {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.YCP_INSTALL, false).send();
                AppRatingHelper.openStore(getActivity(), "xxxxxxxxxxxxxx", "ymk", "result_page");
            }
        }
    };

    /**
     * Method reference, so that ycn clicks go through the same busy and login wrapping as the
     * other cards.
     */
    private final View.OnClickListener ycnClickListener = this::onYcnClick;

    /**
     * Disables the tapped view, marks the next SHOW as pending and logs LEAVE, then opens the
     * collage share dialog with its save button and the current look type. When that dialog
     * closes, the view is enabled again and SHOW is logged.
     */
    private final View.OnClickListener beforeAfterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            v.setEnabled(false);
            pendingShowLog = true;
            leavePage();
            new YMKResultPageEvent(YMKResultPageEvent.Operation.B_A_CARD, false).send();
            SaveMyLookCollageShareDialog dialog = new SaveMyLookCollageShareDialog();
            Bundle args = new Bundle();
            args.putBoolean("SHOW_SAVE_BUTTON", true);
            dialog.setLookType(PanelDataCenter.LookType.fromName(lookType));
            dialog.setArguments(args);
            // initialize runs after the arguments and look type are set on the new dialog.
            dialog.initialize();
            dialog.setDismissListener((DialogInterface.OnDismissListener) dialog1 -> onBeforeAfterDismissed(v, dialog1));
            showFragmentDialog(dialog, "SaveMyLookCollageShareDialog");
        }

        private void onBeforeAfterDismissed(View v, DialogInterface dialog1) {
            logShow();
            // The page timer restarts after the collage dialog closes, so the next LEAVE measures
            // time from here.
            YMKResultPageEvent.startTime = System.nanoTime();
            v.setEnabled(true);
        }
    };

    /**
     * runWhenActive defers the work until the host is active. The session source is then changed
     * to its re-edit form for edit-photo, live-cam and deep-link sources, left unchanged for all
     * others, and the page is dismissed.
     */
    private final View.OnClickListener continueEditingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
            if (activity != null) {
                activity.runWhenActive(new Runnable() {
                    @Override
                    public void run() {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.CONTINUE_EDITING_WORD, false).send();
                        switch (YMKResultPageEvent.getSource()) {
                            case EDIT_PHOTO:
                                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.RE_EDIT_PHOTO);
                                break;
                            case LIVE_CAM:
                                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.RE_LIVE_CAM);
                                break;
                            case DEEP_LINK:
                                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.RE_DEEP_LINK);
                                break;
                            default:
                                break;
                        }
                        dismiss();
                    }
                });
            }
        }
    };

    /**
     * Package-level entry point that only sends the LEAVE event.
     */
    static void leavePage() {
        logLeave();
    }

    private void onYcnClick(View view) {
        // Installed package: it is opened through a ycn deep link carrying the result-page cross
        // type. Not installed: the store page opens with the result-page source.
        if (PackageUtils.isInstalled(Globals.getInstance(), "xxxxxxxxxxxxxx")) {
            new YMKResultPageEvent(YMKResultPageEvent.Operation.YCN_USE, false).send();
            Intents.openUri(
                    getActivity(),
                    Uri.parse("ycn://launcher?CrossType=" + CrossType.YMK_RESULT_PAGE.getType()));
        } else {
            new YMKResultPageEvent(YMKResultPageEvent.Operation.YCN_INSTALL, false).send();
            AppRatingHelper.openStore(getActivity(), "xxxxxxxxxxxxxx", "ymk", "result_page");
        }
    }

    private void showRatingIfNeeded() {
          // Fires once the visit count reaches the threshold while the activity is alive. It then
          // raises the threshold, resets the count to 0 and marks the rating as shown. For
          // example, with a threshold of 5 the fifth counted visit shows the dialog and the count
          // starts again from 0.
          if(PreferenceHelper.getRatingCount() >= PreferenceHelper.getRatingThreshold() && ActivityUtils.isAlive(getActivity()))
          {
              new RateAppDialog(getActivity(), true).show();
              PreferenceHelper.updateRatingThreshold();
              PreferenceHelper.setRatingCount(0);
              PreferenceHelper.setRatingShown();
              new YMKRatingCardEvent(YMKRatingCardEvent.Operation.Show).send();
          }

    }

    private void setupBeforeAfter() {
        // Session mode reads both bitmaps from stored buffers. The other mode renders the current
        // edit state again through BeautifierManager.
        if(beforeAfterBySession) {
            loadBeforeAfterCollage();
        } else {
            buildBeforeAfterFromEditCenter();
        }
    }

    private void loadBeforeAfterCollage() {
        // Both bitmaps are built on an io thread and delivered on the main thread; errors go to
        // MainScheduler.ERROR_CONSUMER instead of crashing.
        io.reactivex.Single.fromCallable(new Callable<List<Bitmap>>() {
            @Override
            public List<Bitmap> call() throws Exception {
                List<Bitmap> all = new ArrayList<>();
                all.add(EventUnit.getCollageBeforeBitmap());
                all.add(EventUnit.collageBitmapFromBuffer(
                        BeautifierHolder.statusManager.getCurrentImageState().getSessionState().getViewEngineState()));
                return all;
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Consumer() {
              @Override
              public void accept(Object res) throws Exception {
                  onBitmapsLoaded((List<Bitmap>)res);
              }

              public void onBitmapsLoaded(List<Bitmap> all) throws Exception {
                  // The list is built with exactly two entries above, so this check only guards
                  // the before-then-after order that setBeforeAfterImages expects.
                  if(all.size() != 2) {
                      throw new IllegalArgumentException("setupBeforeAfterCollageBySession should have 2 bitmaps");
                  }
                  setBeforeAfterImages(all.get(0), all.get(1));
              }
          }, MainScheduler.ERROR_CONSUMER);
    }

    /**
     * Applies the current edit state with a preview output buffer. A one-shot listener removes
     * itself on the first result and completes the future, and the callback runs only if the
     * activity still passes its check.
     */
    private void buildBeforeAfterFromEditCenter() {
        final DataEditHolder recipeInfo =
                BeautifierEditCenter.getInstance().getEditState();
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();

        final BeautifierTaskInfo loadInfo =
                BeautifierTaskInfo.builder().withPreview().outputBuffer().build();
        BeautifierManager.getInstance().applyWithProgress(recipeInfo, loadInfo);
        BeautifierManager.getInstance().addListener(new BeautifierManager.BeautifierListener() {
            @Override
            public void onBeautifierResult(BeautifierTaskInfo taskInfo) {
                BeautifierManager.getInstance().removeListener(this);
                future.set(taskInfo);
            }
        });
        AsyncHelper.addCallback(future, PermissionChecker.guard(PermissionChecker.forActivity(getActivity()), new ResultCallback2<BeautifierTaskInfo>(){
            @Override
            public void onSuccess(BeautifierTaskInfo taskInfo) {
                Bitmap before = null;
                Bitmap after;
                try {
                    before = EventUnit.getCollageBeforeBitmap();
                    after = EventUnit.collageBitmapFromBuffer(taskInfo.getResultBuffer());
                } catch (OutOfMemoryError err) {
                    Log.error("SharePageDialog", "setupBeforeAfterCollage", err);
                    BitmapUtils.recycle(before);
                    beforeAfterCard.setVisibility(View.GONE);
                    return;
                }
                setBeforeAfterImages(before, after);
            }
        }));
    }

    private void setBeforeAfterImages(Bitmap before, Bitmap after) {
        // If either bitmap is invalid, the card stays in its current state and no brand campaign
        // dialog is shown.
        if (BitmapUtils.isValid(before) && BitmapUtils.isValid(after)) {
            ImageView beforeImage = (ImageView) rootView.findViewById(R.id.sharePageBeforeImage);
            beforeImage.setImageBitmap(before);
            ImageView afterImage = (ImageView) rootView.findViewById(R.id.sharePageAfterImage);
            afterImage.setImageBitmap(after);
            beforeAfterCard.setVisibility(View.VISIBLE);
            showBrandCampaign();
        }
    }

    private void showBrandCampaign() {
        // The save-my-look dialog opens in brand-campaign mode only while a campaign is active;
        // closing it restarts the result-page timer.
        if(!BrandCampaignPreference.getInstance().isActive()) return;

        EventUnit.showSaveMyLookDialog(
                getActivity(),
                PanelDataCenter.LookType.fromName(lookType),
                SaveMyLookCollageShareDialog.Mode.BRAND_CAMPAIGN,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        YMKResultPageEvent.startTime = System.nanoTime();
                    }
                });
    }

    /**
     * Its fields are initialized after ResultCard's constructor has assigned cardView, so they can
     * look up children of the card. The constructor then starts the first load through showCard.
     */
    private class QrCodeCard extends ResultCard {
        View errorLayout = cardView.findViewById(R.id.share_page_qr_code_card_error_layout);
        View contentLayout = cardView.findViewById(R.id.share_page_qr_code_card_content_layout);
        LoadingCircleView loadingView = (LoadingCircleView) cardView.findViewById(R.id.share_page_qr_code_card_loading_layout);
        ImageView contentImage = (ImageView) cardView.findViewById(R.id.share_page_qr_code_card_content_image);

        QrCodeCard(View parent) {
            super(parent, R.id.share_page_qr_code_card);
            showCard();
        }

        /**
         * Caches the uploaded file's URI, so a retry after an error skips the upload and only asks
         * for the QR code again.
         */
        Uri uri;

        void showCard() {
            // Disabled cards do nothing. Otherwise the error layout is cleared and the content
            // area and spinner are shown until the load either succeeds or fails.
            if (!isEnabled()) return;
            hideQrCard();
            contentLayout.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.start();
            loadQrImage();
        }

        /**
         * Uploads the saved file when there is no cached URI yet. A missing file or a failed
         * upload leads to the error layout, and a successful upload is cached before the QR code
         * is requested.
         */
        void loadQrImage() {
            if (uri != null) {
                generateQr(uri);
                return;
            }
            Uri shareUri = getShareUri();
            if (shareUri == null) {
                showQrError();
                return;
            }

            String currentFilePath = shareUri.getPath();
            ResultCallback2<Uri> onUriLoaded = new ResultCallback2<Uri>() {
                @Override
                public void onSuccess(Uri result) {
                    uri = result;
                    generateQr(result);
                }

                @Override
                public void onFailure(Throwable error) {
                    showQrError();
                }
            };
            AsyncHelper.addCallback(ConsultationModeUnit.uploadFile(currentFilePath), onUriLoaded);
        }

        void generateQr(Uri uri) {
            // The current time in milliseconds is passed along with the uploaded URI when querying
            // and downloading the QR image.
            ListenableFuture<Uri> qrCodeFile = ConsultationModeUnit.queryAndDownloadQrCode(System.currentTimeMillis(), uri);
            ResultCallback2<Uri> onQrUriLoaded = new ResultCallback2<Uri>() {
                @Override
                public void onSuccess(Uri result) {
                    showQrCode(result);
                }

                @Override
                public void onFailure(Throwable error) {
                    showQrError();
                }
            };

            AsyncHelper.addCallback(qrCodeFile, onQrUriLoaded);
        }

        void showQrError() {
            // The error layout appears after a one-second delay. Tapping it removes its own
            // handler, so it cannot retry twice, and then starts the whole load again through
            // showCard.
            long delayMills = TimeUnit.SECONDS.toMillis(1L);
            Globals.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideQrCard();
                    errorLayout.setVisibility(View.VISIBLE);
                    errorLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorLayout.setOnClickListener(null);
                            showCard();
                        }
                    });
                }
            }, delayMills);
        }

        void showQrCode(final Uri uri) {
            // Results that arrive after the activity has died are ignored.
            if ( !ActivityUtils.isAlive(getActivity())) {
                return;
            }
            hideQrCard();
            contentLayout.setVisibility(View.VISIBLE);
            ImageView contentImage = (ImageView) contentLayout.findViewById(R.id.share_page_qr_code_card_content_image);
            contentImage.setImageURI(uri);

            new YMKPhoto_QrcodeEvent.Builder(YMKPhoto_QrcodeEvent.Operation.SHOW, YMKPhoto_QrcodeEvent.Source.RESULT_PAGE_QR_CODE).send();

            BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
            // The card becomes clickable only once a QR image is shown. The click opens the full
            // QR screen with both the saved file's URI and the QR image's URI.
            cardView.setOnClickListener(activity.busyController().wrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new YMKResultPageEvent(YMKResultPageEvent.Operation.QR_CODE, false).send();
                    Intent intent = new Intent(getActivity(), PhotoQRCodeActivity.class)
                            .putExtra("KEY_IMAGE_URI", getShareUri())
                            .putExtra("KEY_QR_CODE_URI", uri);
                    YMKPhoto_QrcodeEvent.Source.RESULT_PAGE_CLICK.putTo(intent);
                    getActivity().startActivity(intent);
                }
            }));
        }

        void hideQrCard() {
            errorLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            // Also clears the card's click handler, so a tap while loading or after an error
            // cannot open the QR screen.
            cardView.setOnClickListener(null);
        }

        @Override
        boolean isEnabled() {
            // The card is enabled only in consultation mode with the QR code switched on;
            // updateCardVisibility uses the same condition to hide the cross-app cards.
            return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && ConsultationModeUnit.getConsultationItem().isQrCodeEnabled();
        }

        @Override
        void logShown() {
            // The QR show event is sent only when the card is enabled and actually visible.
            if (isEnabled() && cardView.getVisibility() == View.VISIBLE) {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.QR_CODE).send();
            }
        }
    }

    /**
     * Binds a card by id and sets its visibility from isEnabled during construction. Subclass
     * field initializers have not run at that point, so an isEnabled override must not read them.
     */
    private abstract class ResultCard {
        View cardView;

        ResultCard(View parent, int id) {
            cardView = parent.findViewById(id);
            cardView.setVisibility(isEnabled() ? View.VISIBLE : View.GONE);
        }

        abstract boolean isEnabled();

        abstract void logShown();
    }

    /**
     * Turns the gallery's prepare callbacks into a future. A count completes it, and an empty
     * result fails it, which hides the ycp card. Any later call after the first has no effect,
     * because the future is already done.
     */
    private final static class GalleryResultCallback implements GalleryHorizontalViewer.OnPrepareListener {
        final SettableFuture<Integer> future = SettableFuture.create();

        @Override
        public void onResult(int count) {
            future.set(count);
        }

        @Override
        public void onEmpty() {
            future.setException(new Exception("Query result is less than 3 and don't show Gallery view"));
        }

        final ListenableFuture<Integer> getFuture() {
            return future;
        }
    }
}
