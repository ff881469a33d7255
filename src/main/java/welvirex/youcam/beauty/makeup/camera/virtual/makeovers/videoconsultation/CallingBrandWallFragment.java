/*
 * Drives a pull-to-refresh screen for starting a one-to-one video call. On each resume it zips
 * three requests: the init config, the server time and the brand list. It keeps one brand and then
 * shows one of three states: call now, remind me, or an underage page. An intro video plays in a
 * LivePlayer sized from the screen width, and the fragment and view lifecycle callbacks pause and
 * release it. Taps on the call button run the network, app version, age, permission and balance
 * checks before a call id is requested and the meeting starts. The remind toggle is serialised by
 * its own busy flag.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.CallEvents;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.google.common.base.Preconditions;
import com.pf.common.glide.module.GlideImageLoader;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.AnalyticsTracker;
import com.pf.common.utility.CoinUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.exoplayer2.ui.LivePlayer;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.Date;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneCallingEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneConsultationEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.PermissionHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.OneOnOneRemindService;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.model.MeetingInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraFeatureFlags;

import ycl.livecore.LiveCoreConfig;
import ycl.livecore.LiveCoreSettings;

import widget.RoundedColorLayout;
import widget.dialogs.AlertDialog;

/**
 * Shared state is filled in steps. The zip combiner sets serverTimeOffset, minAppVersion and
 * minAge. onBrandLoaded sets brandResult, then credit and free-call data. The view methods and
 * click listeners then read all of these fields.
 */
public class CallingBrandWallFragment extends BaseCallFragment {
    private static final String TAG = "CallingBrandWallFragment";

    private SwipeRefreshLayout refreshLayout;

    private RoundedColorLayout callButton;
    private TextView promptText;
    private TextView noBaPromptText;
    private TextView balancePromptText;
    private TextView coinPerMinText;
    private TextView freePromptText;
    private View coinPerMinArea;
    private View checkIcon;
    private TextView remindMeText;
    private View remindMeButton;

    private View noBrandPage;
    private View underagePage;

    private AspectRatioFrameLayout videoFrame;
    private ImageView muteButton;
    private View playButton;
    private View statusView;
    private LivePlayer livePlayer;
    private ImageView introVideoPreview;
    private DoNetworkBrand.BrandResult brandResult;
    /**
     * Server clock minus device clock in milliseconds. Adding it to System.currentTimeMillis()
     * gives server-aligned "now" for the service-hours check. Example: if the server reads 1000 ms
     * later than the device, the offset is +1000.
     */
    private long serverTimeOffset;
    /**
     * Regular credit plus time-limited coins, both converted with CoinUtils.toLong. It is 0 when
     * there is no user info or no credit.
     */
    private long coinBalance;
    private boolean isFreeCall;
    private String minAppVersion;
    private int minAge;
    private UserInfo userInfo;
    /**
     * Starts true so that initCreditInfo runs only on its first call. Later balance changes come
     * from refreshCredit.
     */
    private boolean isCreditLoaded = true;
    private volatile boolean isRefreshing;
    private volatile boolean isMuted = true;
    /**
     * Lets only the first updateCallState start the intro video (muted). Later brand reloads leave
     * playback alone.
     */
    private boolean isFirstLoad = true;
    /**
     * Set from the visibility hint in onResume and forced true by markSeen.
     */
    private volatile boolean hasBeenSeen;

    /**
     * Holds the server-title requests. It is disposed only in onDestroy, so those requests may
     * outlive a destroyed view.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Holds intro-video loads that touch views. It is cleared, not disposed, in onDestroyView, so
     * it can accept new work if the view is created again.
     */
    private final CompositeDisposable viewDisposables = new CompositeDisposable();
    private final LivePlayer.LivePlayerListener playerListener = new LivePlayer.LivePlayerListenerAdapter() {
        @Override
        public void onPlaybackStateChanged(final int playbackState) {
            // 4: playback ended
            if (playbackState == 4) {
                // Shows the cover and play button again and pauses, so a later tap on the frame
                // goes through videoClickListener and restarts the video.
                introVideoPreview.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                livePlayer.pause();
            }
        }

        @Override
        public void onVideoRendered() {
            // The cover hides only once a frame is actually drawn, which avoids a blank frame
            // between play and the first image.
            playButton.setVisibility(View.GONE);
            introVideoPreview.setVisibility(View.GONE);
        }
    };

    final View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null)
                return;

            // A prepared player with a duration of 0 has no loaded media and is reloaded; a
            // prepared player with media that is not playing plays the intro video again.
            if (livePlayer.isPrepared()) {
                if (livePlayer.getPlayer().getDuration() == 0) {
                    // An empty player needs a fresh network fetch, so an offline device gets the
                    // error dialog instead of a reload that cannot succeed.
                    if(YMKNetworkAPI.isNetworkAvailable()) {
                        loadIntroVideo(isMuted);
                    }else {
                        VideoConsultationUtility.showErrorDialog(getActivity());
                    }
                } else if (!livePlayer.getPlayer().isPlaying()) {
                    loadIntroVideo(isMuted);
                }
            } else {
                loadIntroVideo(isMuted);
            }
        }
    };

    final View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (livePlayer == null)
                return;

            // Mute only toggles while a video is actually playing; taps at other times are ignored
            // and the icon is left as it is.
            if (!livePlayer.isPrepared() || !livePlayer.getPlayer().isPlaying())
                return;

            // setMuted updates the field and the icon first, and the player then receives the same
            // new value.
            setMuted(!isMuted);
            livePlayer.setMuted(isMuted);
        }
    };

    /**
     * The swipe gesture shows the spinner on its own; onRefresh decides whether a load actually
     * starts.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = ()-> onRefresh();

    @Override
    public void onPause() {
        Log.debug(TAG, getClass().getName() + " Lifecycle: onPause");
        super.onPause();
        // Exactly one of onPause and onStop pauses playback on a given device. Up to API 23 it
        // happens at onPause, and above it at onStop, so on newer versions the video keeps playing
        // while the fragment is paused but still visible.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            pausePlayback();
        }
    }

    @Override
    public void onStop() {
        Log.debug(TAG, getClass().getName() + " Lifecycle: onStop");
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            pausePlayback();
        }
    }

    @Override
    public void onResume() {
        Log.debug(TAG, getClass().getName() + " Lifecycle: onResume");
        super.onResume();
        // Records whether the page is visible to the user at resume time.
        hasBeenSeen = getUserVisibleHint();
        Log.debug(TAG, "getUserVisibleHint in onResume: " + hasBeenSeen);
        // User info and brand data are re-read on every resume, so changes made on other screens
        // (sign-in, credit) are picked up when returning.
        userInfo = AccountManager.getUserInfo();
        loadBrandData();
    }

    @Override
    public void onDestroyView() {
        Log.debug(TAG, getClass().getName() + " Lifecycle: onDestroyView");
        super.onDestroyView();
        // Drops pending intro-video loads before the player they would drive is released.
        viewDisposables.clear();
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hidden pages, such as a tab swiped away, pause the video and show the cover again.
        if (!isVisibleToUser) {
            pauseAndShowPreview();
        }
    }

    protected void releasePlayer() {
        pauseAndShowPreview();
        // Pauses and restores the cover before releasing. livePlayer is created in
        // onActivityCreated, so this relies on that having run.
        livePlayer.release();
    }

    protected void pauseAndShowPreview() {
        // Does nothing before the player exists or is prepared. That makes it harmless to call
        // from setUserVisibleHint, which can run before onActivityCreated.
        if (livePlayer != null && livePlayer.isPrepared()) {
            livePlayer.pause();
            playButton.setVisibility(View.VISIBLE);
            introVideoPreview.setVisibility(View.VISIBLE);
        }
    }

    protected void pausePlayback() {
        pauseAndShowPreview();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The player is built here, after the views exist, because it needs the video frame and
        // the status view from onCreateView.
        livePlayer = LivePlayer.create(getActivity(), videoFrame, playerListener, false,
                LiveCoreConfig.getPlayerConfig());
        livePlayer.setStatusViewEnabled(true);
        livePlayer.setStatusView(statusView, LiveCoreSettings.getStatusConfig());

        // The frame is a square whose side is a share of the screen width. Devices with on-screen
        // navigation get 70%, the others 80%. Example: a 1080 px wide screen gives 756 px or 864
        // px.
        if (isSoftNavigationDevice(getActivity())) {
            videoFrame.getLayoutParams().height = (int) (ResourceUtils.getScreenWidth() * 0.7);
            videoFrame.getLayoutParams().width = (int) (ResourceUtils.getScreenWidth() * 0.7);
        } else {
            videoFrame.getLayoutParams().height = (int) (ResourceUtils.getScreenWidth() * 0.8);
            videoFrame.getLayoutParams().width = (int) (ResourceUtils.getScreenWidth() * 0.8);
        }
        videoFrame.requestLayout();

        // This first config load only fetches the cover and sets play and mute button visibility;
        // playback itself is started later by loadIntroVideo.
        DoNetworkManager.load()
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<DoNetworkManager>) doNetworkManager -> loadIntroMedia(doNetworkManager),
                        (Consumer<Throwable>) e -> showVideoError(e));

        setupRefresh();
    }

    private void loadIntroMedia(final DoNetworkManager doNetworkManager) throws Exception {
        // Throwing routes a missing config into the error consumer (showVideoError), so the frame
        // still becomes visible.
        if (doNetworkManager == null || doNetworkManager.initResponse == null || doNetworkManager.initResponse.misc == null)
            throw new IllegalArgumentException("The response is null");

        // The play and mute buttons are shown only when the config has a non-empty intro video
        // URL.
        loadCoverImage(doNetworkManager.initResponse.misc.introCover, !StringUtils.isEmpty(doNetworkManager.initResponse.misc.introVideo));
    }

    private void showVideoError(final Throwable e) throws Exception {
        videoFrame.setVisibility(View.VISIBLE);
        Log.debug(TAG, e.toString());
    }

    private void loadCoverImage(final String introCover, final boolean isVideoPrepared) {
        // INVISIBLE rather than GONE keeps the layout space of the buttons when there is no video.
        playButton.setVisibility(isVideoPrepared ? View.VISIBLE : View.INVISIBLE);
        muteButton.setVisibility(isVideoPrepared ? View.VISIBLE : View.INVISIBLE);

        GlideImageLoader.with(this)
                .load(introCover)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        introVideoPreview.setImageDrawable(resource);
                        // The frame is revealed whether the cover loads or fails, so a broken
                        // image URL does not hide the video area.
                        videoFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        videoFrame.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_calling_wall, container, false);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.pullToRefreshLayout);

        callButton = (RoundedColorLayout) root.findViewById(R.id.btnCall);
        promptText = (TextView) root.findViewById(R.id.prompt);
        coinPerMinText = (TextView) root.findViewById(R.id.coinPerMin);
        balancePromptText = (TextView) root.findViewById(R.id.balancePrompt);
        freePromptText = (TextView) root.findViewById(R.id.freePrompt);
        coinPerMinArea = root.findViewById(R.id.coinPerMinArea);

        noBrandPage = root.findViewById(R.id.no_brand_page);
        underagePage = root.findViewById(R.id.underage_page);

        videoFrame = (AspectRatioFrameLayout) root.findViewById(R.id.video_frame);
        playButton = root.findViewById(R.id.btnPlay);
        statusView = root.findViewById(R.id.status_view);
        introVideoPreview = (ImageView) root.findViewById(R.id.introVideoPreview);
        remindMeButton = root.findViewById(R.id.btnRemindMe);
        noBaPromptText = (TextView) root.findViewById(R.id.noBAPrompt);
        remindMeText = (TextView) root.findViewById(R.id.textRemindMe);
        checkIcon = root.findViewById(R.id.iconCheck);
        muteButton = (ImageView) root.findViewById(R.id.btnMute);

        // The frame, the play button and the cover image share one listener, so a tap on any of
        // them starts or reloads the video.
        videoFrame.setOnClickListener(videoClickListener);
        playButton.setOnClickListener(videoClickListener);
        introVideoPreview.setOnClickListener(videoClickListener);
        muteButton.setOnClickListener(muteClickListener);

        return root;
    }

    private void setMuted(boolean isMuted) {
        this.isMuted = isMuted;
        muteButton.setImageResource(isMuted ? R.drawable.btn_1on1_intro_video_sound_off : R.drawable.btn_1on1_intro_video_sound_on);
    }

    private void setupRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    private void onRefresh() {
        // If a load is already running, this second swipe only clears its own spinner and starts
        // nothing.
        if (!isRefreshing())
            loadBrandData();
        else
            refreshLayout.setRefreshing(false);
    }

    protected boolean isRefreshing() {
        return isRefreshing;
    }

    /**
     * Only false touches the widget, to stop the spinner; true only sets the flag, and the spinner
     * comes from the user's swipe.
     */
    protected void setRefreshing(boolean isRefreshing) {
        this.isRefreshing = isRefreshing;
        if (!this.isRefreshing && refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }

    private void goToLauncher() {
        Activity activity = getActivity();
        if (activity == null)
            return;

        // Opens the launcher and finishes the current activity, so that back does not return to
        // this screen.
        final Intent intent = new Intent(activity, LauncherActivity.class);
        startActivity(intent);
        activity.finish();
    }

    private void startCall(final UserInfo userInfo) {
        Activity activity = getActivity();
        if (activity == null)
            return;

        // Asks the server for a call id. The callback runs on the main thread because it starts an
        // activity and shows toasts.
        DoNetworkCall.requestCallId()
            .toSingle()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<DoNetworkCall.GetCallIdResponse>() {
                @Override
                public void accept(DoNetworkCall.GetCallIdResponse getCallIdResponse) throws Exception {
                    YMKOneToOneCallingEvent.previousPage = YMKOneToOneCallingEvent.PreviousPage.ONE_TO_ONE.name;
                    // A guest call needs no signed-in user plus a response with a guest user id
                    // other than -1 and a non-empty guest owner id. Example: userInfo null, guest
                    // id 42 and owner id "abc" make isGuest true.
                    final boolean isGuest = (userInfo == null && getCallIdResponse != null &&
                            getCallIdResponse.getGuestUserId() != -1L && !StringUtils.isEmpty(getCallIdResponse.getGuestOwnerId()));
                    if ((isGuest || userInfo != null) && !StringUtils.isEmpty(getCallIdResponse.getCallId())) {
                        // Guest calls take their user id and session key from the response, and
                        // signed-in calls take them from userInfo and the account token.
                        // brandResult must already be loaded, because its id is read here.
                        final MeetingInfo meetingInfo = new MeetingInfo.Builder()
                                .callId(getCallIdResponse.getCallId())
                                .guest(isGuest)
                                .incoming(false)
                                .userId(isGuest ? getCallIdResponse.getGuestUserId() : userInfo.id)
                                .sessionKey(isGuest ? getCallIdResponse.getGuestOwnerId() : AccountManager.getAccountToken())
                                .displayName(isGuest ? AppContext.getContext().getString(R.string.guest_caller) : userInfo.displayName)
                                .brandId(String.valueOf(brandResult.getBrandId()))
                                .setType(0)
                                .freeCall(isFreeCall)
                                .build();
                        VideoConsultationUtility.startMeeting(getActivity(), meetingInfo, false);
                        // Finishes the activity captured before the request, not the current
                        // result of getActivity().
                        activity.finish();
                    } else {
                        ToastUtils.show("Something wrong. !isGuest && userInfo == null");
                    }
                }
            }, MainScheduler.ERROR_CONSUMER);
    }

    private void showUnderagePage() {
        // Pull-to-refresh is turned off here, and loadBrandData returns early while this page is
        // visible, so brand data stops reloading.
        refreshLayout.setEnabled(false);
        underagePage.setVisibility(View.VISIBLE);
        noBrandPage.setVisibility(View.GONE);

        final View launcherCamBtn = underagePage.findViewById(R.id.launcherMakeupCamBtn);
        if (launcherCamBtn != null) {
            launcherCamBtn.setOnClickListener(new View.OnClickListener() {
                private PermissionRequest requestCameraPermission(Activity activity) {
                    Preconditions.checkNotNull(activity);
                    return PermissionHelper.builder(activity, R.string.permission_camera_fail)
                            .requiredPermissions(CameraCtrl.getRequiredPermissions())
                            .optionalPermissions(CameraCtrl.getOptionalPermissions())
                            .build();
                }

                @Override
                public void onClick(View v) {
                    if (ActivityUtils.isAlive(getActivity())) {
                        final PermissionRequest request = requestCameraPermission(getActivity());
                        // Starts the camera only after the required permissions are granted;
                        // CameraCtrl first processes the outcome of the request.
                        request.request().subscribe(new PermissionRequest.FlowCallback(request, 1) {
                            @Override
                            public void onGranted() {
                                CameraCtrl.handlePermissionResult(getActivity(), request);
                                ActivityLauncher.onCameraLaunched(getActivity());
                            }
                        }, MainScheduler.ERROR_CONSUMER);
                    }
                }
            });
        }

        final TextView openHotTrendsButton = (TextView) underagePage.findViewById(R.id.btn_browse_hot_trend);
        if (openHotTrendsButton != null) {
            // Html.fromHtml turns the appended entities into a non-breaking space and a ">" after
            // the button label.
            openHotTrendsButton.setText(Html.fromHtml(ResourceUtils.getString(R.string.underage_browse_hot_trend_btn) + "&nbsp&gt"));
            openHotTrendsButton.setOnClickListener(view -> openHotTrends(view));
        }
    }

    private void openHotTrends(View view) {
        if (ActivityUtils.isAlive(getActivity())) {
            Intent intentLauncher = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
            // The launcher opens on its search tab, and this activity is finished.
            intentLauncher.putExtra("TabPage", MainActivity.TabPage.SEARCH);
            startActivity(intentLauncher);
            getActivity().finish();
        }
    }

    private void loadBrandData() {
        // Skips loading while the underage page is shown, which also ignores onResume and
        // accountListener reloads.
        if (underagePage.getVisibility() == View.VISIBLE)
            return;

        // The flag is raised before the activity check so that every exit path can lower it again
        // with setRefreshing(false).
        setRefreshing(true);
        if (getActivity() == null) {
            setRefreshing(false);
            return;
        }

        if (!YMKNetworkAPI.isNetworkAvailable()) {
            setRefreshing(false);
            VideoConsultationUtility.showNoNetworkDialog(getActivity());
        } else {
            // The three requests run together on the io scheduler. zip emits only when all three
            // succeed, and any single failure goes to onBrandLoadError.
            Single.zip(
                    DoNetworkManager.load().toSingle(),
                    DoNetworkMisc.getServerTime().toSingle(),
                    DoNetworkBrand.listBrands(AccountManager.getAccountToken(), 0L, 1).toSingle(),
                    (manager, time, result) -> buildBrandResult(manager, time, result))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<DoNetworkBrand.BrandResult>) brandResult -> onBrandLoaded(brandResult),
                            (Consumer<Throwable>) e -> onBrandLoadError(e));
        }
    }

    private DoNetworkBrand.BrandResult buildBrandResult(final DoNetworkManager doNetworkManager,
                                          final DoNetworkMisc.ServerTime serverTime,
                                          final DoNetworkBrand.ListBrandResult listBrandResult) throws Exception {
        // Computed before the support check, so the offset is stored even when the load then
        // fails.
        serverTimeOffset = serverTime.getTime() - System.currentTimeMillis();
        // This IllegalStateException is the signal handleInitError uses to show the not-supported
        // dialog.
        if (!isOneOnOneSupported(doNetworkManager))
            throw new IllegalStateException("1 on 1 not supported");

        // isOneOnOneSupported has already checked that misc and appVer are non-null, so these
        // reads are covered.
        minAppVersion = doNetworkManager.initResponse.misc.appVer.minimum;
        minAge = doNetworkManager.initResponse.misc.minAge;

        // A missing default brand fails the load even when the brand list is non-empty.
        if (listBrandResult == null || listBrandResult.getDefaultBrand() == null)
            throw new IllegalArgumentException("ListBrandResult is null");

        // The first listed brand is used when there is one, and the default brand otherwise.
        if (!CollectionUtils.isEmpty(listBrandResult.getBrands()))
            return listBrandResult.getBrands().get(0);
        else
            return listBrandResult.getDefaultBrand();
    }

    private void onBrandLoaded(final DoNetworkBrand.BrandResult brandResult) throws Exception {
        // The spinner is stopped before the activity check, so it clears even after the fragment
        // has detached.
        setRefreshing(false);
        this.brandResult = brandResult;

        if (getActivity() == null) {
            return;
        }

        if (this.brandResult == null) {
            updateCallState(false);
            VideoConsultationUtility.showErrorDialog(getActivity());
        }else {
            // This local value shadows the field. initCreditInfo combines it with the test-config
            // switch to set the field.
            final boolean isFreeCall = brandResult.getCoinPerMinute() == 0;
            initCreditInfo(isFreeCall);
            refreshCredit();
            // The call button is enabled only when the brand reports at least one available
            // advisor.
            updateCallState(this.brandResult.getAvailableBaCount() > 0 ? true : false);
        }
    }

    private void onBrandLoadError(final Throwable e) throws Exception {
        setRefreshing(false);
        handleInitError(e);
    }

    private static boolean isOneOnOneSupported(final DoNetworkManager doNetworkManager) {
        return doNetworkManager != null &&
                doNetworkManager.initResponse != null &&
                doNetworkManager.initResponse.misc != null &&
                doNetworkManager.initResponse.misc.appVer != null &&
                !TextUtils.isEmpty(doNetworkManager.initResponse.misc.appVer.minimum) &&
                doNetworkManager.initResponse.enableConsult &&
                CameraFeatureFlags.canUseRuntimeFeature();
    }

    private static void showNotSupportedDialog(final Activity activity) {
        if (!PermissionChecker.forActivity(activity).pass())
            return;

        new AlertDialog.Builder(activity)
                .withoutTitle()
                .setMessage(R.string.not_support_video_consultation)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> {
                    dialog.dismiss();
                    ActivityLauncher.launchHome(activity);
                    activity.finish();
                })
                .show();
    }

    private void handleInitError(final Throwable e) {
        if (getActivity() == null)
            return;

        // A not-supported failure shows its own dialog and then also runs the generic path below.
        // That path logs the error, disables the call state and posts the error dialog.
        if (e instanceof IllegalStateException)
            showNotSupportedDialog(getActivity());

        DoNetworkManager.getLogger().e(TAG, "[onError] initUI listBrands: " + e);
        updateCallState(false);
        Globals.runOnUiThread(() -> showBrandError());
    }

    private void showBrandError(){
        VideoConsultationUtility.showErrorDialog(getActivity());
    }

    /**
     * The balance comes from the userInfo read in onResume. Because of the isCreditLoaded guard,
     * only the first loaded brand sets isFreeCall.
     */
    private void initCreditInfo(final boolean isFreeCall) {
        if (!isCreditLoaded)
            return;

        isCreditLoaded = false;
        coinBalance = (userInfo != null && userInfo.credit != null) ?
                CoinUtils.toLong(userInfo.credit.credit) + CoinUtils.toLong(userInfo.credit.timeLimitCoin) : 0;
        this.isFreeCall = (isFreeCall || TestConfigHelper.getInstance().isVideoConsultationFree());
    }

    @Override
    public void refreshCredit() {
        final Long userId = AccountManager.getUserId();
        // Nothing is fetched for signed-out users or free calls, because the balance is not used
        // in either case.
        if (userId == null || isFreeCall)
            return;
        final String ownerId = AccountManager.getAccountToken();
        // On success the callback caches the user, saves the account and recalculates coinBalance.
        // The displayed minutes change only on the next showCallEnabled.
        NetworkUser.getUserInfo(userId, userId, ownerId).then(new PromisedTask.TaskCallback() {
            @Override protected void onDone(Object userInfo) {
                handleUserInfo((UserInfo) userInfo);
            }

            protected void handleUserInfo(final UserInfo userInfo) {
                if (userInfo == null)
                    return;

                CallingBrandWallFragment.this.userInfo = userInfo;
                AccountManager.saveAccount(ownerId, userInfo, false);
                coinBalance = (userInfo.credit != null) ?
                        CoinUtils.toLong(userInfo.credit.credit) + CoinUtils.toLong(userInfo.credit.timeLimitCoin) : 0;
            }
        });
    }

    @Override
    public void markSeen() {
        Log.debug(TAG, "Set hasBeenSeen true");
        hasBeenSeen = true;
    }

    /**
     * The parameter is true when advisors are available. Outside service hours the remind state is
     * shown whatever its value.
     */
    private void updateCallState(final boolean canCallFree) {
        if (getActivity() == null)
            return;

        noBrandPage.setVisibility(View.VISIBLE);
        if (isFirstLoad) {
            isFirstLoad = false;
            loadIntroVideo(true);
        }

        if (brandResult != null
                && VideoConsultationUtility.isInServiceHours(brandResult.getServiceHours(), System.currentTimeMillis() + serverTimeOffset))
            showCallEnabled(canCallFree);
        else
            showRemindState();

        // The page title is fetched in the device locale. An empty or failed reply falls back to
        // the built-in bold prompt in showTitleError.
        disposables.add(
                DoNetworkMisc.getServerTexts(Collections.singletonList(DoNetworkMisc.KeyOfServerTexts.CALL_PAGE_TITLE),
                        DateUtils2.getLocaleCode())
                        .toSingle()
                        .map(serverTexts -> extractCallTitle(serverTexts))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Consumer<String>) s -> showCallTitle(s), (Consumer<Throwable>) e -> showTitleError(e)));
    }

    private static String extractCallTitle(final DoNetworkMisc.ServerTexts serverTexts) throws Exception {
        // An empty reply is thrown as an error rather than returned, so the fallback text is
        // handled in one place.
        if (serverTexts == null || CollectionUtils.isEmpty(serverTexts.getTexts())
                || TextUtils.isEmpty(serverTexts.getTexts().get(0).getValue()))
            throw new IllegalArgumentException("theCallPageTitleFromServer is empty");

        return serverTexts.getTexts().get(0).getValue();
    }

    private void showCallTitle(final String theCallPageTitleFromServer) throws Exception {
        Log.debug(TAG, "theCallPageTitleFromServer: " + theCallPageTitleFromServer);
        promptText.setText(theCallPageTitleFromServer);
    }

    private void showTitleError(final Throwable e) throws Exception {
        Log.error(TAG, "Something wrong when getServerText", e);
        promptText.setText(Html.fromHtml(ResourceUtils.getString(R.string.video_chat_free_prompt_bold)));
    }

    private CharSequence buildNoBaPrompt() {
        final String noBaAnnouncement = (brandResult != null) ? brandResult.getAnnouncement(): null;
        // The brand announcement, when present, goes on its own line under the standard no-advisor
        // text.
        return getString(R.string.no_ba_prompt) +
                ((noBaAnnouncement != null) ? ("\n" + noBaAnnouncement) : "");
    }

    private int getCoinPerMin() {
        return (brandResult != null) ? brandResult.getCoinPerMinute() : 0;
    }

    private boolean canCallForFree() {
        // A user who is not signed in counts as free here, so the balance text is skipped and the
        // guest path in the click handler decides what follows.
        return isFreeCall || getCoinPerMin() == 0 || userInfo == null;
    }

    private void showCallEnabled(final boolean canCallFree) {
        // The rate text is set even when coinPerMinArea is hidden below.
        coinPerMinText.setText(String.format(getString(R.string.coin_per_min), String.valueOf(getCoinPerMin())));
        noBaPromptText.setVisibility(View.GONE);
        remindMeButton.setVisibility(View.GONE);
        callButton.setVisibility(View.VISIBLE);

        if (canCallFree) {
            callButton.setEnabled(true);
            callButton.setColor(getResources().getColor(R.color.receive_call_btn_background));
            // The listener captures the rate at this moment; a later reload installs a new
            // listener with the new rate.
            callButton.setOnClickListener(new CallNowClickListener(getCoinPerMin()));

            if (canCallForFree()) {
                coinPerMinArea.setVisibility(View.GONE);
                balancePromptText.setVisibility(View.GONE);
                freePromptText.setVisibility(View.VISIBLE);
            } else {
                // Whole minutes from integer division. Example: a balance of 250 at 30 coins per
                // minute shows "8". This branch is reached only when canCallForFree is false,
                // which requires a non-zero rate, so the division never divides by zero.
                final String minutes = String.valueOf(coinBalance / getCoinPerMin());
                balancePromptText.setText(String.format(getString(R.string.your_call_minutes_available_without_balance), minutes));

                coinPerMinArea.setVisibility(View.VISIBLE);
                balancePromptText.setVisibility(View.VISIBLE);
                freePromptText.setVisibility(View.GONE);
            }
        } else {
            // No advisors: the button stays visible but disabled and grey, and the balance line
            // shows the no-advisor message.
            callButton.setEnabled(false);
            callButton.setColor(getResources().getColor(R.color.call_btn_disable_background));
            coinPerMinArea.setVisibility(View.GONE);
            freePromptText.setVisibility(View.GONE);
            balancePromptText.setText(R.string.no_beauty_advisors_are_available_now);
            balancePromptText.setVisibility(View.VISIBLE);
        }
    }

    private void showRemindState() {
        noBaPromptText.setVisibility(View.VISIBLE);
        remindMeButton.setVisibility(View.VISIBLE);
        callButton.setVisibility(View.GONE);
        balancePromptText.setVisibility(View.GONE);
        freePromptText.setVisibility(View.GONE);
        coinPerMinArea.setVisibility(View.GONE);
        noBaPromptText.setText(buildNoBaPrompt());
        // A set reminder is shown at half opacity with a check icon and "reminder set" text;
        // otherwise it is fully opaque and offers to remind.
        remindMeButton.setAlpha(OneOnOneRemindService.isReminderSet() ? 0.5f : 1.0f);
        remindMeText.setText(OneOnOneRemindService.isReminderSet() ? R.string.you_have_set_up_a_reminder : R.string.remind_me_when_service_hours_begin);
        checkIcon.setVisibility(OneOnOneRemindService.isReminderSet() ? View.VISIBLE : View.GONE);
        // A new listener, with its busy flag cleared, is attached each time this state is shown.
        remindMeButton.setOnClickListener(new RemindMeClickListener());
    }

    private class CallNowClickListener implements View.OnClickListener {
        private final int callCost;

        CallNowClickListener(final int callCost) {
            this.callCost = callCost;
        }

        @Override
        public void onClick(View v) {
            // Analytics are sent before the activity check, so they record every tap, even one
            // that leads nowhere.
            AnalyticsTracker.getInstance().logEvent("BA1on1_call_now_click");
            AnalyticsTracker.getInstance().logFeature("BA11");
            new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW).send();
            if (getActivity() == null)
                return;

            // Checks run in order: network, minimum app version, then the signed-in or guest path.
            // The first failing check shows its dialog and stops the tap.
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                VideoConsultationUtility.showNoNetworkDialog(getActivity());
            } else if (VideoConsultationUtility.isAppVersionOutdated(minAppVersion)) {
                VideoConsultationUtility.showUpgradeDialog(getActivity(), null);
            } else {
                if (userInfo != null) {
                    final int userAge = AccountManager.getUserAge(new Date());
                    // The age comes from AccountManager for today's date. Example: with minAge 18,
                    // a user aged 17 sees the prompt and no call starts.
                    if (userAge < minAge) {
                        final String msg = String.format(getString(R.string.min_age_prompt), minAge);
                        VideoConsultationUtility.showMessageDialog(getActivity(), msg, null);
                        return;
                    }

                    final PermissionRequest request = VideoConsultationUtility.createCallPermissionBuilder(getActivity()).build();
                    request.request().subscribe(new PermissionRequest.FlowCallback(request) {
                        @Override
                        public void onGranted() {
                            // Free rates or free mode skip all balance checks.
                            if (callCost == 0 || isFreeCall) {
                                startCall(userInfo);
                                return;
                            }

                            // Example at 30 coins per minute: a balance of 20 is insufficient; 120
                            // gives 4 minutes, under 5, so a confirmation is asked first; 300
                            // gives 10 minutes and the call starts directly.
                            if (coinBalance < callCost) {
                                VideoConsultationUtility.showInsufficientBalanceDialog(getActivity(), null, null);
                            } else if (coinBalance / callCost < 5) {
                                VideoConsultationUtility.showLowBalanceDialog(getActivity(), null,
                                        (dialog, which) -> onLowBalanceConfirm(dialog, which),
                                        coinBalance, callCost);
                            } else {
                                startCall(userInfo);
                            }
                        }

                        private void onLowBalanceConfirm(DialogInterface dialog, int which) {
                            startCall(userInfo);
                        }
                    }, MainScheduler.ERROR_CONSUMER);
                } else {
                    // When guest calls are disabled, the user must register. The result arrives in
                    // accountListener, which either returns to the launcher or reloads the brand
                    // data.
                    if (!VideoConsultationUtility.isGuestCallEnabled()) {
                        CallEvents.sourceType = "1to1_call_limit";
                        AccountManager.register(new AccountManager.RegisterRequest.Builder(getActivity(), accountListener)
                                .title(getString(R.string.user_main_register_title))
                                .description(getString(R.string.user_main_register_desc))
                                .build());
                    } else {
                        VideoConsultationUtility.showGuestCallDialog(getActivity(),
                                () -> chargeAndCall(), () -> reloadUnderagePage());
                    }
                }
            }
        }

        private void chargeAndCall() {
            final PermissionRequest request = VideoConsultationUtility.createCallPermissionBuilder(getActivity()).build();
            request.request().subscribe(new PermissionRequest.FlowCallback(request) {
                @Override
                public void onGranted() {
                    // Passing null makes startCall treat this as a guest call, provided the
                    // call-id response carries guest credentials.
                    startCall(null);
                }
            }, MainScheduler.ERROR_CONSUMER);
        }

        private void reloadUnderagePage() {
            showUnderagePage();
        }
    }

    public class RemindMeClickListener implements View.OnClickListener {
        /**
         * Set when a toggle starts. It is cleared only when the result dialog or the error dialog
         * is confirmed, so taps in between return false and change nothing.
         */
        private boolean busy;
        /**
         * The reminder state the current toggle aims for: the opposite of the state read at the
         * time of the tap.
         */
        private boolean wantRemind;

        @Override
        public void onClick(final View v) {
            // updateReminder and verifyReminderState run on the io scheduler, and the result
            // handlers run on the main thread. A false result is dropped by the filter and becomes
            // false through toSingle(false), so applyReminderState then does nothing.
            Single.just(OneOnOneRemindService.isReminderSet())
                    .flatMap((Function) booleanValue -> updateReminder((Boolean) booleanValue))
                    .filter((Predicate<Boolean>) booleanValue -> verifyReminderState(booleanValue))
                    .toSingle(false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Boolean>) flag -> applyReminderState(flag), (Consumer<Throwable>) e -> onReminderError(e));
        }

        private SingleSource updateReminder(final Boolean flag) throws Exception {
            if (busy)
                return Single.just(false);

            busy = true;
            wantRemind = !flag;

            if (wantRemind) {
                AnalyticsTracker.getInstance().logEvent("BA1on1_remind_me_click");
                AnalyticsTracker.getInstance().logFeature("BA11");
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.REMIND_ME).send();
                // Sets or clears the reminder for the loaded brand; its Boolean result flows into
                // verifyReminderState.
                return OneOnOneRemindService.remind(String.valueOf(brandResult.getBrandId()));
            } else{
                AnalyticsTracker.getInstance().logEvent("BA1on1_cancel_reminder_click");
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CANCEL_REMINDER).send();
                return OneOnOneRemindService.cancelRemind(String.valueOf(brandResult.getBrandId()));
            }
        }

        private boolean verifyReminderState(final Boolean flag) throws Exception {
            if (flag) {
                // A success that did not change the service's state is treated as an error, so the
                // UI is not flipped to a state the service does not hold.
                if (wantRemind != OneOnOneRemindService.isReminderSet())
                    throw new IllegalStateException("The action result not meets the expectation.");

                return wantRemind == OneOnOneRemindService.isReminderSet();
            } else {
                return false;
            }
        }

        private void applyReminderState(final Boolean flag) throws Exception {
            if (flag) {
                // The UI is updated from wantRemind only after the service state has been checked,
                // and it matches showRemindState for the same value.
                remindMeButton.setAlpha(wantRemind ? 0.5f : 1.0f);
                remindMeText.setText(wantRemind ? R.string.you_have_set_up_a_reminder : R.string.remind_me_when_service_hours_begin);
                checkIcon.setVisibility(wantRemind ? View.VISIBLE : View.GONE);

                showReminderDialog(wantRemind,
                        (dialog, which) -> onDialogDismiss(dialog, which));
            }
        }

        private void onDialogDismiss(final DialogInterface dialog, final int which) {
            busy = false;
        }

        private void onReminderError(final Throwable throwable) throws Exception {
            Log.debug(TAG, "Click Remind Me button fail, throwable: " + throwable);
            // Confirming the error dialog clears busy so that the button can be used again.
            VideoConsultationUtility.showErrorDialog(getActivity(),
                    (dialog, which) -> onErrorDialogConfirm(dialog, which));
        }

        private void onErrorDialogConfirm(final DialogInterface dialog, final int which) {
            busy = false;
        }
    }

    public void showReminderDialog(final boolean wantRemind,
                                    final DialogInterface.OnClickListener onClickListener) {
        if (getActivity() == null)
            return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Setting a reminder gets a titled dialog; cancelling gets a message with no title.
        if (wantRemind)
            builder.setTitle(R.string.reminded_register_title);
        else
            builder.withoutTitle();

        // The dialog is not cancelable, so its positive button, which carries the caller's
        // listener, is how it closes.
        builder.setMessage(wantRemind ? R.string.reminded_register_prompt : R.string.reminded_unregister_prompt)
                .setPositiveButton(R.string.dialog_Ok, onClickListener)
                .setCancelable(false)
                .show();
    }

    private void loadIntroVideo(final boolean isMuted) {
        // Loads the config (again) to find the video and cover URLs. The subscription is tied to
        // the view through viewDisposables.
        viewDisposables.add(DoNetworkManager.load()
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<DoNetworkManager>) doNetworkManager -> playIntro(isMuted, doNetworkManager),
                        (Consumer<Throwable>) e -> logError(e)));
    }

    private void playIntro(final boolean isMuted, final DoNetworkManager doNetworkManager) throws Exception {
        if (doNetworkManager == null || doNetworkManager.initResponse == null ||
                doNetworkManager.initResponse.misc == null)
            return;

        final String videoUrl = doNetworkManager.initResponse.misc.introVideo;
        final String coverImgUrl = doNetworkManager.initResponse.misc.introCover;
        // The cover is loaded here only when none is shown yet, so replays do not fetch it again.
        if (introVideoPreview.getDrawable() == null && coverImgUrl != null)
            loadCoverImage(coverImgUrl, (videoUrl != null));

        if (videoUrl != null) {
            final Uri uri = Uri.parse(videoUrl);
            // The stream type is inferred from the last path segment of the URL; for example a
            // segment ending in ".m3u8" is detected as HLS.
            playVideo(uri, Util.inferContentType(uri.getLastPathSegment()), isMuted);
        }
    }

    private static void logError(final Throwable throwable) throws Exception {
        Log.debug(TAG, throwable.toString());
    }

    private void playVideo(Uri uri, int type, final boolean isMuted) {
        FragmentActivity activity = getActivity();
        // Playback starts only when the activity passes the PermissionChecker check.
        if (!PermissionChecker.forActivity(activity).pass())
            return;

        livePlayer.play(activity, true, uri, type, LivePlayer.VideoControlMode.NORMAL);
        // The player and the field and icon are set together, so muteClickListener toggles from
        // the right starting value.
        livePlayer.setMuted(isMuted);
        setMuted(isMuted);
    }

    private static boolean isSoftNavigationDevice(final Context context) {
        // A device with neither a permanent menu key nor a hardware back key is treated as using
        // on-screen navigation.
        final boolean hasPermanentMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasPermanentMenuKey && !hasBackKey;
    }

    private final AccountManager.LoginCallback accountListener = new AccountManager.LoginCallback() {

        @Override
        public void onLoggedIn(String userId) {
            // A null user id after sign-in ends the flow at the launcher.
            final Long myUserId = AccountManager.getUserId();
            if (myUserId == null) {
                goToLauncher();
                return;
            }

            DoNetworkBA.isBA(myUserId).then(new PromisedTask.TaskCallback() {
                @Override
                protected void onDone(final Object promisedResponse) {
                    handleBaResult((DoNetworkBA.Result) promisedResponse);
                }

                protected void handleBaResult(final DoNetworkBA.Result<DoNetworkBA.IsBAResult> baResult) {
                    // Any non-null isBA result sends the user to the launcher; otherwise the brand
                    // data is reloaded for the new account.
                    if (baResult != null && baResult.getResult() != null) {
                        goToLauncher();
                    } else {
                        loadBrandData();
                    }
                }

                @Override
                protected void onError(PromisedTask.TaskError error) {
                    DoNetworkManager.getLogger().e(TAG, "[onError]isBA:" + error);
                    if (getActivity() != null) {
                        // On error the dialog is shown only while attached. Confirming it also
                        // goes to the launcher.
                        VideoConsultationUtility.showErrorDialog(getActivity(),
                                (dialog, which) -> onBaErrorConfirm(dialog, which));
                    }
                }

                private void onBaErrorConfirm(final DialogInterface dialog, final int which) {
                    goToLauncher();
                }
            });
        }

        @Override
        public void onLoginCancelled() {
        }

        @Override
        public void onLoginFailed() {
        }
    };
}
