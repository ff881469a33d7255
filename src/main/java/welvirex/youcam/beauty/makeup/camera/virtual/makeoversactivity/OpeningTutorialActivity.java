/*
 * Shows a first-run tutorial as a swipeable pager in one of three modes chosen from intent extras:
 * a three-page tour, a single cloud-album page, or a one-to-one login page with an intro video.
 * Pages auto-advance every 3 seconds through a ViewPager whose scroller is swapped for one with a
 * fixed 1-second duration. Each page selection updates the indicator dots, sends analytics and
 * fades the tutorial overlay. A gesture view passes touches to the pager and to a gesture detector
 * that can end the tutorial from the last page. Once the inherited web view reports store content,
 * an extra empty page is appended so the store shows behind the pager. Leaving goes home, to the
 * launcher or to the video consultation screen, depending on mode and login result.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.ButtonClickEvent;
import com.cyberlink.beautycircle.controller.clflurry.CallEvents;
import com.cyberlink.beautycircle.controller.clflurry.PageViewEvent;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.DialogUtils;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.view.widgetpool.common.ParallaxPageTransformer;
import com.cyberlink.beautycircle.view.widgetpool.common.PostContentTextView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.glide.module.GlideImageLoader;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.UrlParams;
import com.pf.exoplayer2.ui.LivePlayer;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLauncherEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneConsultationEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOpeningTutorialEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.PopupSubscribeEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPWebStoreHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.VideoConsultationUserActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.wigpreviewview.WigPreviewGestureDetector;

import ycl.livecore.LiveCoreConfig;
import ycl.livecore.LiveCoreSettings;

import widget.dialogs.AlertDialog;

/**
 * The mode flags isOneToOneLogin and showCloudAlbumOnly are read once in onCreate. They steer back
 * handling, skip behaviour, tracking, video lifecycle and which result path onActivityResult
 * takes. The default mode is when both are false.
 */
public class OpeningTutorialActivity extends IAPWebViewActivity implements AccountManager.AccountListener {
    /**
     * Receives the lifecycle callbacks this activity forwards by hand: create, resume, pause,
     * focus, save, start/stop logging and destroy.
     */
    private final BaseFragmentActivity.Support baseSupport = new BaseFragmentActivity.Support(this);
    private View tutorialView;
    private ViewPager tutorialPager;
    private ImageView videoPreview;
    private ImageView muteButton;
    private LinearLayout indicatorLayout;
    /**
     * Index of the selected page, shared by the page-change listener, the auto-scroll task, the
     * analytics calls and the gesture handler. It is set to 0 in onCreate and then follows
     * onPageSelected.
     */
    private int currentPage;
    private TutorialContentFragment.TutorialPagerAdapter tutorialAdapter;
    /**
     * Set true in onCreate so the first onResume skips its own trackPageShown call, because the
     * forced onPageSelected(0) in that resume already tracks page 0. Every later resume tracks the
     * current page.
     */
    private boolean resumedOnce;
    /**
     * Makes the first onResume run onPageSelected(0) by hand, which selects the first dot, tracks
     * the page and fades the overlay in.
     */
    private boolean pendingInitialSelect;
    /**
     * In one-to-one and cloud-album modes, back goes through handleBackPressed. In the default
     * mode the same button acts as skip and may open the skip dialog.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isOneToOneLogin || showCloudAlbumOnly) {
                new ButtonClickEvent("back");
                handleBackPressed();
                return;
            }
            showSkipDialog();
        }
    };
    /**
     * Shown only when an account token exists (see setupLoginPanel). It records the page on which
     * the user tapped, then marks the tutorial done and goes home.
     */
    private final View.OnClickListener getStartedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKOpeningTutorialEvent.Builder(YMKOpeningTutorialEvent.Operation.GET_STARTED)
                    .page(currentPage)
                    .send();
            finishWithQuickLaunch();
        }
    };
    /**
     * Each login listener forwards isOneToOneLogin to the login screen, together with its own
     * fixed integer arguments, and sends a ButtonClickEvent naming the button. The result comes
     * back through onActivityResult.
     */
    private final View.OnClickListener emailLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.startLogin(OpeningTutorialActivity.this, 0, 0, 0, isOneToOneLogin);
            new ButtonClickEvent("email");
        }
    };
    private final View.OnClickListener weiboLoginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intents.startLogin(OpeningTutorialActivity.this, 2, 2, 0, isOneToOneLogin);
            new ButtonClickEvent("weibo");
        }
    };
    private final View.OnClickListener wechatLoginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intents.startLogin(OpeningTutorialActivity.this, 2, 5, 0, isOneToOneLogin);
            new ButtonClickEvent("wechat");
        }
    };
    private final View.OnClickListener facebookLoginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intents.startLogin(OpeningTutorialActivity.this, 2, 1, 0, isOneToOneLogin);
            new ButtonClickEvent("facebook");
        }
    };
    private final View.OnClickListener moreLoginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            DialogUtils.showMoreLoginOptions(OpeningTutorialActivity.this, isOneToOneLogin);
        }
    };
    private final View.OnClickListener haveAccountListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intents.startLogin(OpeningTutorialActivity.this, 1, 0, 0, isOneToOneLogin);
            new ButtonClickEvent("log_in_here");
        }
    };
    /**
     * Does nothing in one-to-one or cloud-album mode. Otherwise it always sends the skip event,
     * but shows the dialog only when no account token exists, so a logged-in user gets no dialog
     * and stays on the page.
     */
    private void showSkipDialog() {
        if (isOneToOneLogin) {
            return;
        } else if (showCloudAlbumOnly) {
            return;
        }
        new ButtonClickEvent("skip");
        if (TextUtils.isEmpty(AccountManager.getAccountToken())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.tutorial_dialog_skip_login)
                    .setMessage(R.string.tutorial_dialog_skip_login_description)
                    .setPositiveButton(R.string.tutorial_skip, (dialog, which) -> OpeningTutorialActivity.this.onSkipConfirmed(dialog, which))
                    .setNegativeButton(R.string.tutorial_back, null)
                    .show();
        }
    }

    private void onSkipConfirmed(DialogInterface dialog, int which) {
        finishWithQuickLaunch();
    }

    /**
     * Tracks whether tutorialView is currently faded in. It starts false, so the first
     * fadeControls(true) from onResume runs the fade-in animation and sets it true.
     */
    private boolean indicatorVisible;
    /**
     * Removing the pending task before posting keeps at most one auto-scroll queued, 3000 ms after
     * the latest call. It needs tutorialAdapter to be set, and single-page modes never
     * auto-scroll.
     */
    private void scheduleAutoScroll() {
        if (tutorialPager != null && tutorialAdapter.getCount() > 1) {
            tutorialPager.removeCallbacks(autoScrollTask);
            tutorialPager.postDelayed(autoScrollTask, 3000);
        }
    }

    private void cancelAutoScroll() {
        if (tutorialPager != null) {
            tutorialPager.removeCallbacks(autoScrollTask);
        }
    }

    /**
     * Advances one page per run and never wraps. With 3 pages it goes 0 to 1 to 2, and at page 2
     * the guard stops it. Each run is re-posted indirectly, because setCurrentItem fires
     * onPageSelected, which calls scheduleAutoScroll again.
     */
    private final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (tutorialPager == null) {
                return;
            }
            if (currentPage < tutorialAdapter.getCount() - 1) {
                ++currentPage;
                currentPage = currentPage % tutorialAdapter.getCount();
                if (currentPage >= 0) {
                    tutorialPager.setCurrentItem(currentPage, true);
                }
            }
        }
    };

    private boolean openedFromBeautyAlbum;
    private boolean isOneToOneLogin;

    /**
     * At the task root in one-to-one or cloud-album mode, back goes home through finishTutorial
     * without marking the tutorial done. Every other case uses the parent's back handling.
     */
    @Override
    protected boolean handleBackPressed() {
        if (isOneToOneLogin || showCloudAlbumOnly) {
            if (isTaskRoot()) {
                finishTutorial();
                return true;
            }
        }
        return super.handleBackPressed();
    }

    /**
     * Only onPageSelected does any work here. The other two callbacks are empty.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The indicatorLayout tag holds the index of the last selected dot, so only that dot
            // and the new one are updated. Positions beyond the dot count, or a repeat of the same
            // position, skip dot updates and tracking.
            if (position < indicatorLayout.getChildCount()) {
                Integer lastPosition = (Integer) indicatorLayout.getTag();
                if (lastPosition != null) {
                    if (lastPosition == position) {
                        return;
                    }
                    ImageView lastIndicator = (ImageView) indicatorLayout.getChildAt(lastPosition);
                    if (lastIndicator != null) {
                        lastIndicator.setImageResource(R.drawable.welcome_indicator_dot);
                        lastIndicator.setSelected(false);
                    }
                }
                ImageView curIndicator = (ImageView) indicatorLayout.getChildAt(position);
                if (curIndicator != null) {
                    curIndicator.setImageResource(R.drawable.welcome_indicator_dot);
                    curIndicator.setSelected(true);
                }

                indicatorLayout.setTag(position);
                currentPage = position;
                trackPageShown();
            }

            // Auto-scroll stops on the last tutorial page. After enableExtraPage adds the empty
            // store page, the limit moves back by one. For example, 3 pages plus the extra page
            // gives a count of 4, and scrolling stops at index 2 instead of running onto the store
            // page.
            if (tutorialPager.getAdapter() != null &&
                    currentPage >= tutorialPager.getAdapter().getCount() - (introCompleted ? 2 : 1)) {
                cancelAutoScroll();
            } else {
                scheduleAutoScroll();
            }

            // The overlay is faded out only on the extra store page, which exists only once
            // introCompleted is true, leaving the web view behind it visible. Every other page
            // fades it back in.
            if (introCompleted && currentPage >= tutorialPager.getAdapter().getCount() - 1) {
                fadeControls(false);
            } else {
                fadeControls(true);
            }
        }

        // Runs only when the requested state differs from indicatorVisible, so repeated selections
        // do not restart the animation. Visibility changes at animation start for show and at
        // animation end for hide, so the fade is always seen.
        private void fadeControls(final boolean show) {
            if (indicatorVisible != show) {
                Animation anime = AnimationUtils.loadAnimation(
                        OpeningTutorialActivity.this,
                        show ? R.anim.bc_fade_in_short
                                : R.anim.bc_fade_out_short);
                anime.setInterpolator(new DecelerateInterpolator());
                anime.setAnimationListener(
                        new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                if (show) {
                                    tutorialView.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (!show) {
                                    tutorialView.setVisibility(View.GONE);
                                }
                            }
                        });
                tutorialView.startAnimation(anime);
                indicatorVisible = show;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private boolean showCloudAlbumOnly;
    private LivePlayer videoPlayer;
    private View videoArea;
    private View playButton;
    /**
     * Set once by enableExtraPage. After that the pager holds one extra empty page at the end and
     * onWebAction stops adding more.
     */
    private boolean introCompleted;
    /**
     * Ensures setupIntroVideo starts the first fetch, with sound on, only once per instance.
     */
    private boolean firstVideoLoad = true;

    /**
     * The steps run in order: fetch views, configure the pager, fill the adapter for the chosen
     * mode, wire the buttons, build the dots, then the login panel. indicatorLayout must be
     * assigned before updateIndicatorDots, or no dots are created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseSupport.initActivity(savedInstanceState);

        ViewGroup previewContainer = (ViewGroup) findViewById(R.id.layout_preview_container);
        previewContainer.setVisibility(View.VISIBLE);
        // The tutorial layout is inflated into the parent's preview container, so views from both
        // layouts are reachable through findViewById.
        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        tutorialView = inflater.inflate(
                R.layout.activity_opening_tutorial, previewContainer, true);

        isOneToOneLogin = getIntent().getBooleanExtra("OneToOneLogin", false);
        showCloudAlbumOnly = getIntent().getBooleanExtra("ONLY_SHOW_CLOUD_ALBUM_TUTORIAL", false);
        openedFromBeautyAlbum = getIntent().getBooleanExtra("TO_BA_PAGE", false);

        tutorialPager = (ViewPager) tutorialView.findViewById(R.id.tutorialPager);
        tutorialPager.setBackgroundColor(Color.BLACK);
        ParallaxPageTransformer transformer = new ParallaxPageTransformer(R.id.opening_tutorial_background);
        transformer.setParallaxFactor(0.75f);
        tutorialPager.setPageTransformer(false, transformer);
        // The custom scroller must be installed on tutorialPager before any page change, so every
        // scroll uses the 1000 ms duration.
        replaceScroller();
        tutorialAdapter = new TutorialContentFragment.TutorialPagerAdapter(getSupportFragmentManager());
        tutorialAdapter.setViewPager(tutorialPager);
        // One-to-one mode shows a single login page plus the intro video. Cloud-album mode shows
        // one page. The default mode shows three pages, whose positions 0 to 2 match
        // setTutorialCategory.
        if (isOneToOneLogin) {
            tutorialAdapter.addTutorial(new TutorialContentFragment.Tutorial(R.color.white, null ,R.string.login_for_one_to_one_service)
                    .withCdataString().withShadow(false).withColor(R.color.call_panel_text_color_black));
            setupIntroVideo();
        } else if (showCloudAlbumOnly) {
            tutorialAdapter.addTutorial(new TutorialContentFragment.Tutorial(R.drawable.tutorial_02_cloud_album, R.string.empty_string,R.string.tutorial_title_cloud_album));
        } else {
            tutorialAdapter.addTutorial(new TutorialContentFragment.Tutorial(R.drawable.tutorial_01_makeupcam, null ,R.string.tutorial_title_makeup_cam));
            tutorialAdapter.addTutorial(new TutorialContentFragment.Tutorial(R.drawable.tutorial_02_cloud_album,R.string.empty_string, R.string.tutorial_title_cloud_album));
            tutorialAdapter.addTutorial(new TutorialContentFragment.Tutorial(R.drawable.tutorial_03_skincare,R.string.empty_string, R.string.tutorial_title_skin_care));
        }

        tutorialPager.setAdapter(tutorialAdapter);

        // Set up the back, cancel or skip button
        if (isOneToOneLogin) {
            Drawable backDrawable = ResourcesCompat.getDrawable(OpeningTutorialActivity.this.getResources(), R.drawable.android_btn_backwhite_n, null);
            assert backDrawable != null;
            backDrawable.setColorFilter(OpeningTutorialActivity.this.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

            ImageView cancelBtn = (ImageView) findViewById(R.id.tutorialBackButton);
            cancelBtn.setOnClickListener(backClickListener);
            cancelBtn.setImageDrawable(backDrawable);
            cancelBtn.setVisibility(View.VISIBLE);
        } else if (showCloudAlbumOnly) {
            ImageView cancelBtn = (ImageView) findViewById(R.id.tutorialCancelBtn);
            cancelBtn.setOnClickListener(backClickListener);
            cancelBtn.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tutorialSkipBtn).setOnClickListener(backClickListener);
        }

        // Hides the skip button when a token exists or in the two single-page modes. The default
        // branch above still gives it a listener.
        hideSkipButtonIfLoggedIn();
        indicatorLayout = (LinearLayout) findViewById(R.id.bc_view_indicator);

        currentPage = 0;
        tutorialAdapter.addPageChangeListener(pageChangeListener);
        updateIndicatorDots(tutorialAdapter.getCount());

        setupLoginPanel();

        // The gesture view receives all touches and passes them on to the pager itself, see
        // ViewPagerTouchListener.
        final ViewPagerTouchListener touchListener = new ViewPagerTouchListener();
        findViewById(R.id.tutorialGestureView).setOnTouchListener(touchListener);
        CountryPickerActivity.syncAccountCountry(this, baseSupport);

        // Both flags are read and cleared by the first onResume.
        resumedOnce = true;
        pendingInitialSelect = true;
        AccountManager.addListener(this);
        // The inherited web view stays invisible, and its helper disabled, until store content
        // makes enableExtraPage show it.
        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
        }
        webViewHelper.setEnabled(false);
    }

    /**
     * Called only in one-to-one mode, before the player exists, so this sets up the views, the
     * player and the first fetch together.
     */
    private void setupIntroVideo() {
        videoArea = findViewById(R.id.adVideoViewArea);
        // Sizes the video area as a square. It is 70% of the screen width when the device has
        // neither a permanent menu key nor a back key, otherwise 80%. On a 1080 px wide screen
        // that is 756 px or 864 px.
        if (hasNoMenuKey(this)) {
            videoArea.getLayoutParams().height = (int) (ResourceUtils.getScreenWidth() * 0.7);
            videoArea.getLayoutParams().width = (int) (ResourceUtils.getScreenWidth() * 0.7);
        } else {
            videoArea.getLayoutParams().height = (int) (ResourceUtils.getScreenWidth() * 0.8);
            videoArea.getLayoutParams().width = (int) (ResourceUtils.getScreenWidth() * 0.8);
        }
        AspectRatioFrameLayout frameLayout = findViewById(R.id.video_frame);
        View statusView = findViewById(R.id.status_view);

        videoPreview = findViewById(R.id.introVideoPreview);

        playButton = findViewById(R.id.btnPlay);
        muteButton = findViewById(R.id.btnMute);

        // This first load only fetches the cover image and decides whether the play and mute
        // buttons should show. Playback starts from fetchIntroVideo.
        DoNetworkManager.load().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::loadIntroFromManager, this::onIntroLoadError);

        frameLayout.setOnClickListener(videoClickListener);
        playButton.setOnClickListener(videoClickListener);
        videoPreview.setOnClickListener(videoClickListener);
        muteButton.setOnClickListener(soundToggleListener);

        // Player state changes come back through videoPlayerListener, which switches the cover and
        // play button.
        videoPlayer = LivePlayer.create(this, frameLayout, videoPlayerListener, false, LiveCoreConfig.getPlayerConfig());
        videoPlayer.setKeepScreenOn(true);
        videoPlayer.setStatusView(statusView, LiveCoreSettings.getStatusConfig());

        if (firstVideoLoad) {
            firstVideoLoad = false;
            fetchIntroVideo(true);
        }
    }

    /**
     * Throws when the response, its init data or its misc section is missing. Otherwise it loads
     * the cover, with the buttons shown only if a video URL is present.
     */
    private void loadIntroFromManager(DoNetworkManager manager) throws Exception {
        final String coverImageUrl;

        if (manager == null || manager.initResponse == null || manager.initResponse.misc == null) {
            throw new IllegalArgumentException("The response is null");
        }

        boolean hasVideo = !StringUtils.isEmpty(manager.initResponse.misc.introVideo);
        coverImageUrl = manager.initResponse.misc.introCover;
        loadCoverImage(coverImageUrl, hasVideo);
    }

    /**
     * Even on failure the video area is made visible, so the play button and frame can still
     * trigger fetchIntroVideo.
     */
    private void onIntroLoadError(Throwable e) throws Exception {
        videoArea.setVisibility(View.VISIBLE);
        Log.d("OpeningTutorialActivity", e.toString());
    }

    /**
     * Cached on disk with every strategy. On success it shows the cover, reveals the area, and
     * shows play and mute only when a video exists. A failed load leaves the views unchanged.
     */
    private void loadCoverImage(final String coverImageUrl, final boolean hasVideo) {
        GlideImageLoader.with(this).load(coverImageUrl).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(final Drawable resource, final com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                videoPreview.setImageDrawable(resource);
                videoArea.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the buttons' layout space when there is no
                // video.
                playButton.setVisibility(hasVideo ? View.VISIBLE : View.INVISIBLE);
                muteButton.setVisibility(hasVideo ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onLoadFailed(final Drawable placeholder) {

            }
        });
    }

    /**
     * Returns true only when both the permanent menu key and the hardware back key are absent.
     */
    private static boolean hasNoMenuKey(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        return !hasMenuKey && !hasBackKey;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        baseSupport.onFocusChanged(hasFocus);
    }

    /**
     * When playback ends, the cover and play button come back and the player is stopped. The first
     * rendered frame hides them both.
     */
    private final LivePlayer.LivePlayerListener videoPlayerListener =  new LivePlayer.LivePlayerListenerAdapter() {
        @Override
        public void onPlaybackStateChanged(int status) {
            if (status == Player.STATE_ENDED) {
                videoPreview.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                videoPlayer.stop();
            }
        }

        @Override
        public void onVideoRendered() {
            playButton.setVisibility(View.GONE);
            videoPreview.setVisibility(View.GONE);
        }
    };

    /**
     * An unprepared player always fetches and plays. A prepared player refetches only when its
     * duration is 0, and only with network. A prepared player with loaded media ignores the tap.
     */
    final View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (videoPlayer.isPrepared()) {
                if (videoPlayer.getPlayer().getDuration() == 0) { // Video has not been loaded
                    if (YMKNetworkAPI.isNetworkAvailable()) {
                        fetchIntroVideo(soundOn);
                    } else {
                        VideoConsultationUtility.showNoNetworkDialog(OpeningTutorialActivity.this);
                    }
                }
            } else {
                fetchIntroVideo(soundOn);
            }
        }
    };

    /**
     * Toggles only while the player is prepared and playing. setSoundState flips soundOn first, so
     * setMuted reads the new value: when soundOn was true it becomes false and the player is
     * muted.
     */
    final View.OnClickListener soundToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (videoPlayer == null) {
                return;
            }
            if (videoPlayer.isPrepared() && videoPlayer.getPlayer().isPlaying()) {
                setSoundState(!soundOn);
                videoPlayer.setMuted(!soundOn);
            }
        }
    };

    /**
     * Loads the manager data again and plays on the main thread. Errors are only logged.
     */
    private void fetchIntroVideo(boolean playWithSound) {
        DoNetworkManager.load().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((manager) -> playIntroFromManager(playWithSound, manager), OpeningTutorialActivity::logIntroError);
    }

    /**
     * Missing init data means silent return, with no playback. The cover is loaded only if the
     * preview still has no drawable, so an earlier cover is not reloaded.
     */
    private void playIntroFromManager(boolean playWithSound, DoNetworkManager manager) throws Exception{
        if (manager == null || manager.initResponse == null || manager.initResponse.misc == null) {
            return;
        }

        String introVideoUrl = manager.initResponse.misc.introVideo;
        String introCoverUrl = manager.initResponse.misc.introCover;

        if (videoPreview.getDrawable() == null && !StringUtils.isEmpty(introCoverUrl)) {
            boolean hasVideo = !StringUtils.isEmpty(introVideoUrl);
            loadCoverImage(introCoverUrl, hasVideo);
        }

        if (introVideoUrl != null) {
            Uri videoUri = Uri.parse(introVideoUrl);
            // ExoPlayer's Util.inferContentType chooses the stream type from the file name in the
            // last path segment.
            int type = Util.inferContentType(videoUri.getLastPathSegment());
            playVideo(videoUri, type, playWithSound);
        }
    }

    private static void logIntroError(Throwable e) throws Exception {
        com.pf.common.utility.Log.error("OpeningTutorialActivity", e.toString());
    }

    /**
     * Written and read on the main thread by the click listeners and playVideo. It starts true, so
     * the first fetch plays with sound.
     */
    private volatile boolean soundOn = true;
    /**
     * Keeps the flag and the icon together. While sound is on, the button shows the sound_off
     * image.
     */
    private void setSoundState(boolean state) {
        soundOn = state;
        muteButton.setImageResource(soundOn ? R.drawable.btn_1on1_intro_video_sound_off : R.drawable.btn_1on1_intro_video_sound_on);
    }

    /**
     * Each call restarts playback, then applies the requested mute state and updates the icon to
     * match.
     */
    private void playVideo(Uri uri, int uriType, boolean playWithSound) {
        videoPlayer.play(this, true,  uri, uriType, LivePlayer.VideoControlMode.NORMAL);
        videoPlayer.setMuted(!playWithSound);
        setSoundState(playWithSound);
    }

    /**
     * Stops first so the cover and play button are restored, then frees the player. It needs
     * videoPlayer to be non-null, and is only called in one-to-one mode.
     */
    protected void releaseVideo() {
        pauseVideo();
        videoPlayer.release();
    }

    /**
     * Acts only on a prepared player. It stops playback and shows the cover and play button again,
     * so the next tap goes through videoClickListener.
     */
    protected void pauseVideo() {
        if (videoPlayer != null && videoPlayer.isPrepared()) {
            videoPlayer.stop();
            playButton.setVisibility(View.VISIBLE);
            videoPreview.setVisibility(View.VISIBLE);
        }
    }

    protected void stopVideo() {
        pauseVideo();
    }

    /**
     * Uses INVISIBLE so the top bar keeps its layout. It runs again after a login round trip that
     * did not end in the finishing branch of onActivityResult.
     */
    private void hideSkipButtonIfLoggedIn() {
        if (!TextUtils.isEmpty(AccountManager.getAccountToken())) {
            findViewById(R.id.tutorialSkipBtn).setVisibility(View.INVISIBLE);
        }
        if (isOneToOneLogin || showCloudAlbumOnly) {
            findViewById(R.id.tutorialSkipBtn).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Makes the number of dots match pageCount by inflating the missing ones or removing them from
     * the end. With 3 dots and a count of 4 after enableExtraPage, one dot is added. It does
     * nothing if the layout is missing or the permission check fails.
     */
    private void updateIndicatorDots(int pageCount) {
        if (indicatorLayout == null || !PermissionChecker.forActivity(this).pass()) {
            return;
        }

        int diff = pageCount - indicatorLayout.getChildCount();
        if (diff > 0) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            for (; diff > 0; diff--) {
                if (inflater != null) {
                    ImageView dot = (ImageView) inflater.inflate(R.layout.tutorial_dot, indicatorLayout, false);
                    indicatorLayout.addView(dot);
                }
            }
        } else if (diff < 0) {
            indicatorLayout.removeViews(indicatorLayout.getChildCount() + diff, -diff);
        }

        // A single page shows no dots, so both single-page modes hide the indicator.
        if (indicatorLayout.getChildCount() > 1) {
            indicatorLayout.setVisibility(View.VISIBLE);
        } else {
            indicatorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Any non-null token shows only the get-started button and skips the whole setup below.
     * Without a token, the HTML description and every login button are wired.
     */
    private void setupLoginPanel() {
        View login = findViewById(R.id.bc_login_panel);
        if (login == null) {
            return;
        }
        View weiboLogin = findViewById(R.id.bc_weibo_login_panel);
        View bcLogin = findViewById(R.id.bc_email_login);
        View fbLogin = findViewById(R.id.bc_fb_login_panel);
        View wechatLogin = findViewById(R.id.bc_wechat_login_panel);

        PostContentTextView description = (PostContentTextView) findViewById(R.id.welcome_description);
        // Only show get start button if user has logged in
        if (AccountManager.getAccountToken() != null) {
            View getStartBtn = login.findViewById(R.id.getStartBtn);
            getStartBtn.setOnClickListener(getStartedListener);
            getStartBtn.setVisibility(View.VISIBLE);

            weiboLogin.setVisibility(View.GONE);
            bcLogin.setVisibility(View.GONE);
            fbLogin.setVisibility(View.GONE);
            wechatLogin.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            return;
        } else if (isOneToOneLogin) {
            description.setTextColor(getResources().getColor(R.color.call_panel_text_color_black));
            description.setLinkTextColor(getResources().getColor(R.color.call_panel_text_color_black));
        }

        // The sign-up text is a format string filled with the terms-of-service and privacy-policy
        // URLs, then parsed as HTML so they become links.
        description.setText(Html.fromHtml(String.format(Locale.US, getResources().getString(R.string.bc_register_desc_sign_up)
                , String.format(ResourceUtils.getString(R.string.bc_url_terms_of_service), Locale.US),
                String.format(ResourceUtils.getString(R.string.bc_url_privacy_policy), Locale.US))));
        description.setLinkBcSession(false);


        login.findViewById(R.id.bc_email_login).setOnClickListener(emailLoginListener);
        login.findViewById(R.id.bc_weibo_login).setOnClickListener(weiboLoginListener);
        login.findViewById(R.id.bc_weibo_more).setOnClickListener(moreLoginListener);
        login.findViewById(R.id.bc_wechat_login).setOnClickListener(wechatLoginListener);
        login.findViewById(R.id.bc_wechat_more).setOnClickListener(moreLoginListener);
        login.findViewById(R.id.bc_fb_login).setOnClickListener(facebookLoginListener);
        login.findViewById(R.id.bc_fb_more).setOnClickListener(moreLoginListener);

        TextView haveAccount = (TextView) login.findViewById(R.id.bc_have_an_account);
        haveAccount.setVisibility(View.VISIBLE);
        haveAccount.setOnClickListener(haveAccountListener);

        if (isOneToOneLogin) {
            haveAccount.setTextColor(getResources().getColor(R.color.call_panel_text_color_black));
        }

        // weiboLogin is hidden in both branches. China region also hides fbLogin, and other
        // regions also hide wechatLogin, so only one social panel plus email remains.
        if (AccountManager.isChinaRegion()) {
            fbLogin.setVisibility(View.GONE);
            weiboLogin.setVisibility(View.GONE);
        } else {
            weiboLogin.setVisibility(View.GONE);
            wechatLogin.setVisibility(View.GONE);
        }

    }

    /**
     * Maps the three default tutorial pages to an analytics source. Other positions leave
     * CallEvents.source unchanged.
     */
    private static void setTutorialCategory(int position) {
        switch (position) {
            case 0:
                CallEvents.source = "tutorial_cam";
                break;

            case 1:
                CallEvents.source = "tutorial_cloudalbum";
                break;

            case 2:
                CallEvents.source = "tutorial_skincare";
                break;

            default:
                break;
        }
    }

    /**
     * The first resume selects page 0 by hand, then auto-scroll restarts whenever the current page
     * is not the last. resumedOnce then blocks only that first duplicate tracking call.
     */
    @Override
    public void onResume() {
        baseSupport.onResumed();
        super.onResume();
        Globals.getInstance().setPausedPage((String) null);
        if (pendingInitialSelect) {
            pageChangeListener.onPageSelected(0);
            pendingInitialSelect = false;
        }
        if (currentPage < tutorialAdapter.getCount() - 1) {
            scheduleAutoScroll();
        }
        if (!resumedOnce) {
            trackPageShown();
        }
        resumedOnce = false;
    }

    /**
     * Logged-out users get a page view whose source depends on the page or on one-to-one mode.
     * Logged-in users get a tutorial SHOW event with the page index instead.
     */
    private void trackPageShown() {
        if (AccountManager.getAccountToken() == null) {
            if (!isOneToOneLogin) {
                setTutorialCategory(currentPage);
            } else {
                CallEvents.source = "1to1";
            }
            new PageViewEvent(false);
        } else {
            new YMKOpeningTutorialEvent.Builder(YMKOpeningTutorialEvent.Operation.SHOW)
                    .page(currentPage)
                    .send();
        }
    }

    /**
     * Records that the store URL was handed to the web view, so storeUrlLoaded stays false if
     * there is no web view.
     */
    protected void loadStoreUrl() {
        if (webView == null) {
            return;
        }
        webView.loadUrl(storeUrl);
        storeUrlLoaded = true;
    }

    /**
     * Auto-scroll is cancelled here and rescheduled in onResume. At SDK M and below the video
     * stops here, while above M it stops in onStop, so for any SDK level exactly one of the two
     * stops it.
     */
    @Override
    public void onPause() {
        Globals.getInstance().setPausedPage("openingTutorial");
        cancelAutoScroll();
        baseSupport.onPaused();
        super.onPause();
        if (isOneToOneLogin) {
            if (Util.SDK_INT <= Build.VERSION_CODES.M) {
                stopVideo();
            }
        }
    }

    @Override
    public void onAccountCleared() {

    }

    /**
     * The account listener is removed before teardown, and the video is released only in
     * one-to-one mode, the only mode that creates the player.
     */
    @Override
    public void onDestroy() {
        AccountManager.removeListener(this);
        if (tutorialPager != null) {
            tutorialPager.removeOnPageChangeListener(pageChangeListener);
        }
        baseSupport.onDestroyed();
        super.onDestroy();
        if (isOneToOneLogin) {
            releaseVideo();
        }
    }

    /**
     * Only the exact request/result code pair checked here ends the tutorial, and each mode has
     * its own destination. Any other result just refreshes the skip button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 48144 && resultCode == 48256) {
            if (isOneToOneLogin) {
                handleOneToOneResult(data, this);
            } else if (showCloudAlbumOnly) {
                Intents.openMainTab(this, MainActivity.TabPage.ME);
                finish();
            } else {
                finishWithQuickLaunch();
            }
        } else {
            hideSkipButtonIfLoggedIn();
        }
    }

    /**
     * Continues to video consultation only when the result marks the user and the activity was not
     * opened from the beauty album. Every other path, including missing init data or a too-young
     * user, ends at the launcher.
     */
    private void handleOneToOneResult(Intent data, Activity activity) {
        if (data.getBooleanExtra("isUser", false)  && !openedFromBeautyAlbum) {
            DoNetworkManager.load().then(new PromisedTask.TaskCallback() {
                @Override
                protected void onDone(Object data) {
                    handleManager((DoNetworkManager) data);
                }
                protected void handleManager(DoNetworkManager mgr) {
                    if (mgr == null || mgr.initResponse == null || mgr.initResponse.misc == null) {
                        goToLauncher();
                        return;
                    }
                    // Compares the server's minimum age with the account age as of now. If the
                    // user is younger, a dialog shows the minimum and its dismissal goes to the
                    // launcher.
                    if (mgr.initResponse.misc.minAge > AccountManager.getUserAge(new Date())) {
                        VideoConsultationUtility.showMessageDialog(activity,
                                String.format(getString(R.string.min_age_prompt), mgr.initResponse.misc.minAge),
                                this::onMinAgeDismiss);
                    } else {
                        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.ONE_TO_ONE, YMKLauncherEvent.Operation.CLICK).send();
                        YMKOneToOneConsultationEvent.registerPage = YMKOneToOneConsultationEvent.RegisterPage.YES.getValue();
                        Intent intent = new Intent(getApplicationContext(), VideoConsultationUserActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.bc_fade_in, R.anim.bc_fade_out);
                        finish();
                    }
                }

                private void onMinAgeDismiss(DialogInterface dialog, int which) {
                    goToLauncher();
                }
            });
        } else {
            goToLauncher();
        }

    }

    /**
     * NEW_TASK with CLEAR_TASK empties the back stack, so the launcher becomes the only activity.
     */
    private void goToLauncher() {
        Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.bc_fade_in, R.anim.bc_fade_out);
        finish();
    }

    /**
     * The only path that records the tutorial as done. Back-press in the single-page modes uses
     * finishTutorial directly.
     */
    private void finishWithQuickLaunch(){
        QuickLaunchPreferenceHelper.setTutorialDone(true);
        finishTutorial();
    }

    private void finishTutorial() {
        ActivityLauncher.launchHome((Context) this);
        overridePendingTransition(R.anim.bc_fade_in, R.anim.bc_fade_out);
        finish();
    }

    @Override
    public void onAccountChanged(UserInfo userInfo) {
        CountryPickerActivity.syncAccountCountry(this, baseSupport);
    }

    // Swaps the ViewPager's private scroller so page changes take a fixed duration
    private void replaceScroller() {
        // Reflection on the private "mScroller" field of ViewPager. If the field is missing or
        // inaccessible, the error is logged and the default scroll duration stays.
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            FixedDurationScroller scroller = new FixedDurationScroller(tutorialPager.getContext(), 1000);
            field.set(tutorialPager, scroller);
        } catch (Exception e) {
            Log.e("OpeningTutorialActivity", "error of change scroller ", e);
        }
    }

    /**
     * Every touch is sent straight to the pager. A copy is then queued to the gesture detector, so
     * it sees the event after the pager has handled it.
     */
    private class ViewPagerTouchListener implements View.OnTouchListener, WigPreviewGestureDetector.WigPreviewGestureListener {
        private final Handler handler;
        private final WigPreviewGestureDetector gestureDetector = new WigPreviewGestureDetector(getResources());

        ViewPagerTouchListener() {
            gestureDetector.setListener(this);
            handler = new Handler(new GestureMessageCallback());
        }

        /**
         * Acts only on the last page, counting any extra store page. With no token it calls
         * showSkipDialog, and with a token it marks the tutorial done and goes home.
         */
        @Override
        public void onGesture(MotionEvent e) {
            if (currentPage >= Objects.requireNonNull(tutorialPager.getAdapter()).getCount() - 1) {
                if (TextUtils.isEmpty(AccountManager.getAccountToken())) {
                    showSkipDialog();
                } else {
                    finishWithQuickLaunch();
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                tutorialPager.dispatchTouchEvent(event);
            } catch (Throwable ex) {
                Log.e("OpeningTutorialActivity", "ViewPagerGesture#onTouch", ex);
            }
            // A copy is needed because the original event may be recycled once onTouch returns.
            // handleMessage recycles the copy after use.
            MotionEvent copy = MotionEvent.obtain(event);
            Message msg = handler.obtainMessage(2, copy);
            handler.sendMessage(msg);
            return true;
        }

        private class GestureMessageCallback implements Handler.Callback {

            @Override
            public boolean handleMessage(Message msg) {
                // Only messages with code 2 carry a copied MotionEvent. Anything else is left
                // unhandled.
                if (msg.what == 2) {
                    MotionEvent event = (MotionEvent) msg.obj;
                    gestureDetector.onTouchEvent(event);
                    event.recycle();
                    return true;
                }
                return false;
            }
        }
    }

    // Ignores the requested duration and always scrolls with the fixed one
    public static class FixedDurationScroller extends Scroller {
        /**
         * Duration in milliseconds applied to every scroll. replaceScroller passes 1000.
         */
        private final int duration;

        FixedDurationScroller(Context context, final int duration) {
            super(context);
            this.duration = duration;
        }

        /**
         * The duration passed by the caller is replaced by the fixed one, so both swipes and
         * setCurrentItem animations take the same time.
         */
        @Override
        public void startScroll(final int startX, final int startY, final int dx, final int dy,
                                final int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        baseSupport.onSaveState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        baseSupport.logFlurryStart();
    }

    @Override
    protected void onStop() {
        baseSupport.logFlurryStop();
        super.onStop();
        if (isOneToOneLogin) {
            if (Util.SDK_INT > Build.VERSION_CODES.M) {
                stopVideo();
            }
        }
    }

    @Override
    public boolean isTaskRoot() {
        return super.isTaskRoot();
    }

    /**
     * Loads the store only when shouldShowStore allows it and the incoming cdata is empty or the
     * same as lastCdata. The load waits for the network manager's init future.
     */
    @Override
    public void onCdataReceived(String cdata) {
        if (shouldShowStore() && (TextUtils.isEmpty(cdata) || cdata.equals(lastCdata))) {

            cloudVersionTask = AsyncHelper.addCallback(NetworkTaskManagerProvider.getNetworkTaskManager().getInitFuture(), new ResultCallback2<String>() {
                @Override
                public void onSuccess(String cloudVersion) {
                    loadWebUrl(cloudVersion);
                }

                public void loadWebUrl(String cloudVersion) {
                    // The store URL is tagged with "tutorial", rebuilt through UrlParams, and
                    // loaded only when it is non-empty.
                    storeUrl = IAPWebStoreHelper.getStoreUrl("tutorial");

                    if (!TextUtils.isEmpty(storeUrl)) {
                        UrlParams params = new UrlParams(storeUrl);
                        storeUrl = params.build();
                    }
                    if (!TextUtils.isEmpty(storeUrl)) {
                        loadStoreUrl();
                    }
                }
            });
        }
    }

    /**
     * True only outside the China store, in the default mode, and when the user is not subscribed.
     */
    private boolean shouldShowStore() {
        if (!StoreProvider.CURRENT.isChina() && !isOneToOneLogin && !showCloudAlbumOnly && !IAPInfo.getInstance().isSubscribed()) {
            return true;
        }
        return false;
    }

    /**
     * "action_skip" from the page opens the skip dialog, and every other action goes to the
     * parent. Once the parent reports store content, the extra page is added a single time.
     */
    @Override
    public void onWebAction(String cdata, String action, Model result) {
        if ("action_skip".equals(action)) {
            showSkipDialog();
        } else {
            super.onWebAction(cdata, action, result);
        }

        if (hasStoreContent) {
            if (!introCompleted) {
                enableExtraPage();
            }
        }
    }

    /**
     * Adds an empty last page, adds its dot, and marks the intro completed, which changes the
     * auto-scroll and fade limits in onPageSelected. It also reveals the web view hidden in
     * onCreate. If tutorialAdapter is null, nothing changes.
     */
    private void enableExtraPage() {
        if (tutorialAdapter != null) {
            tutorialAdapter.addEmptyFragment();
            updateIndicatorDots(tutorialAdapter.getCount());

            introCompleted = true;
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
            PopupSubscribeEvent.setSource("tutorial");
        }
    }

}
