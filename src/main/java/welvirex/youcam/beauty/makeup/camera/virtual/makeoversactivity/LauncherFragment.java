/*
 * Runs the launcher screen: a post list whose header views hold the tile strip, the camera area,
 * an optional live-show card and a cards layout with the daily horoscope, live schedules and a
 * result-page card. Each tile click sets tileClickLocked, disables the other tiles, sends
 * analytics events and usually starts another activity and finishes the launcher. onResume and
 * onPageShow unlock the tiles and refresh the rotating promotion tiles, and onPause and onPageHide
 * undo that refresh. Those tiles re-check their banners through timed tasks and send show events
 * only once per banner index. The top banner pager is rebuilt by loadBanners on start and when new
 * banners arrive. Static fields keep launch counts and first-load and first-animation flags across
 * fragment instances.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.BaseArcMenuActivity;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.adapter.FollowingPostAdapter;
import com.cyberlink.beautycircle.controller.adapter.HoroscopeAdapter;
import com.cyberlink.beautycircle.controller.adapter.PfBasePostListAdapter;
import com.cyberlink.beautycircle.controller.cards.live.LiveBrandScheduleCard;
import com.cyberlink.beautycircle.controller.cards.live.LiveScheduleCard;
import com.cyberlink.beautycircle.controller.clflurry.LastPageTracker;
import com.cyberlink.beautycircle.controller.clflurry.PostListEvent;
import com.cyberlink.beautycircle.controller.fragment.DailyHoroscopeFragment;
import com.cyberlink.beautycircle.controller.fragment.PostListFragment;
import com.cyberlink.beautycircle.model.Post;
import com.cyberlink.beautycircle.model.Tags;
import com.cyberlink.beautycircle.model.network.BrandNetwork;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.RefreshManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc;
import com.cyberlink.beautycircle.view.widgetpool.common.ObservableRelativeLayout;
import com.cyberlink.uma.countly.CountlyTracker;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;

import com.pf.common.android.DeviceUtils;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.database.KeyValueStore;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.gl.GLInfo;
import com.pf.common.glide.module.GlideImageLoader;
import com.google.common.base.Preconditions;
import com.pf.common.network.download.FileDownloadRequest;
import com.pf.common.network.report.DownloadCompleteReport;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.rx.schedulers.MoreSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.AnalyticsTracker;
import com.pf.common.utility.BaiduAutoUpdateUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DeviceUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.utility.DeviceFeatures;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.Observable;
import io.reactivex.SingleSource;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.DisposableHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Meri_Add_Wali_Class;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.abtest.ABTestController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.request.UriRequestBuilder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.EventHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDailyHoroscopeEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLauncherBannerEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLauncherCardEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLauncherEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLauncherPromoteTileEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLauncherTileClicksEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneConsultationEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKResultPageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSavingPageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSkincareLivecam;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core.VenusModel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Camera;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.LiveDemoConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.RetryLimits;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.DownloadItemResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.state.NewBadgeState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.BrandCampaignPreference;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuRequester;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview.LiveShowCardController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview.MoreviewDialogHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.PhotoQuality;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.AcneDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ResultPageBCActionUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSetUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LauncherUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LowMemoryRestriction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.PermissionHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.StartupInitializer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewVisibilityTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdDelegate;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdListener2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdParams;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner.BannerPrototype;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner.BannerUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner.RotatingBanner;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.PurchaseChecker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.BAChatMenuActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.VideoConsultationUserActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraFeatureFlags;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationLog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

import widget.HorizontalScrollView;
import widget.IndicatorView;
import widget.ScrollView;
import widget.TileScrollTouchListener;
import widget.dialogs.AlertDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;

/**
 * Acts as a NetworkManager2 listener between registerListeners in onActivityCreated and
 * unregisterListeners in onDestroyView, so onStateChanged can redraw the new-item badges while the
 * view exists.
 */
public class LauncherFragment extends PostListFragment implements BaseArcMenuActivity.ArcMenuListener, NetworkManager2.Listener {
    /**
     * Counts loadBanners calls made while ads are enabled, across every instance in the process;
     * updateBannerAdState compares it with adImpressionLimit, and it is handed to
     * LiveShowCardController.
     */
    private static int launchCount;
    /**
     * Static, so showHuaweiUpdateDialog runs its device check at most once per process even when
     * the fragment is recreated.
     */
    private static boolean alertShown;
    /**
     * One random id per process, passed as the source whenever this fragment sets or clears the
     * image ids held by StatusManager.
     */
    public static final UUID sourceId = UUID.randomUUID();
    /**
     * Set to true in onCreateView and cleared by CountlyListener when the tracker records an
     * event; updateBannerAdState only decides a fresh banner ad state while it is true.
     */
    private static boolean firstBannerLoad = true;
    /**
     * One second in milliseconds, the length of the slide-in that moves cardsLayout from
     * bottomSpace up to its resting place.
     */
    private static final long ANIMATION_DURATION = TimeUnit.SECONDS.toMillis(1);
    /**
     * Static, so only the first cards animation in the process gets the overshoot interpolator.
     */
    private static boolean firstAnimation = true;

    /**
     * Drives the native ad tile: its result observable is taken in onCreateView, its view attached
     * in onActivityCreated, and it is shown, hidden and destroyed from the page lifecycle methods.
     */
    private final AdDelegate adDelegate = AdDelegate.create(this);
    /**
     * Lets the first onResume skip loadAfterResume, since onPageShow already runs it when the page
     * first appears.
     */
    private boolean firstResume = true;
    private ObservableRelativeLayout skinCareTile;
    private ObservableRelativeLayout naturalMakeupTile;
    private ObservableRelativeLayout oneOnOneTile;
    private ObservableRelativeLayout dfpTile;
    /**
     * Gate that lets refreshDfpTile run once per page visit; onPause and onPageHide set it back to
     * true.
     */
    private boolean dfpRefreshPending = true;
    /**
     * Posted on the Globals handler by loadDfpBanner and sendShowEvents, and removed on pause and
     * page hide so no tick runs while the page is away.
     */
    private final Runnable dfpRefreshTask = () -> this.onDfpRefreshTick();
    private ObservableRelativeLayout oneOnOneBaTile;
    private ObservableRelativeLayout promoteTile1;
    private ObservableRelativeLayout promoteTile2;
    private ObservableRelativeLayout brandWallTile;
    private ObservableRelativeLayout nativeAdTile;
    /**
     * Keeps setupTileClickListeners from binding the two promote tiles again on every resume;
     * cleared on pause and page hide so the next showing binds them afresh.
     */
    private boolean tileListenersBound;
    private View skinCareCamButton;
    private View makeupCamButton;
    private View extraButton;
    private View settingButton;
    private ImageView oneToOneImage;
    private ImageView oneToOneBackground;
    private TextView oneToOneTitle;
    TextView tryMoreCamBtn;
    private ViewPager bannerPager;
    private LiveViewPager liveOverlayPager;
    /**
     * Handle of the current banner pager; loadBanners destroys the old one before
     * createBannerRequest replaces it.
     */
    private LauncherBannerRequest.ViewPagerCtrl bannerHandle;
    private IndicatorView bannerIndicator;
    private UriRequestBuilder appIndexBuilder;
    private UriRequestBuilder.Request appIndexRequest;
    /**
     * True from onActivityCreated until the first onStart, which loads banners even when the page
     * was not yet marked visible to the user.
     */
    private boolean startPending;
    /**
     * When set, the next launcher show event is marked as a refresh; set again whenever the page
     * is hidden or a tile leaves for another screen.
     */
    private boolean showEventPending;

    private ListView listView;
    private Observable<Boolean> adReadyObservable;
    private PfBasePostListAdapter postAdapter;
    /**
     * Lets logLauncherShowOnce send its post-list show event only once per loadAfterResume.
     */
    private boolean launcherEventLogged;
    /**
     * Tracks which tiles in the horizontal strip are on screen; its visible set feeds the promote
     * show events and the leave event.
     */
    private ViewVisibilityTracker tileVisibility;
    /**
     * Tracks whether the banner pager is inside the main header area; logBannerVisibility reads
     * it.
     */
    private ViewVisibilityTracker bannerVisibility;

    /**
     * Never attached to a layout; it is created only so its overridden visibility checks, which
     * measure listView, can be passed to the card helpers.
     */
    private VisibilityScrollView visibilityChecker;
    private ImageView bannerTileImage;
    /**
     * Mirrors setUserVisibleHint; onStart, onResume, onPause and logLauncherExposure read it.
     */
    private boolean userVisible;
    /**
     * Time the current DFP banner was shown, compared with its rotation period in
     * onDfpRefreshTick.
     */
    private long bannerShowTime;
    /**
     * Rebuilt on each load with the previous rotator's index, so rotation resumes where it stopped
     * instead of restarting.
     */
    private RotatingBanner dfpRotator;
    private RotatingBanner oneOnOneRotator;
    private BannerPrototype.BannerItem dfpBannerItem;
    private HorizontalScrollView tilesScrollView;

    /**
     * Incremented before anything else in onResume, so a value of 1 marks the very first resume
     * and logLauncherShow reports it as a first visit.
     */
    private int resumeCount;

    private DailyHoroscopeFragment horoscopeFragment;
    private LinearLayout cardsLayout;
    private View horoscopeView;
    /**
     * Set when the live-show card is displayed; showCardsLayout then switches the horoscope
     * fragment off.
     */
    private boolean horoscopeDismissed;
    private LiveScheduleCard liveScheduleCard;
    private LiveBrandScheduleCard brandScheduleCard;
    private ResultPageBCActionUnit resultPageAction;
    private View mainHeaderView;
    private View cameraHeaderView;
    /**
     * Height of the launcher bottom space, used as the starting Y offset from which the cards
     * slide up.
     */
    private float bottomSpace;
    private View horoscopeNoNetwork;
    /**
     * Guards unregistering resumeReceiver so it is removed only after showCardsLayout registered
     * it.
     */
    private boolean receiverRegistered;
    /**
     * Package-private because the static MakeupCamClickListener reads and sets it; while true
     * every tile click returns early, and onResume clears it.
     */
    boolean tileClickLocked;
    private View liveShowCardView;
    private LiveShowCardController liveCardController;

    /**
     * One-shot layout listeners that send a tile's show event once the tile is laid out; each is
     * dropped on scroll, pause and page hide.
     */
    private View.OnLayoutChangeListener dfpLayoutListener;
    private View.OnLayoutChangeListener oneOnOneLayoutListener;
    private BannerPrototype.BannerItem oneOnOneBannerItem;
    /**
     * Time the current one-on-one banner was shown, compared with its rotation period in
     * onOneOnOneRefreshTick.
     */
    private long oneOnOneShowTime;
    private final Runnable oneOnOneRefreshTask = () -> this.onOneOnOneRefreshTick();
    /**
     * Gate that lets refreshOneOnOneTile run once per visit; reset to true on pause and page hide.
     */
    private boolean oneOnOneRefreshPending = true;
    /**
     * Filled from the network init response in checkConsultationAvailability; minAge stays 0 until
     * then, so age checks pass for everyone.
     */
    private String minAppVersion;
    private int minAge;
    /**
     * True once the horoscope loaded or failed with network up; while false, onPageShow and reload
     * add the cards layout again.
     */
    boolean horoscopeLoaded;

    private AdController adController;
    /**
     * Defaults used when the placement has no settings; readBannerAdConfig overwrites them from
     * the setting's height and width.
     */
    private int adImpressionLimit = 2;
    private int adImpressionCap = 2;
    /**
     * Stored impression count for the launcher banner placement, read in updateBannerAdState and
     * compared with adImpressionCap in onPageShow.
     */
    private int bannerAdImpressions;
    /**
     * Decides whether createBannerRequest asks the pager for an ad slot.
     */
    private boolean bannerAdEnabled;
    private boolean useLastAdState;

    /**
     * Created in onCreateView; ADD_Chalao is called after the natural-makeup tile and the camera
     * button start their activities.
     */
    Meri_Add_Wali_Class meraAD;

    /**
     * Added in onPause and onPageHide and removed in onPageShow, so follow changes made elsewhere
     * while the launcher is away are applied to the feed adapter.
     */
    private final RefreshManager.Listener refreshListener = new RefreshManager.Listener() {
        @Override
        public void onEvent(Bundle pushData) {
            // A null bundle is ignored; otherwise the follow flag is applied only for a user
            // already in the adapter's follow map, and the feed refreshes either way.
            if (pushData != null) {
                boolean followFlag = pushData.getBoolean("followFlag");
                long userId = pushData.getLong("userId");
                if (postAdapter != null && postAdapter.followMap != null && postAdapter.followMap.get(userId) != null) {
                    postAdapter.setFollowed(Long.valueOf(userId), Boolean.valueOf(followFlag));
                }
                if (postAdapter != null) {
                    postAdapter.refresh();
                }
            }
        }
    };

    /**
     * Receives the outcome of LauncherBannerRequest.requestBanners; only a result that needs a
     * refresh leads to a rebuild.
     */
    private final LauncherBannerRequest.ResultCallback bannerResultCallback = new LauncherBannerRequest.ResultCallback() {
        @Override
        public void onResult(boolean needRefresh) {
            Log.debug("LauncherFragment", "needRefresh:" + needRefresh);
            if (!needRefresh) {
                return;
            }
            final LauncherActivity activity = (LauncherActivity) getActivity();
            if (activity != null) {
                // The rebuild is delayed 200 ms and captures the activity now, so it checks the
                // launcher state again when it finally runs.
                AppContext.postDelayed(() -> refreshBannerIfVisible(activity), 200L);
            }
        }

        private void refreshBannerIfVisible(LauncherActivity activity) {
            // Rebuilds only when permissions pass, the launcher page is the one shown, a pager
            // exists and the fragment is resumed; otherwise the new banners wait for the next
            // loadBanners.
            if (PermissionChecker.forActivity(activity).pass() && activity.isLauncherPageShown() && bannerHandle != null && isResumed()) {
                Log.debug("LauncherFragment", "refresh launcher banner");
                LauncherBannerRequest.resetBanners(bannerHandle);
                loadBanners(firstBannerLoad);
            }
        }
    };

    /**
     * Registered by showCardsLayout when the cards were shown without network; the first broadcast
     * seen while connected unregisters it and reloads, and broadcasts while still offline leave it
     * in place.
     */
    private BroadcastReceiver resumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DeviceUtils2.isNetworkConnected() && context != null) {
                receiverRegistered = false;
                DeviceUtils2.unregisterReceiver(context.getApplicationContext(), LauncherFragment.this.resumeReceiver);
                reload();
            }
        }
    };

    private final AdListener2 adListener = new AdListener2() {
    };

    /**
     * Maps card ids from the server order list to the views inside cardsLayout; "card_trending"
     * has no view and is handled by enableTrendingList instead.
     */
    private final Map<String, Integer> cardIdToViewId =
            new ImmutableMap.Builder<String, Integer>()
                    .put("card_horoscope", R.id.launcher_card_horoscope)
                    .put("card_live_brand_schedule", R.id.live_brand_schedule_cards)
                    .put("card_live_schedule", R.id.live_schedule_container)
                    .put("card_target", R.id.bcCardTarget)
                    .put("card_feature_room", R.id.bcCardFeatureRoom)
                    .build();

    /**
     * Unlike the other tiles it also returns early without a context, since the brand-wall URL is
     * opened with getContext.
     */
    private final View.OnClickListener brandWallClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tileClickLocked || getContext() == null) {
                return;
            }
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.BRAND_WALL, YMKLauncherEvent.Operation.CLICK).send();
            tileClickLocked = true;
            setTilesClickable(false);
            final String url = LauncherUtility.getBrandWallUrl();
            ActivityLauncher.openActionUrl(getContext(), url, null, null);
        }
    };

    /**
     * Sets the saving-page and result-page sources before the library picker starts, so the next
     * screens attribute their events to this tile.
     */
    private final View.OnClickListener naturalMakeupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tileClickLocked) {
                return;
            }
            new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.NaturalMakeup).send();
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.NATURAL, YMKLauncherEvent.Operation.CLICK).send();
            YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.NATURAL);
            YMKResultPageEvent.setSource(YMKResultPageEvent.Source.EDIT_PHOTO);
            tileClickLocked = true;
            setTilesClickable(false);
            if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                EventHelper.setCamType(EventHelper.CamType.PHOTO_MAKEUP);
            }
            // Clears the current image and image list under sourceId, so the picker opens with
            // nothing selected.
            StatusManager.getInstance().setImageIndex(-1L);
            StatusManager.getInstance().setImageIds(null, sourceId);

            final LibraryPickerActivity.State state = new LibraryPickerActivity.State("editView");
            final Intent i = ActivityLauncher.libraryPickerIntent(getContext(), null, state);
            startActivity(i);
            // ADD_Chalao runs after the picker is started and before the launcher is finished.
            meraAD.ADD_Chalao();
            finishActivity();
            showEventPending = true;
        }
    };

    /**
     * Click handler for the tile shown to BAs; an outdated app version shows an upgrade dialog
     * instead of opening the chat menu.
     */
    private final View.OnClickListener oneOnOneClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tileClickLocked) {
                return;
            }
            tileClickLocked = true;
            setTilesClickable(false);
            if (VideoConsultationUtility.isAppVersionOutdated((CharSequence) minAppVersion)) {
                // The dialog's button only unlocks the tiles again; the user stays on the
                // launcher.
                VideoConsultationUtility.showUpgradeDialog(getActivity(), (dialog, which) -> onConsultDialogOk(dialog, which));
            } else {
                new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.BEAUTY_ADVISER, YMKLauncherEvent.Operation.CLICK).send();
                PermissionRequest permission = VideoConsultationUtility.createCallPermissionBuilder(getActivity()).build();
                // Once the call permissions are granted, the chat menu starts with
                // FLAG_ACTIVITY_CLEAR_TOP and the launcher finishes; a failed request unlocks the
                // tiles.
                permission.request().subscribe(new PermissionRequest.FlowCallback(permission) {
                    @Override
                    public void onGranted() {
                        Intent _intent = new Intent(getAppContext(), BAChatMenuActivity.class);
                        _intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(_intent);
                        finishActivity();
                    }
                }, e -> onConsultError(e));
            }
        }

        // Both handlers undo the lock taken in onClick so the launcher stays usable.
        private void onConsultDialogOk(DialogInterface dialog, int which) {
            tileClickLocked = false;
            setTilesClickable(true);
        }

        private void onConsultError(Throwable e) throws Exception {
            tileClickLocked = false;
            setTilesClickable(true);
        }
    };

    /**
     * Opens the looks screen; a pending new badge on the extras item is recorded on the launcher
     * event before it is sent.
     */
    private final View.OnClickListener looksClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tileClickLocked) {
                return;
            }
            tileClickLocked = true;
            setTilesClickable(false);
            new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.Templates).send();
            final NetworkManager2 networkManager2 = NetworkManager2.getInstance();
            if (networkManager2 != null && networkManager2.getBadgeState().hasNew(NewBadgeState.BadgeItemType.ExtrasItem)) {
                YMKLauncherEvent.setNewBadge(true);
            }
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.LOOKS, YMKLauncherEvent.Operation.CLICK).send();
            Intent intent = new Intent(getAppContext(), MoreMakeupActivity.class);
            startActivity(intent);
            finishActivity();
        }
    };

    /**
     * The action to run comes from LauncherUtility.setupPromoteTile, which binds this listener in
     * setupTileClickListeners.
     */
    private final LauncherUtility.PromoteTileClickListener promoteTile1Click = new LauncherUtility.PromoteTileClickListener() {
        @Override
        public void onClick(View v) {
            if (tileClickLocked) {
                return;
            }
            tileClickLocked = true;
            setTilesClickable(false);
            getAction().run(getActivity());
        }
    };

    private final LauncherUtility.PromoteTileClickListener promoteTile2Click = new LauncherUtility.PromoteTileClickListener() {
        @Override
        public void onClick(View v) {
            if (tileClickLocked) {
                return;
            }
            tileClickLocked = true;
            setTilesClickable(false);
            getAction().run(getActivity());
        }
    };

    /**
     * Returns true for every event, so the button never sees a normal click; ACTION_DOWN dims it
     * to 25 percent alpha and ACTION_UP or ACTION_CANCEL restores it.
     */
    private final View.OnTouchListener makeupCamTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    Log.debug("YMK173022-0001", "ACTION_DOWN");
                    setButtonAlpha(view, false);
                    Log.debug("YMK173022-0001", "ACTION_DOWN after doAnimation");
                    break;
                case MotionEvent.ACTION_UP:
                    Log.debug("YMK173022-0001", "ACTION_UP");
                    final float x = event.getX();
                    final float y = event.getY();
                    // Only a release inside the button counts as a click.
                    if (x < 0.0f || x > view.getWidth() || y < 0.0f || y > view.getHeight()) {
                        setButtonAlpha(view, true);
                    } else {
                        Log.debug("YMK173022-0001", "ACTION_UP performClick start");
                        view.performClick();
                        Log.debug("YMK173022-0001", "ACTION_UP performClick end");
                        setButtonAlpha(view, true);
                    }
                    Log.debug("YMK173022-0001", "ACTION_UP after doAnimation");
                    break;
                case MotionEvent.ACTION_CANCEL:
                    Log.debug("YMK173022-0001", "ACTION_CANCEL");
                    setButtonAlpha(view, true);
                    Log.debug("YMK173022-0001", "ACTION_CANCEL after doAnimation");
                    break;
                default:
                    break;
            }
            return true;
        }

        private void setButtonAlpha(View view, boolean enabled) {
            view.setAlpha(enabled ? 1f : 0.25f);
        }
    };

    /**
     * A static nested listener holding the fragment, so it reaches tileClickLocked and
     * setTilesClickable directly.
     */
    private final View.OnClickListener makeupCamClick = new MakeupCamClickListener(this);

    /**
     * In consultation mode the consultation settings screen opens in place of the normal one.
     */
    private final View.OnClickListener settingClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tileClickLocked) {
                return;
            }
            tileClickLocked = true;
            setTilesClickable(false);
            new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.Setting).send();
            final NetworkManager2 networkManager2 = NetworkManager2.getInstance();
            if (networkManager2 != null && networkManager2.getBadgeState().hasNew(NewBadgeState.BadgeItemType.LauncherSettingItem)) {
                YMKLauncherEvent.setNewBadge(true);
            }
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.SETTING, YMKLauncherEvent.Operation.CLICK).send();
            // The quick-launch flag is read at click time, so a mode change takes effect on the
            // next click.
            Intent intent = new Intent(getAppContext(), QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() ? ConsultationSettingActivity.class : SettingActivity.class);
            startActivity(intent);
            finishActivity();
        }
    };

    /**
     * The tag holds the DFP banner's deep link, set in setupDfpBannerContent; a click opens it and
     * logs a promote click for the current DFP item.
     */
    private final View.OnClickListener bannerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openDeeplink((Uri) v.getTag());
            logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.CLICK, BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBannerItem);
        }
    };

    /**
     * A change of account makes the stored follow states and the BA cache stale; a signed-in user
     * then gets a fresh consultation status.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            if (postAdapter != null && postAdapter.followMap != null) {
                postAdapter.followMap.clear();
            }
            VideoConsultationUtility.clearBaCache();
            if (userInfo != null) {
                loadConsultationStatus(userInfo.id);
            }
        }
    };

    /**
     * Shared by every tile given to setPressListeners, dimming a pressed tile to 25 percent alpha.
     */
    private final ObservableRelativeLayout.OnPressStateChangeListener pressStateListener = new ObservableRelativeLayout.OnPressStateChangeListener() {
        @Override
        public void onPressStateChanged(ObservableRelativeLayout v, boolean pressed) {
            v.setAlpha(pressed ? 0.25f : 1.0f);
        }
    };

    /**
     * Marks the feed stale on any account change and reloads the card order at once only while the
     * page is active and resumed; otherwise onResume does it when it sees the dirty flag.
     */
    private final AccountManager.AccountListener accountUpdateListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo newUser) {
            Log.debug();
            if (postAdapter != null) {
                postAdapter.dirty = true;
                postAdapter.invalidate();
            }
            if (pageActive && isResumed()) {
                loadCardOrder();
            }
        }
    };

    /**
     * checkDeviceSupport returns true, after a toast, when the device has no camera support, so
     * the tile does nothing there.
     */
    private final View.OnClickListener skinCareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (checkDeviceSupport() || tileClickLocked || !ActivityUtils.isAlive(getActivity())) {
                return;
            }
            YMKSkincareLivecam.setSource(YMKSkincareLivecam.Source.LAUNCHER);
            tileClickLocked = true;
            setTilesClickable(false);
            PermissionRequest permission = PermissionHelper.builder(getActivity(), R.string.permission_camera_fail)
                    .requiredPermissions(CameraCtrl.getRequiredPermissions())
                    .optionalPermissions(CameraCtrl.getOptionalPermissions())
                    .build();
            // Request code 1; openSkinCare runs only when the required camera permissions are
            // granted.
            permission.request().subscribe(new PermissionRequest.FlowCallback(permission, 1) {
                @Override
                public void onGranted() {
                    openSkinCare();
                }
            }, MainScheduler.ERROR_CONSUMER);
        }
    };

    /**
     * Runs on the background scheduler once, for the first activity emission (see
     * startupDisposable).
     */
    private final io.reactivex.functions.Consumer<Object> startupConsumer = new io.reactivex.functions.Consumer<Object>() {
        @Override
        public void accept(Object o) throws Exception {
            initUtility();
            initVenusModel();
            showHuaweiUpdateDialog();
        }

        private void initUtility() {
            StartupInitializer.init();
        }

        private void initVenusModel() {
            // VenusModel is loaded on the shared AsyncTask pool; any Throwable is logged so a
            // failed load cannot crash the app.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        VenusModel.getVenusModel();
                    } catch (Throwable e) {
                        Log.error("LauncherFragment", "VenusModel init failed.", e);
                    }
                }
            });
        }
    };

    /**
     * Runs on every activity emission (see brandCheckDisposable), so purchases and promotions are
     * checked again each time.
     */
    private final io.reactivex.functions.Consumer<Object> brandCheckConsumer = new io.reactivex.functions.Consumer<Object>() {
        @Override
        public void accept(Object o) throws Exception {
            scheduleBrandCheck();
            PurchaseChecker.INSTANCE.checkPurchase();
            welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPSubscriptionHelper.refreshPromotion().subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, MainScheduler.ERROR_CONSUMER); // the premium collections, for the looks panels
        }

        private void scheduleBrandCheck() {
            // SkuDownloader.BATCH.prepare runs on the io scheduler and the brand and SKU check
            // follows on the main thread.
            io.reactivex.Completable.fromRunnable((Runnable) SkuDownloader.BATCH::prepare)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(() -> checkBrandAndSku(), MainScheduler.ERROR_CONSUMER);
        }

        private void checkBrandAndSku() throws Exception {
            UserInfo user = AccountManager.getUserInfo();
            if (user != null) {
                loadConsultationStatus(user.id);
            } else {
                VideoConsultationUtility.clearBaCache();
            }

            if (getActivity() != null && getActivity().getIntent() != null) {
                Intent intent = getActivity().getIntent();
                // The extra defaults to true and is set to false after the first query, so later
                // emissions with the same intent skip the SKU status request.
                if (intent.getBooleanExtra("FLAG_QUERY_SKU", true)) {
                    intent.putExtra("FLAG_QUERY_SKU", false);
                    SkuRequester.requestSkuStatus(getActivity());
                }
            }

            SkuUnit2.resetCache();
            SkuSetUnit.clearHiddenSkuSetIds();
        }
    };

    /**
     * Inflates the fragment, sets up the post list with its footer, and adds the header views in
     * display order: main tiles, camera area, then the live-show card when present.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TraceLogger.TraceSection section = TraceLogger.begin("LauncherFragment", "onCreateView");
        adReadyObservable = adDelegate.getResult();
        View ret = inflater.inflate(R.layout.fragment_launcher, container, false);
        setupList(inflater, ret, null, Integer.valueOf(R.layout.bc_view_pf_footer));

        postClickEnabled = true;

        // postListView is created by setupList, so the cast must follow that call.
        listView = (ListView) postListView;

        // Consultation mode and normal mode use different header layouts; every later findView
        // searches these headers.
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            mainHeaderView = inflater.inflate(R.layout.launcher_main_layout, listView, false);
            cameraHeaderView = inflater.inflate(R.layout.launcher_camera_layout, listView, false);
        } else {
            mainHeaderView = inflater.inflate(R.layout.launcher_main_new_layout, listView, false);
            cameraHeaderView = inflater.inflate(R.layout.launcher_camera_new_layout, listView, false);

            if (!LowMemoryRestriction.isRestricted()) {
            }
        }

        // The footer is removed when the trending feed is never shown, namely in consultation mode
        // or on restricted low-memory devices.
        if (shouldHideFooter()) {
            listView.removeFooterView(footerView);
        }

        listView.addHeaderView(mainHeaderView, null, false);
        listView.addHeaderView(cameraHeaderView, null, false);

        if (liveShowCardView != null) {
            listView.addHeaderView(liveShowCardView, null, false);
        }
        listView.setHeaderDividersEnabled(false);
        // Only normal mode sizes the header areas from the list's first layout.
        if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            addTrendingLayoutListener();
        }

        AccountManager.addListener(accountUpdateListener);
        adController = new AdController();
        readBannerAdConfig();
        // Every new view starts as a first banner load, even though the static flag outlives the
        // instance.
        firstBannerLoad = true;
        section.close();

        // The acne animation is fetched only when the feature is on and its folder does not exist
        // yet; the download is tied to the activity's disposables.
        File animationDir = new File(DownloadFolderHelper.getAcneAnimationFolder());
        if (AcneDaily.isEnabled() && !animationDir.exists()) {
            DisposableHost activity = (DisposableHost) getActivity();
            if (activity != null) {
                activity.addDisposable(fetchAcneAnimation());
            }
        }

        // instantiating the Meri_Add_Wali_Class
        meraAD = new Meri_Add_Wali_Class(getActivity());

        return ret;
    }

    /**
     * Asks the network cache for the animation item, then downloads and unzips its archive on the
     * computation scheduler; failures are only logged.
     */
    public static io.reactivex.disposables.Disposable fetchAcneAnimation() {
        return new NetworkCacheRequests.DownloadItemRequest(
                Lists.newArrayList(new String[]{"ymk_acne_turn_head_animation"})
        ).request()
                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                .subscribe((io.reactivex.functions.Consumer<DownloadItemResponse>) LauncherFragment::onAnimationResponse,
                        (io.reactivex.functions.Consumer<Throwable>) LauncherFragment::onAnimationError);
    }

    private static void onAnimationResponse(DownloadItemResponse response) throws Exception {
        Log.debug("LauncherFragment", "GetDownloadItemResponse success");
        // Only the first returned item is used; if the list were empty, get(0) would throw inside
        // the consumer and RxJava would pass that to onAnimationError.
        unzipAnimation(response.getItems().get(0).uri);
    }

    private static void onAnimationError(Throwable throwable) throws Exception {
        Log.error("LauncherFragment", "GetDownloadItemResponse error" + throwable);
    }

    /**
     * Downloads the archive to the fixed zip path with the bounded retry count; success hands the
     * file to onAnimationDownloaded.
     */
    private static io.reactivex.disposables.Disposable unzipAnimation(URI uri) {
        File downloadFile = new File(DownloadFolderHelper.getAcneAnimationZipPath());

        return new FileDownloadRequest()
                .setUri(uri)
                .setDestination(downloadFile)
                .setRetryLimit(RetryLimits.getBoundedRetryCount())
                .setNetworkTaskManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                .asSingle()
                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                .subscribe((io.reactivex.functions.Consumer<DownloadCompleteReport>) report -> onAnimationDownloaded(downloadFile, report),
                        (io.reactivex.functions.Consumer<Throwable>) LauncherFragment::onDownloadError);
    }

    /**
     * Creates the extraction folder when needed and unzips into it; the folder's existence is what
     * onCreateView checks next time.
     */
    private static void onAnimationDownloaded(File downloadFile, DownloadCompleteReport report) throws Exception {
        Log.debug("LauncherFragment", "download success");
        String extractionDirectory = DownloadFolderHelper.getAcneAnimationFolder();
        File animationDirFile = new File(extractionDirectory);
        if (!animationDirFile.exists()) {
            animationDirFile.mkdirs();
        }
        UnzipHelper.unzip(downloadFile, animationDirFile);
    }

    private static void onDownloadError(Throwable throwable) throws Exception {
        Log.error("LauncherFragment", "download error " + throwable);
    }

    /**
     * Removes the listeners registered over the fragment's life, unregisters the network receiver
     * if it is still registered, and releases the ad and live-card controllers.
     */
    @Override
    public void onDestroy() {
        AccountManager.removeListener(accountUpdateListener);
        RefreshManager.followEvents.removeListener(refreshListener);
        if (receiverRegistered) {
            receiverRegistered = false;
            DeviceUtils2.unregisterReceiver(AppContext.getContext(), resumeReceiver);
        }
        horoscopeLoaded = false;
        if (adController != null) {
            adController.destroy(getActivity());
            adController.release();
        }
        if (liveCardController != null) {
            liveCardController.release();
        }
        // Banners are reset here only when the launcher page is not the one shown; onStop resets
        // them under the opposite condition.
        LauncherActivity activity = (LauncherActivity) getActivity();
        if (activity != null && !activity.isLauncherPageShown()) {
            if (bannerHandle != null) {
                LauncherBannerRequest.resetBanners(bannerHandle);
            }
        }
        super.onDestroy();
    }

    @Override
    public void initFooter() {
        super.initFooter();
        footerView.setBackgroundColor(Color.parseColor("#DFDFDF"));
    }

    /**
     * The horoscope and live cards are initialised only when the freshly inflated layout is not
     * visible and the app is not in consultation mode; otherwise only show events are logged.
     */
    private void addCardsLayout() {
        if (getContext() == null) {
            return;
        }
        cardsLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.launcher_cards_layout, listView, false);
        listView.addHeaderView(cardsLayout, null, false);
        if (cardsLayout.getVisibility() == View.VISIBLE || QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            logCardShowEvents(true, true, true, true);
        } else {
            initCardsViews();
            initHoroscopeCard();
        }
    }

    private boolean shouldHideFooter() {
        return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() || LowMemoryRestriction.isRestricted();
    }

    /**
     * Sizes the header areas from the list's first layout that happens with a live activity, then
     * removes itself.
     */
    private void addTrendingLayoutListener() {
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Width-to-height ratios: a main tile area of 320 by 280 and a 4:3 camera area.
            final float tileRatio = 320f / 280f;
            final float cameraRatio = 4f / 3f;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                TraceLogger.TraceSection section = TraceLogger.begin("LauncherFragment", "mTrendingList.onLayoutChange");
                Activity activity = getActivity();

                if (ActivityUtils.isAlive(activity)) {
                    // Example: a 360 dp wide screen at density 3 gives 1080 px, divided by 320/280
                    // gives a main area 945 px high.
                    final int tileHeight = (int) (ResourceUtils.dpToPx(activity.getResources().getConfiguration().screenWidthDp) / tileRatio);
                    int cameraHeight = computeCameraHeight(v, tileHeight);
                    if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                        setCameraHeight(cameraHeight);
                    }
                    setMainAreaHeight(tileHeight);
                    // Removed only when the activity was alive; a layout with a dead activity
                    // leaves the listener for the next one.
                    v.removeOnLayoutChangeListener(this);
                }
                section.close();
            }

            // Takes what is left of the list height after the main area and footer. Example: 2000
            // px list, 945 px main area and a 150 px footer give 905 px; if that is below the
            // minimum dimension, the camera part is 1080 / (4/3) = 810 px and the result becomes
            // 2000 - 810 - 150 = 1040 px.
            private int computeCameraHeight(View v, int mainAreaHeight) {
                int footViewHeight = 0;
                if (!shouldHideFooter()) {
                    footViewHeight = (int) Globals.getInstance().getResources().getDimension(R.dimen.launcher_bottom_space);
                }
                int cameraHeight = v.getMeasuredHeight() - mainAreaHeight - footViewHeight;
                if (cameraHeight < Globals.getInstance().getResources().getDimension(R.dimen.launcher_camera_area_container_height)) {
                    cameraHeight = (int) (Globals.getInstance().getResources().getDisplayMetrics().widthPixels / cameraRatio);
                    cameraHeight = v.getMeasuredHeight() - cameraHeight - footViewHeight;
                }
                return cameraHeight;
            }

            // Only consultation mode applies the camera height, and only when it actually changed,
            // to avoid a needless relayout.
            private void setCameraHeight(int cameraHeight) {
                if (cameraHeaderView.getLayoutParams().height != cameraHeight) {
                    ViewGroup.LayoutParams params = cameraHeaderView.getLayoutParams();
                    params.height = cameraHeight;
                    cameraHeaderView.setLayoutParams(params);
                }
            }

            private void setMainAreaHeight(int tileHeight) {
                final AbsListView.LayoutParams params = (AbsListView.LayoutParams) mainHeaderView.getLayoutParams();
                params.height = tileHeight;
                // The new params are applied on a later message through Globals.post rather than
                // inside this layout callback.
                Globals.post(new Runnable() {
                    @Override
                    public void run() {
                        mainHeaderView.setLayoutParams(params);
                    }
                });
            }
        });
    }

    /**
     * Looks up the views inside the headers, binds click and scroll listeners, resets
     * StatusManager for a fresh session and schedules the startup work on the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        TraceLogger.TraceSection section = TraceLogger.begin("LauncherFragment", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Makes the first onStart load banners even if the user-visible hint has not arrived.
        startPending = true;

        // Initialize ScrollView
        visibilityChecker = new VisibilityScrollView(getContext());

        bannerPager = (ViewPager) findView(R.id.launcher_banner_viewpager);
        liveOverlayPager = (LiveViewPager) findView(R.id.liveOverlayPager);
        // Touches on the live overlay pager are also passed to the banner pager, so both move
        // together.
        liveOverlayPager.setDelegateView(bannerPager);
        bannerIndicator = (IndicatorView) findView(R.id.launcher_banner_viewpager_indicator);

        extraButton = findView(R.id.launcherExtra);
        settingButton = findView(R.id.launcherSettingButton);
        naturalMakeupTile = (ObservableRelativeLayout) findView(R.id.launcherNaturalMakeupBtn);
        oneOnOneTile = (ObservableRelativeLayout) findView(R.id.one_on_one);
        oneOnOneBaTile = (ObservableRelativeLayout) findView(R.id.one_on_one_ba);
        oneToOneImage = (ImageView) findView(R.id.one_to_one_tile_image_view);
        oneToOneBackground = (ImageView) findView(R.id.one_to_one_tile_background);
        oneToOneTitle = (TextView) findView(R.id.one_to_one_tile_title);
        dfpTile = (ObservableRelativeLayout) findView(R.id.launcher_dfp_parent);

        nativeAdTile = (ObservableRelativeLayout) findView(R.id.launcher_native_ad_tile);
        // The native ad tile must be attached before adDelegate shows or hides anything.
        adDelegate.attachView(nativeAdTile);

        promoteTile1 = (ObservableRelativeLayout) findView(R.id.launcherPromoteTile1);
        promoteTile2 = (ObservableRelativeLayout) findView(R.id.launcherPromoteTile2);

        initBrandWallTile();

        // Consultation mode uses a camera button for skin care, normal mode a tile.
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            initSkinCareCamButton();
        } else {
            initSkinCareTile();
        }
        makeupCamButton = findView(R.id.launcherMakeupCamBtn);
        makeupCamButton.setOnTouchListener(makeupCamTouch);
        makeupCamButton.setOnClickListener(makeupCamClick);

        // The hint under the makeup-cam button appears only in normal mode and until the user has
        // tried more cameras.
        if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && !PreferenceHelper.hasTriedMoreCam()) {
            tryMoreCamBtn = (TextView) findView(R.id.tryMoreCamBtn);
            // API 19 and below get a different hint text.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                tryMoreCamBtn.setText(R.string.skin_makeup_try_them);
            }
            tryMoreCamBtn.setVisibility(View.VISIBLE);
        }
        bannerTileImage = (ImageView) findView(R.id.launcher_banner_tile);

        naturalMakeupTile.setOnClickListener(naturalMakeupClick);
        oneOnOneBaTile.setOnClickListener(oneOnOneClick);
        promoteTile2.setOnClickListener(promoteTile2Click);
        extraButton.setOnClickListener(looksClick);
        settingButton.setOnClickListener(settingClick);

        // ListView keeps one scroll listener, so this one forwards each callback to the launcher
        // and bottom-bar listeners in order.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private final List<AbsListView.OnScrollListener> listeners = ImmutableList.of(new LauncherScrollListener(), new BottomBarScrollListener());

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (AbsListView.OnScrollListener l : listeners) {
                    l.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                for (AbsListView.OnScrollListener l : listeners) {
                    l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });

        tilesScrollView = (HorizontalScrollView) findView(R.id.launcherTilesScrollView);
        final ViewGroup tilesRegion = (ViewGroup) findView(R.id.launcherTilesRegion);
        // The touch listener reports the strip's scroll state, which onTileScroll uses to send
        // show events when scrolling stops.
        final TileScrollTouchListener tilesTouchListener = new TileScrollTouchListener(tilesScrollView, tilesRegion, false, null, true);
        tilesScrollView.setOnTouchListener(tilesTouchListener);

        // The first view is the region that bounds visibility; the rest are the tiles whose show
        // events are tracked.
        tileVisibility = new ViewVisibilityTracker(
                tilesRegion,
                dfpTile,
                brandWallTile,
                nativeAdTile,
                promoteTile1,
                promoteTile2,
                oneOnOneTile,
                oneOnOneBaTile
        );

        bannerVisibility = new ViewVisibilityTracker(
                findView(R.id.launcher_main_area),
                bannerPager
        );

        // The first show event after creation is marked as a refresh.
        showEventPending = true;

        if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            tilesTouchListener.setOnScrollStateChangedListener(this::onTileScroll);
        }

        // The network API is initialised only outside the China store.
        if (!StoreProvider.CURRENT.isChina()) {
            YMKNetworkAPI.init(getActivity());
        }

        registerListeners();
        Log.debug("LauncherFragment", "setIntentFromCamera to false");
        // Clears the camera, edit and library entry flags and the face, beauty and makeup modes,
        // so flows started from the launcher begin clean.
        StatusManager.getInstance().setIntentFromCamera(false);
        StatusManager.getInstance().setIntentFromEdit(false);
        StatusManager.getInstance().setIntentFromLibrary(false);
        StatusManager.getInstance().setFaces((Collection) Collections.emptyList());
        StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, true);

        // Zero means not yet stored: the GL maximum texture size is read once and cached in
        // preferences for later launches.
        int maxGLTextureSize = PreferenceHelper.getInt("TEXTURE_MAX_SIZE", 0);
        if (maxGLTextureSize == 0) {
            maxGLTextureSize = GLInfo.maxTextureSize;
            PreferenceHelper.putInt("TEXTURE_MAX_SIZE", maxGLTextureSize);
        }
        Log.debug("LauncherFragment", "GL_MAX_TEXTURE_SIZE=" + maxGLTextureSize);

        // On first launch the photo quality, camera settings and defaults are initialised before
        // any tile can be used.
        if (PreferenceHelper.isFirstLaunch()) {
            PreferenceHelper.setPhotoQuality(PhotoQuality.HIGH);
            PreferenceHelper.initCameraSettings();
            PreferenceHelper.initDefaultSettings();

            Integer memory = DeviceUtils.getTotalRamKb();
            if (memory != null) {
                memory.toString();
            }
        }

        ConsultationModeUnit.setupPreviewText(findView(R.id.consultation_mode_preview_text));
        // In consultation mode, when launchConsultation does not take over, the brand deep link is
        // opened from the launcher.
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && !isConsultationModeEnabled()) {
            handleConsultationDeeplink();
        }

        initAppIndexing();

        // The override turns auto-loading off on restricted low-memory devices whatever the caller
        // asks.
        new FollowingPostAdapter(getActivity(), listView, R.layout.bc_view_item_following_post, null, null, new PostListFragment.AdapterCallback()) {
            @Override
            public void setAutoLoad(boolean isEnabled) {
                super.setAutoLoad(!LowMemoryRestriction.isRestricted() && isEnabled);
            }
        };
        // Pull-to-refresh stays off until enableTrendingList finds the trending card in the card
        // order.
        refreshLayout.setEnabled(false);

        BaiduAutoUpdateUtils.INSTANCE.checkUpdate(getActivity());
        initSkinCareCardsEffect();
        section.close();

        // Debug builds and enabled test settings open the test settings screen from the logo.
        if (AppContext.isDebugMode() || TestConfigHelper.getInstance().isTestSettingsEnabled()) {
            findView(R.id.launcherLogo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(getAppContext(), TestSettingActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * State 0 is the idle state: show events are sent when the tile strip stops scrolling.
     */
    private void onTileScroll(int state) {
        if (state == 0) {
            Log.debug("LauncherTileBanner", "send show event from OnScrollStateChangedListener");
            sendShowEvents();
        }
    }

    /**
     * Subscribes the startup work and the brand check to the activity's emissions through the
     * activity's disposables, and sets the toast background colour.
     */
    private void initSkinCareCardsEffect() {
        final FragmentActivity activity = getActivity();
        if (ActivityUtils.isAlive(activity)) {
            final ActivityProvider activityProvider = (ActivityProvider) activity;
            final DisposableHost disposableHost = (DisposableHost) activity;
            final Observable<Activity> resumed = activityProvider.observeActivity();
            disposableHost.addDisposable(startupDisposable(resumed));
            disposableHost.addDisposable(brandCheckDisposable(resumed));
        }
        ToastUtils.setBackgroundColor(ResourceUtils.getColor(R.color.alert_dialog_background_color_pink));
    }

    /**
     * take(1) limits the startup work to the first emission.
     */
    private io.reactivex.disposables.Disposable startupDisposable(Observable<Activity> resumed) {
        return resumed
                .take(1L)
                .observeOn(MoreSchedulers.background())
                .subscribe(startupConsumer, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    /**
     * No take, so brandCheckConsumer runs again on every emission.
     */
    private io.reactivex.disposables.Disposable brandCheckDisposable(Observable<Activity> resumed) {
        return resumed
                .observeOn(MoreSchedulers.background())
                .subscribe(brandCheckConsumer, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    private void initSkinCareTile() {
        skinCareTile = (ObservableRelativeLayout) findView(R.id.launcherSkinCareTile);
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            skinCareTile.setVisibility(View.GONE);
        } else {
            skinCareTile.setVisibility(View.VISIBLE);
            skinCareTile.setOnClickListener(skinCareClick);
        }
    }

    /**
     * Hidden in consultation mode and bound to the skin-care click otherwise.
     */
    private void initSkinCareCamButton() {
        skinCareCamButton = findView(R.id.launcherSkinCareCamBtn);
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            skinCareCamButton.setVisibility(View.GONE);
        } else {
            skinCareCamButton.setVisibility(View.VISIBLE);
            skinCareCamButton.setOnClickListener(skinCareClick);
        }
    }

    /**
     * In normal mode the listener is set here, but visibility is decided later by checkBrandWall.
     */
    private void initBrandWallTile() {
        brandWallTile = (ObservableRelativeLayout) findView(R.id.launcherBrandWallBtn);
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            brandWallTile.setVisibility(View.GONE);
        } else {
            brandWallTile.setOnClickListener(brandWallClick);
        }
    }

    /**
     * Shows the cached brand-wall state at once, then asks the server for the brand list, stores
     * the new result under the user-scoped key and updates the tile; a failed request leaves the
     * cached state.
     */
    private void checkBrandWall() {
        brandWallTile = (ObservableRelativeLayout) findView(R.id.launcherBrandWallBtn);
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            return;
        }
        final String cacheKey = AccountManager.getUserScopedKey("CUSTOM_KEY_LAUNCHER_BRAND_CACHE");
        if (KeyValueStore.getInstance().getBoolean(cacheKey)) {
            brandWallTile.setVisibility(View.VISIBLE);
        } else {
            brandWallTile.setVisibility(View.GONE);
        }

        BrandNetwork.listBrands().then(new PromisedTask.TaskCallback() {
            @Override
            protected void onDone(Object object) {
                handleBrandList((BrandNetwork) object);
            }

            protected void handleBrandList(BrandNetwork result) {
                final boolean enabled = LauncherUtility.hasBrandWall(result);
                KeyValueStore.getInstance().putBoolean(cacheKey, enabled);
                brandWallTile.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                super.onError(error);
            }
        });
    }

    /**
     * Runs once per visit: it rotates the one-on-one banner and starts the availability check.
     */
    private void refreshOneOnOneTile() {
        if (!oneOnOneRefreshPending) {
            return;
        }
        oneOnOneRefreshPending = false;

        if (oneOnOneRotator != null) {
            oneOnOneRotator.rotate();
        }
        checkOneOnOneAvailability();
    }

    /**
     * The user id is read before the async chain, so the result is applied for the user who was
     * signed in when the check began.
     */
    private void checkOneOnOneAvailability() {
        final Long userId = AccountManager.getUserId();
        DisposableHost activity = (DisposableHost) getActivity();
        if (activity == null) {
            return;
        }
        activity.addDisposable(
                DoNetworkManager.load()
                        .toSingle()
                        .flatMap((io.reactivex.functions.Function<DoNetworkManager, SingleSource<Boolean>>) doNetworkManager -> checkConsultationAvailability(doNetworkManager))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                (io.reactivex.functions.Consumer<Boolean>) serviceHours -> onBaStatusResult(userId, serviceHours),
                                (io.reactivex.functions.Consumer<Throwable>) e -> onOneOnOneCheckError(e)
                        )
        );
    }

    /**
     * Each failed condition throws, which ends the chain in onOneOnOneCheckError and hides the
     * tile.
     */
    private SingleSource checkConsultationAvailability(DoNetworkManager manager) throws Exception {
        if (!CameraFeatureFlags.canUseRuntimeFeature()) {
            throw new Exception("Device not supported");
        }

        // The minimum version and age are stored only when the whole response chain is present;
        // consultation must be enabled in that response.
        if (manager != null && manager.initResponse != null && manager.initResponse.misc != null && manager.initResponse.misc.appVer != null) {
            minAppVersion = manager.initResponse.misc.appVer.minimum;
            minAge = manager.initResponse.misc.minAge;
            if (!manager.initResponse.enableConsult) {
                throw new Exception("doNetworkManager.initResponse.enableConsult = " + manager.initResponse);
            }
        }

        // guest user
        if (VideoConsultationUtility.isAgeRestricted() && AccountManager.getUserInfo() == null) {
            throw new Exception("Guest user under valid age");
        }

        // Waits for both the service hours and the server time, and emits whether the server time
        // falls within the hours.
        return io.reactivex.Single.zip(
                DoNetworkBrand.getServiceHours().toSingle(),
                DoNetworkMisc.getServerTime().toSingle(),
                (serviceHoursResult, serverTime) -> isServiceHours(serviceHoursResult, serverTime)
        );
    }

    private static Boolean isServiceHours(DoNetworkBrand.ServiceHoursResult serviceHoursResult, DoNetworkMisc.ServerTime serverTime) throws Exception {
        if (serviceHoursResult == null || serverTime == null) {
            throw new IllegalArgumentException("serviceHoursResult == null || serverTime == null");
        }
        return VideoConsultationUtility.isInServiceHours(serviceHoursResult.getResult(), serverTime.getTime());
    }

    /**
     * Signed-out users get the consultation tile directly; signed-in users are first checked for
     * BA status.
     */
    private void onBaStatusResult(Long userId, Boolean serviceHours) throws Exception {
        if (userId == null) {
            showOneOnOneTile(serviceHours);
        } else {
            checkBaStatus(userId.longValue(), serviceHours);
        }
    }

    /**
     * The error is logged and the tile is hidden on the UI thread.
     */
    private void onOneOnOneCheckError(final Throwable e) throws Exception {
        DoNetworkManager.getLogger().e("LauncherFragment", "[checkOneOnOneTileShow] onError:" + e);
        AppContext.runOnUiThread(() -> hideOneOnOneTile());
    }

    /**
     * A failed BA query falls back to the network state: with network the consultation tile is
     * shown, without it both tiles are hidden.
     */
    private void checkBaStatus(final long userId, final Boolean serviceHours) {
        // A BA gets the BA tile; other users get the consultation tile only when old enough.
        DoNetworkBA.isBA(userId, true).then(new PromisedTask.TaskCallback() {
            @Override
            protected void onDone(Object object) {
                handleBaResult((DoNetworkBA.Result) object);
            }

            protected void handleBaResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> isBaResult) {
                if ((DoNetworkBA.IsBAResult) isBaResult.getResult() != null) {
                    showOneOnOneBa();
                } else if (AccountManager.getUserAge(new Date()) >= minAge) {
                    showOneOnOneTile(serviceHours);
                    VideoConsultationUtility.markEligible();
                } else {
                    hideOneOnOneTile();
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                DoNetworkManager.getLogger().e("LauncherFragment", "[onError]isBA:" + error);
                Globals.post(() -> fallbackOneOnOne(serviceHours));
            }

            private void fallbackOneOnOne(Boolean serviceHours) {
                if (YMKNetworkAPI.isNetworkAvailable()) {
                    showOneOnOneTile(serviceHours);
                } else {
                    hideOneOnOneTile();
                }
            }
        });
    }

    /**
     * Only one of the two one-on-one tiles is ever visible.
     */
    private void showOneOnOneBa() {
        oneOnOneBaTile.setVisibility(View.VISIBLE);
        oneOnOneTile.setVisibility(View.GONE);
    }

    /**
     * Chooses the tile's banner when permissions pass, shows the tile, sends or schedules its show
     * event and sets the new and service-hours icons. A null serviceHours, as from the refresh
     * tick, leaves the service-hours icon unchanged.
     */
    private void showOneOnOneTile(Boolean serviceHours) {
        if (PermissionChecker.forActivity(getActivity()).pass()) {
            int previousIndex = oneOnOneRotator != null ? oneOnOneRotator.getIndex() : 0;
            oneOnOneRotator = new RotatingBanner(BannerUtils.BannerAdUnitType.ONE_ON_ONE, previousIndex);
            final BannerPrototype.BannerItem bannerItem = oneOnOneRotator.fetchBanners();
            // Without a banner the default image, title and a click with no deep link are used,
            // and no refresh is scheduled.
            if (bannerItem == null) {
                GlideImageLoader.with(oneOnOneTile)
                        .load(Integer.valueOf(R.drawable.ico_tile_ba_01_n))
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .into(oneToOneImage);
                oneToOneImage.setVisibility(View.VISIBLE);
                oneToOneTitle.setText(R.string.one_on_one_consultation_tile_default_new);
                oneToOneBackground.setImageDrawable(null);
                oneOnOneTile.setOnClickListener(new OneOnOneClickListener(null));
                oneOnOneBannerItem = null;
            } else {
                GlideImageLoader.with(oneOnOneTile)
                        .load(bannerItem.path)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .into(oneToOneBackground);
                oneToOneImage.setVisibility(View.GONE);
                oneToOneTitle.setText(bannerItem.title);
                oneOnOneShowTime = System.currentTimeMillis();
                oneOnOneBannerItem = bannerItem;
                oneOnOneTile.setOnClickListener(new OneOnOneClickListener(bannerItem.uri));
                Globals.removeCallbacks(oneOnOneRefreshTask);
                // The next tick is scheduled from the rotation period of this banner's zero-based
                // slot, index - 1.
                postDelayed(oneOnOneRefreshTask, BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBannerItem.index - 1));
            }
        }
        oneOnOneTile.setVisibility(View.VISIBLE);
        // A visible tile sends its show event now; a hidden one waits for its next layout through
        // OneOnOneLayoutListener.
        if (tileVisibility.isVisible(oneOnOneTile)) {
            YMKLauncherPromoteTileEvent.setShown(BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), true);
            logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW, BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBannerItem);
            Log.debug("LauncherTileBanner", "send mOneOnOneBtn show event in showVideoConsultationUserTile");
        } else {
            if (oneOnOneLayoutListener == null) {
                oneOnOneLayoutListener = new OneOnOneLayoutListener();
            }
            oneOnOneTile.addOnLayoutChangeListener(oneOnOneLayoutListener);
        }

        final View newIcon = oneOnOneTile.findViewById(R.id.one_to_one_new_icon);
        if (newIcon != null) {
            newIcon.setVisibility(LauncherUtility.isNewBadgeShown("TILE_NEW_BADGE_ONE_TO_ONE") ? View.VISIBLE : View.GONE);
        }

        final View notInServiceHoursIcon = oneOnOneTile.findViewById(R.id.in_service_hours_icon);
        if (notInServiceHoursIcon != null && serviceHours != null) {
            // The service-hours icon shows only when within service hours and the new badge is not
            // shown. Example: true with no badge gives VISIBLE; false, or a shown badge, gives
            // GONE.
            notInServiceHoursIcon.setVisibility(!serviceHours || LauncherUtility.isNewBadgeShown("TILE_NEW_BADGE_ONE_TO_ONE") ? View.GONE : View.VISIBLE);
        }
        oneOnOneBaTile.setVisibility(View.GONE);
    }

    private void hideOneOnOneTile() {
        oneOnOneBaTile.setVisibility(View.GONE);
        oneOnOneTile.setVisibility(View.GONE);
    }

    /**
     * Only a LauncherActivity can preload the leave ad.
     */
    private void preloadLeaveAdPage() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof LauncherActivity)) {
            return;
        }
        TraceLogger.TraceSection section = TraceLogger.begin("LauncherFragment", "preloadLeaveAd");
        ((LauncherActivity) activity).preloadLeaveAd();
        section.close();
    }

    /**
     * Hides the DFP tile in consultation mode; otherwise, once per visit, restarts the rotation at
     * index 0 and loads a banner.
     */
    private void refreshDfpTile() {
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            dfpTile.setVisibility(View.GONE);
            return;
        }
        if (!dfpRefreshPending) {
            return;
        }
        dfpRefreshPending = false;

        if (dfpRotator != null) {
            // loadDfpBanner builds its new rotator from this index, so each visit starts with the
            // first banner.
            dfpRotator.setIndex(0);
        }

        loadDfpBanner();
    }

    /**
     * Without a banner the tile is hidden and a listener waits for a download; with one the tile
     * is filled and the next tick is scheduled from that banner's rotation period.
     */
    private void loadDfpBanner() {
        if (bannerTileImage == null) {
            return;
        }
        int previousIndex = dfpRotator != null ? dfpRotator.getIndex() : 0;
        dfpRotator = new RotatingBanner(BannerUtils.BannerAdUnitType.DEDEFP, previousIndex);
        BannerPrototype.BannerItem bannerItem = dfpRotator.fetchBanners();
        if (bannerItem == null) {
            Log.debug("TileBanner", "No Data, Add Callback and wait");
            dfpTile.setVisibility(View.GONE);
            // Called when banners finish downloading; onDfpBannerDownloaded loads them.
            dfpRotator.setListener(() -> onDfpBannerDownloaded());
        } else {
            Log.debug("TileBanner", "Get banner: " + bannerItem.path);
            setupDfpBannerContent(bannerItem);
            Globals.removeCallbacks(dfpRefreshTask);
            postDelayed(dfpRefreshTask, BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBannerItem.index - 1));
        }
    }

    /**
     * The listener is cleared first so one download triggers one reload, which is posted to the
     * main thread.
     */
    private void onDfpBannerDownloaded() {
        Log.debug("TileBanner", "Banner Downloaded");
        dfpRotator.setListener(null);
        Globals.post(() -> reloadDfpBanner());
    }

    private void reloadDfpBanner() {
        loadDfpBanner();
    }

    /**
     * Fills the DFP tile, records when it was shown and sends the show event now or on the tile's
     * next layout.
     */
    private void setupDfpBannerContent(final BannerPrototype.BannerItem bannerItem) {
        bannerTileImage.setImageDrawable(bannerItem.loadDrawable());
        dfpTile.setVisibility(View.VISIBLE);
        bannerTileImage.setOnClickListener(bannerClick);
        if (bannerItem.uri != null) {
            // The tag is only written when the banner has a deep link, so a banner without one
            // keeps whatever tag the image already had.
            bannerTileImage.setTag(bannerItem.uri);
        }
        bannerShowTime = System.currentTimeMillis();
        dfpBannerItem = bannerItem;
        if (tileVisibility.isVisible(dfpTile)) {
            YMKLauncherPromoteTileEvent.setShown(BannerUtils.BannerAdUnitType.DEDEFP.getType(), true);
            logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW, BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBannerItem);
            Log.debug("LauncherTileBanner", "send mDfpBtn show event in setupTileBannerContent");
        } else {
            if (dfpLayoutListener == null) {
                dfpLayoutListener = new DfpLayoutListener();
            }
            dfpTile.addOnLayoutChangeListener(dfpLayoutListener);
        }
    }

    /**
     * Ignores a null item, so tiles without a banner send nothing; clicks are always sent.
     */
    private static void logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation op, String modelType, BannerPrototype.BannerItem item) {
        if (item == null) {
            return;
        }
        if (op == YMKLauncherPromoteTileEvent.Operation.SHOW) {
            // Each banner index is reported as shown only once.
            if (YMKLauncherPromoteTileEvent.getLastShownIndex(modelType) == item.index) {
                return;
            }
            YMKLauncherPromoteTileEvent.setLastShownIndex(modelType, item.index);
        }
        YMKLauncherPromoteTileEvent.Builder builder = new YMKLauncherPromoteTileEvent.Builder(op).setBanner(item);
        new YMKLauncherPromoteTileEvent(builder).send();
    }

    private static void postDelayed(Runnable r, long millis) {
        Globals.postDelayed(r, millis);
    }

    /**
     * Loads the next banner only when the tile is visible and the period has passed. Example: a
     * 5000 ms period and 6200 ms since showing give 6 >= 5 seconds, so a new banner loads.
     */
    private void onDfpRefreshTick() {
        if (dfpBannerItem == null) {
            return;
        }
        if (tileVisibility.isVisible(dfpTile) && (int) ((System.currentTimeMillis() - bannerShowTime) / 1000L)
                >= BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBannerItem.index - 1) / 1000L) {
            loadDfpBanner();
        }
    }

    /**
     * Redraws the one-on-one tile when it is visible and its banner's time is up, passing null so
     * the service-hours icon is left as is.
     */
    private void onOneOnOneRefreshTick() {
        if (tileVisibility.isVisible(oneOnOneTile) && oneOnOneBannerItem != null
                && (int) ((System.currentTimeMillis() - oneOnOneShowTime) / 1000L)
                >= BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.DEDEFP.getType(), oneOnOneBannerItem.index - 1) / 1000L) {
            showOneOnOneTile((Boolean) null);
        }
    }

    private boolean isConsultationModeEnabled() {
        return ConsultationModeUnit.launchConsultation(getActivity());
    }

    /**
     * Skipped when the launching intent asks not to go to promotion; a failed deep link shows an
     * unsupported-link dialog and leaves the launcher open.
     */
    private void handleConsultationDeeplink() {
        if (getActivity() == null || getActivity().getIntent().getBooleanExtra("FLAG_PREVENT_GO_PROMOTION", false)) {
            return;
        }
        if (ConsultationModeUnit.getInstance().hasBrandUrl()) {
            try {
                ActionUrlHelper.startActivityByActionUrl(ConsultationModeUnit.getInstance().getBrandUrl(), getActivity(), new Intent());
                getActivity().finish();
            } catch (Throwable e) {
                Log.debug("LauncherFragment", "ActionUrlHelper.startActivityByActionUrl failed", e);
                ConsultationLog.debug("LauncherFragment", "ActionUrlHelper.startActivityByActionUrl failed", e);
                ActionUrlHelper.showMessageDialog(getActivity(), R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Builds an android-app URI from the package name and the launcher host string, tagged with
     * appindexing as the source type, as the launcher's app indexing request.
     */
    private void initAppIndexing() {
        appIndexBuilder = UriRequestBuilder.create();

        final Uri uri = Uri.parse("android-app://" + AppContext.getContext().getPackageName() + "/ymk/" + getResources().getString(R.string.host_launcher) + "/?Type=&SourceType=appindexing&SourceId=launcher");
        appIndexRequest = appIndexBuilder.newRequest(uri, getResources().getString(R.string.appindex_title_launcher), "Youcam Beauty  - Makeover Studio");
    }

    /**
     * Paired with unregisterListeners in onDestroyView; the network manager may not exist yet, in
     * which case it is skipped.
     */
    private void registerListeners() {
        final NetworkManager2 networkManager = NetworkManager2.getInstance();
        if (networkManager != null) {
            networkManager.addListener(this);
        }
        AccountManager.addListener(accountListener);
    }

    private void unregisterListeners() {
        final NetworkManager2 networkManager = NetworkManager2.getInstance();
        if (networkManager != null) {
            networkManager.removeListener(this);
        }
        AccountManager.removeListener(accountListener);
    }

    /**
     * Detaches the adapter and releases the listeners, banners, ad delegate and visibility
     * trackers tied to this view.
     */
    @Override
    public void onDestroyView() {
        listView.setAdapter(null);
        postAdapter = null;
        unregisterListeners();
        LauncherBannerRequest.cleanLiveAndBuiltInBanner();
        adDelegate.onDestroy();
        tileVisibility.release();
        bannerVisibility.release();
        super.onDestroyView();
    }

    /**
     * Unlocks the tiles, resets pressed states and badges, releases the previous image, and
     * refreshes the brand wall and DFP tile each time the launcher comes back.
     */
    @Override
    public void onResume() {
        TraceLogger.TraceSection section = TraceLogger.begin("LauncherFragment", "onResume");
        ++resumeCount;
        super.onResume();
        if (liveCardController != null) {
            liveCardController.resume();
        }
        BrandCampaignPreference.getInstance().reload();
        // Pressed states from the last tap would otherwise stay dimmed on return.
        dfpTile.setPressed(false);
        nativeAdTile.setPressed(false);
        setPressListeners(naturalMakeupTile, oneOnOneBaTile, oneOnOneTile, skinCareTile, promoteTile1, promoteTile2, brandWallTile);
        setupTileClickListeners();

        final long now = System.currentTimeMillis();
        // A synthetic ACTION_CANCEL makes makeupCamTouch restore the button's full alpha.
        makeupCamButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, -1, -1, 0));

        // The first resume is reported as a first visit and later ones as return visits.
        if (userVisible || startPending) {
            logLauncherShow(resumeCount != 1);
        }

        // While the page is active, the first resume is skipped because onPageShow already loaded;
        // later ones reload and log card events.
        if (pageActive) {
            if (firstResume) {
                firstResume = false;
            } else {
                loadAfterResume(true);
                logCardShowEvents(true, true, true, true);
            }
        }

        Globals.getInstance().setPausedPage((String) null);

        setTilesClickable(true);
        tileClickLocked = false;

        updateBadges();

        // The image opened before leaving is released and all image state is cleared, so the next
        // flow starts without one.
        long id = StatusManager.getInstance().getImageId();
        ViewEngine.getInstance().releaseImage(id);

        // Clean up data.
        StatusManager.getInstance().clearImageStates();

        StatusManager.getInstance().setImageId(-1L, sourceId);
        StatusManager.getInstance().setImageIds(null, sourceId);

        BaseActivity.setDeepLinkSource("");

        // In live demo mode with auto start, the landscape camera opens two seconds after resume
        // and the launcher finishes.
        if (LiveDemoConfigHelper.getInstance().isEnabled() && LiveDemoConfigHelper.getInstance().isAutoStartCamera()) {
            Globals.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent(getAppContext(), CameraLandscapeActivity.class);
                    startActivity(intent);
                    finishActivity();
                }
            }, 2000L);
        }
        // A feed marked dirty by an account change reloads the card order here.
        if (postAdapter != null && postAdapter.dirty) {
            loadCardOrder();
        }
        logLauncherExposure();
        checkBrandWall();
        refreshDfpTile();
        section.close();
    }

    /**
     * Null views are skipped; skinCareTile, for example, stays null in consultation mode.
     */
    private void setPressListeners(ObservableRelativeLayout... views) {
        for (ObservableRelativeLayout view : views) {
            if (view != null) {
                view.setOnPressStateChangeListener(pressStateListener);
                view.setPressed(false);
            }
        }
    }

    /**
     * Puts the cards at the bottom-space offset, from where showCardsLayout slides them into
     * place, then fetches the card order.
     */
    private void initHoroscopeCard() {
        horoscopeView = findView(R.id.daily_horo_fragment);
        horoscopeNoNetwork = findView(R.id.launcher_horoscope_no_network);
        bottomSpace = Globals.getInstance().getResources().getDimension(R.dimen.launcher_bottom_space);
        cardsLayout.setTranslationY(bottomSpace);
        loadCardOrder();
    }

    /**
     * Errors are dropped, so a failed order request leaves the cards as inflated.
     */
    private void loadCardOrder() {
        new NetworkCacheRequests.LauncherCardOrderRequest().request()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<List<String>>() {
            @Override
            public void accept(List<String> cards) throws Exception {
                applyCardOrder(cards);
            }
        }, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    /**
     * A null order or a missing cards layout changes nothing and returns false.
     */
    private boolean applyCardOrder(Collection<String> cards) {
        if (cards == null || cardsLayout == null) {
            return false;
        }
        hideUnselectedCards(cards);
        reorderCards(cards);
        enableTrendingList(cards);
        return true;
    }

    /**
     * Hides each mapped card missing from the order; the live schedule card is told whether it is
     * included instead of being hidden. No card is made visible again here.
     */
    private void hideUnselectedCards(Collection<String> cards) {
        if (liveScheduleCard != null) {
            liveScheduleCard.setIncluded(new HashSet<>(cards).contains("card_live_schedule"));
        }

        for (String cardId : cardIdToViewId.keySet()) {
            if ("card_live_schedule".equals(cardId) || cards.contains(cardId)) {
                continue;
            }

            Integer viewId = cardIdToViewId.get(cardId);
            if (viewId == null) {
                continue;
            }

            View view = cardsLayout.findViewById(viewId);
            if (view == null) {
                continue;
            }

            view.setVisibility(View.GONE);
        }
    }

    /**
     * Removing and re-adding each listed card moves it to the end. Example: ["card_target",
     * "card_horoscope"] leaves the unlisted cards first, then target, then horoscope; unknown ids
     * are skipped.
     */
    private void reorderCards(Iterable<String> cards) {
        for (String cardId : cards) {
            Integer viewId = cardIdToViewId.get(cardId);
            if (viewId == null) {
                continue;
            }

            View view = cardsLayout.findViewById(viewId);
            if (view == null) {
                continue;
            }

            cardsLayout.removeView(view);
            cardsLayout.addView(view);
        }
    }

    /**
     * The trending feed starts loading and pull-to-refresh turns on only when its card is in the
     * order, on a normal device and outside consultation mode.
     */
    private void enableTrendingList(Collection<String> cards) {
        if (cards.contains("card_trending") && postAdapter != null && !LowMemoryRestriction.isRestricted()
                && !QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            postAdapter.setAutoLoad(true);
            refreshLayout.setEnabled(true);
        }
    }

    /**
     * Runs once while the layout is hidden: it makes the cards visible now and animates them up
     * once the horoscope is ready.
     */
    private void showCardsLayout(final boolean isNetworkOk) {
        if (!PermissionChecker.forActivity(getActivity()).pass()) {
            return;
        }
        if (cardsLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        if (horoscopeDismissed) {
            horoscopeFragment.setActive(false);
        }
        horoscopeFragment.runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (!PermissionChecker.forActivity(getActivity()).pass()) {
                    return;
                }
                // Animates the translation from bottomSpace to 0 over one second after a 100 ms
                // delay.
                final ObjectAnimator animator = ObjectAnimator.ofFloat(cardsLayout, View.TRANSLATION_Y, 0).setDuration(ANIMATION_DURATION);
                animator.setStartDelay(100);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // When the slide ends, the result-page card is shown, the leave ad is
                        // preloaded and the feed starts loading on normal devices.
                        showResultPageCard();
                        preloadLeaveAdPage();
                        if (postAdapter != null && !LowMemoryRestriction.isRestricted()) {
                            postAdapter.startLoading();
                        }
                        super.onAnimationEnd(animation);
                    }
                });
                if (firstAnimation) {
                    animator.setInterpolator(new OvershootInterpolator(4));
                }
                animator.start();
                firstAnimation = false;
            }
        });
        cardsLayout.setVisibility(View.VISIBLE);
        horoscopeNoNetwork.setVisibility(isNetworkOk ? View.GONE : View.VISIBLE);
        // Without network the no-network view is shown and resumeReceiver waits for connectivity
        // to reload.
        if (!isNetworkOk) {
            final Context context = getAppContext();
            if (context != null) {
                receiverRegistered = true;
                DeviceUtils2.registerReceiver(context, resumeReceiver);
            }
        }
    }

    /**
     * Each flag selects a card; clearShown resets its once-only state first so a new visit logs
     * again.
     */
    private void logCardShowEvents(boolean clearShown, boolean logResultPage, boolean logHoroscope, boolean logLive) {
        if (logHoroscope && horoscopeView != null && horoscopeView.getVisibility() == View.VISIBLE) {
            if (clearShown) {
                HoroscopeEventHelper.reset();
            }
            boolean visible = visibilityChecker.isViewVisible(horoscopeView);
            HoroscopeEventHelper.logEvents(visible, visible && visibilityChecker.isBottomVisible(horoscopeView));
        }

        if (logLive && liveScheduleCard != null && liveScheduleCard.isShown()) {
            if (clearShown) {
                CardEventHelper.reset();
            }
            CardEventHelper.logShow(visibilityChecker.isViewVisible(liveScheduleCard.getView()));
        }

        if (logResultPage && resultPageAction != null) {
            if (clearShown) {
                resultPageAction.resetShowEvent();
            }
            resultPageAction.logShowEvent(visibilityChecker);
        }
    }

    /**
     * Does nothing on restricted devices or with a dead activity; the horoscope fragment is
     * created and inserted once and refreshed on later calls.
     */
    private void initCardsViews() {
        if (LowMemoryRestriction.isRestricted() || !ActivityUtils.isAlive(getActivity())) {
            return;
        }
        if (horoscopeFragment == null) {
            horoscopeFragment = new DailyHoroscopeFragment();
            horoscopeFragment.setOnLoadedListeners(new Runnable() {
                @Override
                public void run() {
                    horoscopeLoaded = true;
                    showCardsLayout(true);

                    if (horoscopeView != null) {
                        horoscopeView.setVisibility(View.VISIBLE);
                    }
                    logCardShowEvents(true, false, true, false);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    horoscopeLoaded = true;
                    showCardsLayout(true);
                    logCardShowEvents(true, false, false, false);
                }
            });
            // With network up the horoscope counts as loaded and only the result-page card is
            // shown; offline the cards show with the no-network view.
            horoscopeFragment.setOnFailedListener(new Runnable() {
                @Override
                public void run() {
                    if (YMKNetworkAPI.isNetworkAvailable()) {
                        horoscopeLoaded = true;
                        showResultPageCard();
                    } else {
                        horoscopeLoaded = false;
                        showCardsLayout(false);
                    }
                }
            });
            horoscopeFragment.setOnItemClickListener(new HoroscopeAdapter.OnItemClickListener() {
                @Override
                public void onRelatedPostsClick(Tags.RelatedPosts hashTag) {
                    new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST).setClickedCard(YMKDailyHoroscopeEvent.Card.DAILY_HOROSCOPE).send();
                }

                @Override
                public void onPostClick(Post post) {
                    new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.SEE_MORE_HOROSCOPE).send();
                }
            });
            horoscopeFragment.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.SLIP).send();
                }
            });
            // The transaction is committed allowing state loss, so it still runs if the activity
            // has saved its state.
            if (getFragmentManager() != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.daily_horo_fragment, horoscopeFragment);
                transaction.commitAllowingStateLoss();
            }
        } else {
            horoscopeFragment.refresh();
        }
        // Both schedule cards are rebuilt on every call, replacing earlier instances.
        brandScheduleCard = new LiveBrandScheduleCard(getActivity(), (ViewGroup) findView(R.id.live_brand_schedule_cards));
        liveScheduleCard = new LiveScheduleCard(getActivity(), findView(R.id.live_schedule_container), new LiveScheduleCard.OnLoadedListener() {
            @Override
            public void onLoaded() {
                logCardShowEvents(true, false, false, true);
            }
        });
        liveScheduleCard.setOnCardClickListener(new LiveScheduleCard.OnCardClickListener() {
            @Override
            public void onCardClick() {
                new YMKLauncherCardEvent(YMKLauncherCardEvent.Operation.CLICK).send();
            }
        });
    }

    /**
     * Restricted devices skip the card and only preload the leave ad; otherwise the card is built
     * from the stored result-page settings.
     */
    private void showResultPageCard() {
        if (LowMemoryRestriction.isRestricted()) {
            preloadLeaveAdPage();
            return;
        }
        final LauncherActivity activity = (LauncherActivity) getActivity();
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        final String resultPageRelyingPartyId = PreferenceHelper.getResultPageRelyingPartyId();
        final ArrayList resultPageSkuGuids = new ArrayList<>(PreferenceHelper.getResultPageSkuGuids());
        final String sceneCode = PreferenceHelper.getResultPageSceneCode();
        resultPageAction = new ResultPageBCActionUnit(resultPageRelyingPartyId, resultPageSkuGuids, sceneCode, activity.getSupport());
        resultPageAction.setOnShownListener(new Runnable() {
            @Override
            public void run() {
                showCardsLayout(true);
            }
        });
        // When the card reports it is shown, the cards layout is shown too.
        resultPageAction.show(activity, findView(R.id.launcher_cards_area), visibilityChecker, false);
    }

    /**
     * Destroys the old pager, requests banners, updates the banner ad state when ads are on, and
     * builds a new pager right away.
     */
    public void loadBanners(final boolean firstLoad) {
        if (bannerHandle != null) {
            bannerHandle.destroy();
        }
        ResultCallback2 rc = null;
        // A busy indicator and a result callback exist only when a test banner id is set.
        // Otherwise rc stays null.
        if (!TextUtils.isEmpty(LauncherBannerRequest.getTestBannerId()) && ActivityUtils.isAlive(getActivity())) {
            final BusySession busy = ((LauncherActivity) getActivity()).getSupport().showDefaultBusy();
            rc = new ResultCallback2() {
                private boolean completed;

                @Override
                public void onSuccess(Object object) {
                    onFileReady((File) object);
                }

                public void onFileReady(final File file) {
                    Globals.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!completed && PermissionChecker.forActivity(getActivity()).pass()) {
                                completed = true;
                                createBannerRequest();
                                busy.close();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(final Throwable error) {
                    Globals.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            completed = true;
                            if (ActivityUtils.isAlive(getActivity())) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage((CharSequence) (
                                                "Error happens while downloading banner '" +
                                                        LauncherBannerRequest.getTestBannerId() +
                                                        "'\n" +
                                                        String.valueOf(error)
                                        ))
                                        .setPositiveButton(R.string.dialog_Ok, null)
                                        .show();
                            }
                            busy.close();
                        }
                    });
                }
            };
        }

        // The result callback may rebuild the banners again through bannerResultCallback when they
        // change.
        LauncherBannerRequest.requestBanners(rc, LauncherBannerRequest.BannerCallback.EMPTY_CALLBACK,
                bannerResultCallback);

        // launchCount only grows while ads are enabled, so it counts ad-eligible launches.
        if (AdController.isAdsEnabled()) {
            ++launchCount;
            firstBannerLoad = firstLoad;
            updateBannerAdState();
        }

        // With a test banner id this builds the pager now and again when the test file arrives.
        createBannerRequest();
    }

    /**
     * Both methods act only when the user is not on the free tier.
     */
    public void hideNativeAd() {
        if (!IAPInfo.getInstance().isFree()) {
            nativeAdTile.setVisibility(View.GONE);
            adDelegate.onDestroy();
        }
    }

    /**
     * The feed reload is delayed 300 ms on the list view.
     */
    public void showNativeAd() {
        if (!IAPInfo.getInstance().isFree()) {
            listView.postDelayed(() -> refreshTrendingList(), 300L);
        }
    }

    private void refreshTrendingList() {
        if (postAdapter != null) {
            setRefreshing(true);
            postAdapter.reset();
            postAdapter.loadNext();
        }
    }

    /**
     * Runs hideNativeAd then showNativeAd, so the tile is destroyed and the feed reloaded.
     */
    public void refreshAds() {
        hideNativeAd();
        showNativeAd();
    }

    /**
     * Requests an ad only when the launcher banner placement is enabled.
     */
    private void maybeRequestBannerAd() {
        if (!AdController.isPlacementEnabled("ymk_android_launcher_banner_ad2")) {
            return;
        }
        requestBannerAd();
    }

    private void requestBannerAd() {
        if (adController != null) {
            adController.loadAd(getActivity(), adListener, AdParams.getRewardedParams(), true);
            adController.setListener(adListener);
        }
    }

    /**
     * The setting's height becomes the launch threshold and its width the impression cap, each
     * falling back to 2 when not positive. Example: height 3 and width 0 give a threshold of 3 and
     * a cap of 2.
     */
    private void readBannerAdConfig() {
        AdParams.AdSettings adSetting = AdController.getSettings("ymk_android_launcher_banner_ad2");
        if (adSetting == null) {
            return;
        }
        adImpressionLimit = adSetting.height > 0 ? adSetting.height : 2;
        adImpressionCap = adSetting.width > 0 ? adSetting.width : 2;
    }

    /**
     * On a first load the ad slot is enabled only when an ad is preloaded, enough launches passed
     * and the cap is not reached. Example: limit 2, cap 2, launchCount 2, 1 impression and a
     * loaded ad give true; 2 impressions give false.
     */
    private void updateBannerAdState() {
        bannerAdImpressions = PreferenceHelper.getAdShowCount("ymk_android_launcher_banner_ad2");
        boolean adPreloaded = adController != null && adController.getBannerAd() != null && adController.getBannerAd().isLoaded();

        if (useLastAdState && !firstBannerLoad) {
            bannerAdEnabled = adPreloaded;
        } else if (firstBannerLoad) {
            bannerAdEnabled = adPreloaded && launchCount >= adImpressionLimit && bannerAdImpressions < adImpressionCap;
        }
    }

    private void createBannerRequest() {
        bannerHandle = LauncherBannerRequest.createPager(getActivity(), this, bannerPager, liveOverlayPager,
                bannerIndicator, adListener, bannerAdEnabled, firstBannerLoad);
    }

    /**
     * Becoming visible logs card show events; becoming hidden logs the leave event, stops rotation
     * and marks the next show as a refresh.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (isVisibleToUser) {
            logCardShowEvents(true, true, true, true);
        } else {
            if (bannerTileImage != null) {
                hideAdAndLogEvent();
            }
            if (bannerHandle != null) {
                bannerHandle.stopRotation();
            }
            showEventPending = true;
        }
    }

    /**
     * Reports the first and last visible feed positions, counted from 1 after the headers.
     * Example: 3 headers and first visible position 3 report position 1.
     */
    private void logLauncherExposure() {
        if (userVisible && listAdapter != null && listAdapter.getCount() > 0 && listView.getLastVisiblePosition() > 0
                && listView.getLastVisiblePosition() >= listView.getFirstVisiblePosition()) {
            YMKLauncherEvent.updatePosition(listView.getFirstVisiblePosition() - listView.getHeaderViewsCount() + 1);
            YMKLauncherEvent.updatePosition(listView.getLastVisiblePosition() - listView.getHeaderViewsCount() + 1);
        }
    }

    /**
     * Hides the native ad and sends a leave event with the tiles visible at that moment.
     */
    private void hideAdAndLogEvent() {
        adDelegate.onHide();
        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.NONE, YMKLauncherEvent.Operation.NONE).setVisibleViews(tileVisibility.getVisibleViews()).setLeave().send();
        YMKLauncherEvent.isShowing = false;
    }

    /**
     * Resets the launcher event state, sends one show event and logs whether an account token
     * exists.
     */
    public void logLauncherShow(final boolean isUpdateAnimated) {
        YMKLauncherEvent.reset();
        YMKLauncherEvent.returnVisit = isUpdateAnimated;
        final YMKLauncherEvent.Builder builder = new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.LAUNCHER, YMKLauncherEvent.Operation.SHOW);
        if (showEventPending) {
            builder.setRefresh();
            showEventPending = false;
        }
        builder.send();
        Bundle params = new Bundle();
        String loginStatus = AccountManager.getAccountToken() == null
                ? "false"
                : "true";
        params.putString("BC_login_status", loginStatus);
        AnalyticsTracker.getInstance().logEvent("status", params);
    }

    /**
     * Re-submits the app index request and loads banners when the page is visible or pending its
     * first start.
     */
    @Override
    public void onStart() {
        TraceLogger.TraceSection section = TraceLogger.begin("LauncherFragment", "onStart");
        super.onStart();
        StatusManager.getInstance().setCurrentPage("launcher");
        StatusManager.getInstance().setAutoSave(true);

        // AppIndexing
        if (appIndexBuilder != null) {
            // The previous submission is cancelled before the request is sent again.
            appIndexBuilder.cancel();
            appIndexBuilder.submit(appIndexRequest);
        }

        if (userVisible || startPending) {
            startPending = false;
            loadBanners(firstBannerLoad);
        }
        section.close();
    }

    /**
     * Stops banner rotation and, while the launcher page is the one shown, resets the banners.
     */
    @Override
    public void onStop() {
        // AppIndexing
        if (appIndexBuilder != null) {
            appIndexBuilder.retry(appIndexRequest);
            appIndexBuilder.reset();
        }
        if (bannerHandle != null) {
            bannerHandle.stopRotation();
        }
        LauncherActivity activity = (LauncherActivity) getActivity();
        if (activity != null && activity.isLauncherPageShown()) {
            if (bannerHandle != null) {
                LauncherBannerRequest.resetBanners(bannerHandle);
            }
        }
        super.onStop();
    }

    /**
     * Logs leave and card events, stops the refresh tasks and one-shot listeners, and re-arms the
     * once-per-visit gates.
     */
    @Override
    public void onPause() {
        RefreshManager.followEvents.addListener(refreshListener);
        if (userVisible) {
            hideAdAndLogEvent();
        }
        if (pageActive) {
            logPageCardEvents();
        }
        // Once set, onStateChanged may show the notice badge.
        PreferenceHelper.putBoolean("HAS_SET_SEEN_LAUNCHER_SETTING", true);
        tileListenersBound = false;
        Globals.getInstance().setPausedPage("launcher");
        dfpRefreshPending = true;
        Globals.removeCallbacks(dfpRefreshTask);
        oneOnOneRefreshPending = true;
        Globals.removeCallbacks(oneOnOneRefreshTask);
        if (dfpLayoutListener != null) {
            dfpTile.removeOnLayoutChangeListener(dfpLayoutListener);
            dfpLayoutListener = null;
        }
        if (oneOnOneLayoutListener != null) {
            oneOnOneTile.removeOnLayoutChangeListener(oneOnOneLayoutListener);
            oneOnOneLayoutListener = null;
        }
        super.onPause();
    }

    /**
     * Clears the more-item badge on each resume and shows the extras and setting badges; INVISIBLE
     * keeps their space in the layout.
     */
    private void updateBadges() {
        final NetworkManager2 networkManager2 = NetworkManager2.getInstance();
        if (networkManager2 != null) {
            final NewBadgeState badgeState = networkManager2.getBadgeState();
            badgeState.clearNew(NewBadgeState.BadgeItemType.MoreItem);

            View badgeExtra = findView(R.id.launcherExtraNewIcon);
            if (badgeExtra != null) {
                if (badgeState.hasNew(NewBadgeState.BadgeItemType.ExtrasItem)) {
                    badgeExtra.setVisibility(View.VISIBLE);
                } else {
                    badgeExtra.setVisibility(View.INVISIBLE);
                }
            }
            View badgeSetting = findView(R.id.launcherNoticeNewIcon);
            if (badgeSetting != null) {
                if (badgeState.hasNew(NewBadgeState.BadgeItemType.LauncherSettingItem)) {
                    badgeSetting.setVisibility(View.VISIBLE);
                } else {
                    badgeSetting.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * A banner deep link wins; then an outdated app shows an upgrade dialog; a user with no
     * account token is routed by brand count; otherwise the consultation user screen opens and the
     * launcher finishes.
     */
    private void openOneOnOne(Uri uri) {
        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.ONE_TO_ONE, YMKLauncherEvent.Operation.CLICK).send();
        logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.CLICK, BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBannerItem);
        YMKOneToOneConsultationEvent.logEntry(YMKOneToOneConsultationEvent.Source.LAUNCHER_TILE.getValue(), null);
        if (uri != null) {
            openDeeplink(uri);
        } else if (VideoConsultationUtility.isAppVersionOutdated((CharSequence) minAppVersion)) {
            VideoConsultationUtility.showUpgradeDialog(getActivity(), (dialog, which) -> resetTileClick(dialog, which));
        } else if (AccountManager.getAccountToken() == null) {
            final Activity activity = getActivity();
            if (ActivityUtils.isAlive(activity)) {
                ((DisposableHost) activity).addDisposable(
                        DoNetworkBrand.listBrands(AccountManager.getAccountToken(), 0L, 2)
                                .toSingle()
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(
                                        (io.reactivex.functions.Consumer<DoNetworkBrand.ListBrandResult>) result -> onBrandsLoaded(activity, result),
                                        (io.reactivex.functions.Consumer<Throwable>) e -> onBrandsError(activity, e)
                                )
                );
            }
        } else {
            startActivity(new Intent(getAppContext(), VideoConsultationUserActivity.class));
            finishActivity();
        }
    }

    private void resetTileClick(DialogInterface dialog, int which) {
        tileClickLocked = false;
        setTilesClickable(true);
    }

    /**
     * One brand opens the consultation user screen, several open brand selection, and both finish
     * the launcher; an empty or null list shows the no-brand dialog.
     */
    private void onBrandsLoaded(final Activity activity, DoNetworkBrand.ListBrandResult result) throws Exception {
        if (result != null && !CollectionUtils.isEmpty((Collection) result.getBrands())) {
            if (result.getBrands().size() == 1) {
                activity.startActivity(new Intent(activity, VideoConsultationUserActivity.class));
            } else {
                ActivityLauncher.openBrandSelect(getActivity(), false);
            }
            activity.finish();
            return;
        }
        VideoConsultationUtility.showNoBrandDialog(activity);
    }

    /**
     * On error the no-brand dialog is shown and the activity finishes.
     */
    private static void onBrandsError(final Activity activity, final Throwable e) throws Exception {
        VideoConsultationUtility.showNoBrandDialog(activity);
        activity.finish();
    }

    private void openDeeplink(Uri uri) {
        Intents.openUri(getActivity(), uri, "deeplink", "launcher_banner");
    }

    /**
     * Covers every tile that takes the click lock except the settings, skin-care and makeup-cam
     * controls.
     */
    final void setTilesClickable(boolean clickable) {
        naturalMakeupTile.setClickable(clickable);
        oneOnOneTile.setClickable(clickable);
        oneOnOneBaTile.setClickable(clickable);
        extraButton.setClickable(clickable);
        promoteTile1.setClickable(clickable);
        promoteTile2.setClickable(clickable);
        brandWallTile.setClickable(clickable);
    }

    /**
     * Shows the extras badge when new, and the notice badge only after onPause has set the seen
     * flag.
     */
    @Override
    public void onStateChanged() {
        if (MoreviewDialogHelper.hasNew(NewBadgeState.BadgeItemType.ExtrasItem)) {
            MoreviewDialogHelper.showNewBadge(getActivity(), findView(R.id.launcherExtraNewIcon), NewBadgeState.BadgeItemType.ExtrasItem);
        }
        if (MoreviewDialogHelper.hasNew(NewBadgeState.BadgeItemType.NoticeItem) && PreferenceHelper.getBoolean("HAS_SET_SEEN_LAUNCHER_SETTING", false)) {
            MoreviewDialogHelper.showNewBadge(getActivity(), findView(R.id.launcherNoticeNewIcon), NewBadgeState.BadgeItemType.LauncherSettingItem);
        }
    }

    /**
     * Request 48148 refreshes the feed; request 100 with RESULT_OK takes the captured photo into
     * the editor.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 48148) {
            if (postAdapter != null) {
                postAdapter.refresh();
            }
            return;
        }
        if (requestCode != 100) {
            return;
        }
        Log.error("onActivityResult", "resultCode = " + resultCode);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The captured path is cleared after reading so the same photo is not handled twice.
        String capturedPath = Camera.getInstance().getCapturedPath();
        if (capturedPath == null) {
            Log.error("onActivityResult", "capturedPath is null");
            return;
        }
        Camera.getInstance().setCapturedPath((String) null);
        StatusManager.getInstance().setIntentFromCamera(true);
        // The image id -9 is set under sourceId before the editor starts.
        StatusManager.getInstance().setImageId(-9L, sourceId);
        final Intent i = new Intent(getContext(), EditViewActivity.class);
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(capturedPath)));
        i.setAction(Intent.ACTION_SEND);
        startActivity(i);
    }

    /**
     * Scrolls to the top, animated or at once; if the feed was scrolled past the headers it loads
     * the next page 300 ms later, then logs banner and tile show events.
     */
    public void scrollToTop(boolean bAnimation) {
        // Computed before scrolling, while the first visible position still reflects the old
        // place.
        boolean clearAdapter = postAdapter != null && listView.getFirstVisiblePosition() > listView.getHeaderViewsCount();
        if (bAnimation) {
            listView.smoothScrollToPosition(0, 0);
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(0);
                }
            }, 300L);
        } else {
            listView.setSelection(0);
            listView.smoothScrollBy(0, 0);
        }
        if (clearAdapter) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (postAdapter != null) {
                        setRefreshing(true);
                        postAdapter.loadNext();
                    }
                }
            }, 300L);
        }
        logBannerVisibility();
        if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            Log.debug("LauncherTileBanner", "send show event from scrollToTop");
            sendShowEvents();
        }
    }

    private void resetTileVisibility() {
        tileVisibility.update();
    }

    /**
     * Sends the banner show only on a hidden-to-visible change, so staying visible sends nothing.
     */
    private void logBannerVisibility() {
        bannerVisibility.update();
        final boolean currentVisible = bannerVisibility.getVisibleViews().contains(bannerPager);
        final boolean bannerShown = YMKLauncherBannerEvent.isShown();
        YMKLauncherBannerEvent.setShown(currentVisible);
        if (currentVisible && !bannerShown) {
            if (bannerHandle != null) {
                bannerHandle.trackCurrentShow();
            }
        }
    }

    /**
     * Same hidden-to-visible rule for one promotion tile; the per-index check in
     * logPromoteTileEvent also applies.
     */
    private void logPromoteImpression(View view, String type, BannerPrototype.BannerItem item) {
        boolean currentVisible = tileVisibility.isVisible(view);
        boolean shown = YMKLauncherPromoteTileEvent.isShown(type);
        YMKLauncherPromoteTileEvent.setShown(type, currentVisible);
        if (currentVisible && !shown) {
            logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW, type, item);
            if (item != null) {
                Log.debug("LauncherTileBanner", item.title + " send show event in in updateTileBannerByImpression");
            }
        }
    }

    /**
     * Also posts both refresh tasks so their ticks re-check elapsed time now that the tiles may be
     * visible.
     */
    private void sendShowEvents() {
        logPromoteImpression(dfpTile, BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBannerItem);
        logPromoteImpression(oneOnOneTile, BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBannerItem);
        Globals.post(dfpRefreshTask);
        Globals.post(oneOnOneRefreshTask);
    }

    /**
     * Returns true, after a toast, when the device lacks camera support.
     */
    final boolean checkDeviceSupport() {
        if (!DeviceFeatures.isCameraSupported()) {
            ToastUtils.show(R.string.Message_Dialog_Unsupport_Device);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Searches the fragment view first, then the main, camera and cards headers; throws
     * NullPointerException when called with no fragment view.
     */
    private <V extends View> V findView(int viewId) {
        View view = Preconditions.checkNotNull(getView()).findViewById(viewId);
        if (view == null && mainHeaderView != null) {
            view = mainHeaderView.findViewById(viewId);
        }
        if (view == null && cameraHeaderView != null) {
            view = cameraHeaderView.findViewById(viewId);
        }
        if (view == null && cardsLayout != null) {
            view = cardsLayout.findViewById(viewId);
        }

        return (V) view;
    }

    /**
     * Null when the fragment is detached.
     */
    private Context getAppContext() {
        final Context context = getContext();
        return context != null ? context.getApplicationContext() : null;
    }

    final void finishActivity() {
        // finish Launcher Activity.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Creates the live-card controller, may request a banner ad, adds cards if the horoscope has
     * not loaded, then loads and refreshes the tiles and activates the schedule cards.
     */
    @Override
    public void onPageShow(int pageIndex) {
        super.onPageShow(pageIndex);
        if (getActivity() != null && liveShowCardView != null) {
            liveCardController = new LiveShowCardController(getActivity(), liveShowCardView, launchCount, listView, new LiveShowCardController.Callback() {
                @Override
                public void onLiveShowDisplayed() {
                    if (horoscopeFragment != null) {
                        horoscopeFragment.setActive(false);
                    }
                    horoscopeDismissed = true;
                }
            });
        }
        readBannerAdConfig();
        // Asks for a banner ad only while the stored impressions are below the cap.
        if (bannerAdImpressions < adImpressionCap) {
            maybeRequestBannerAd();
        }
        // Follow changes are handled live while the page is shown, so the deferred listener is
        // dropped.
        RefreshManager.followEvents.removeListener(refreshListener);
        if (!horoscopeLoaded) {
            addCardsLayout();
        }
        loadAfterResume(deferLoad);
        if (liveScheduleCard != null) {
            liveScheduleCard.setActive(true);
        }
        if (brandScheduleCard != null) {
            brandScheduleCard.setActive(true);
        }
        setupTileClickListeners();
        checkBrandWall();
        refreshDfpTile();
    }

    /**
     * Binds the two promote tiles once per visit, until pause or page hide clears the flag.
     */
    private void setupTileClickListeners() {
        if (!tileListenersBound) {
            LauncherUtility.setupPromoteTile(getActivity(), promoteTile1, promoteTile1Click, LauncherUtility.PROMOTE_TILE_1);
            LauncherUtility.setupPromoteTile(getActivity(), promoteTile2, promoteTile2Click, LauncherUtility.PROMOTE_TILE_2);
            tileListenersBound = true;
        }
    }

    /**
     * Mirrors onPageShow: deactivates cards, resets and destroys the banners, stops tile refreshes
     * and releases the ad and live-card controllers.
     */
    @Override
    public void onPageHide() {
        super.onPageHide();
        RefreshManager.followEvents.addListener(refreshListener);
        if (liveScheduleCard != null) {
            liveScheduleCard.setActive(false);
        }
        if (brandScheduleCard != null) {
            brandScheduleCard.setActive(false);
        }
        if (bannerHandle != null) {
            LauncherBannerRequest.resetBanners(bannerHandle);
            bannerHandle.destroy();
        }
        tileListenersBound = false;
        logPageCardEvents();
        dfpRefreshPending = true;
        Globals.removeCallbacks(dfpRefreshTask);
        oneOnOneRefreshPending = true;
        Globals.removeCallbacks(oneOnOneRefreshTask);
        if (dfpLayoutListener != null) {
            dfpTile.removeOnLayoutChangeListener(dfpLayoutListener);
            dfpLayoutListener = null;
        }
        if (oneOnOneLayoutListener != null) {
            oneOnOneTile.removeOnLayoutChangeListener(oneOnOneLayoutListener);
            oneOnOneLayoutListener = null;
        }
        if (adController != null) {
            adController.destroy(getActivity());
            adController.release();
        }
        if (liveCardController != null) {
            liveCardController.release();
        }
    }

    /**
     * With waitForActivity the tiles are refreshed on the activity's next emission; otherwise
     * right away.
     */
    private void loadAfterResume(boolean waitForActivity) {
        launcherEventLogged = false;
        if (listView != null && listView.getFirstVisiblePosition() > 0) {
            logLauncherShowOnce();
        }
        LastPageTracker.pageName = "launcher";
        adDelegate.onShow();
        if (waitForActivity) {
            FragmentActivity activity = getActivity();
            if (ActivityUtils.isAlive(activity)) {
                final ActivityProvider provider = (ActivityProvider) activity;
                ((DisposableHost) activity).addDisposable(provider
                        .observeActivity()
                        .take(1L)
                        .subscribe(new io.reactivex.functions.Consumer<Object>() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onLauncherReady();
                            }
                        }, io.reactivex.internal.functions.Functions.emptyConsumer())
                );
            }
        } else {
            onLauncherReady();
        }
    }

    /**
     * Recomputes tile and banner visibility before the one-on-one refresh and preloading, which
     * run only where the runtime feature is usable.
     */
    private void onLauncherReady() {
        resetTileVisibility();
        logBannerVisibility();

        if (CameraFeatureFlags.canUseRuntimeFeature()) {
            refreshOneOnOneTile();
            Globals.bcPreloader.setForce(true).start();
        }
    }

    private void logLauncherShowOnce() {
        if (!launcherEventLogged) {
            launcherEventLogged = true;
            new PostListEvent("show", "launcher", null, false, 0L);
        }
    }

    /**
     * Creates one post-list event for each post id the feed adapter has recorded as viewed.
     */
    public void logPageCardEvents() {
        if (postAdapter != null) {
            for (Long postId : postAdapter.viewedPostIds) {
                new PostListEvent("launcher", postId.toString());
            }
        }
    }

    /**
     * Adds the cards layout again when the horoscope never loaded and the network is back.
     */
    @Override
    public void reload() {
        if (!horoscopeLoaded && DeviceUtils2.isNetworkConnected()) {
            addCardsLayout();
        }
        super.reload();
    }

    /**
     * Checks permissions again at grant time, since the fragment may have changed state while the
     * dialog was open.
     */
    private void openSkinCare() {
        if (PermissionChecker.forFragment(this).pass()) {
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.SKINCARE, YMKLauncherEvent.Operation.CLICK).send();
            ActivityLauncher.openSkinCare(getActivity());
            finishActivity();
        }
    }

    /**
     * Refreshes the BA cache for the user in the background; a BA's info updates the cache,
     * anything else or an error clears it.
     */
    private void loadConsultationStatus(final long userId) {
        final FragmentActivity activity = getActivity();
        if (PermissionChecker.forActivity(activity).pass() && activity instanceof DisposableHost) {
            ((DisposableHost) activity)
                    .addDisposable(
                            io.reactivex.Single
                                    .fromFuture(VideoConsultationUtility.isBA(userId, false))
                                    .flatMap((io.reactivex.functions.Function<DoNetworkBA.Result, SingleSource<Object>>) result -> mapBAResult(result))
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .cache()
                                    .subscribe(
                                            io.reactivex.internal.functions.Functions.emptyConsumer(),
                                            (io.reactivex.functions.Consumer<Throwable>) e -> onBAStatusError(e)
                                    )
                    );
        }
    }

    private static SingleSource mapBAResult(DoNetworkBA.Result isBaResult) throws Exception {
        if (isBaResult != null && isBaResult.getResult() != null) {
            return VideoConsultationUtility.getBaCache().update(((DoNetworkBA.IsBAResult) isBaResult.getResult()).getUserInfo(), true);
        }
        VideoConsultationUtility.clearBaCache();
        return null;
    }

    private static void onBAStatusError(Throwable e) throws Exception {
        Log.debug("LauncherFragment", "", e);
        VideoConsultationUtility.clearBaCache();
    }

    /**
     * Shows the dialog at most once per process, when this device's manufacturer and model are on
     * the A/B test list and its build number is older than required.
     */
    private void showHuaweiUpdateDialog() {
        if (!ActivityUtils.isAlive(getActivity()) || alertShown) {
            return;
        }
        alertShown = true;
        final LauncherActivity activity = (LauncherActivity) getActivity();
        boolean warningDialog = false;
        for (ABTestController.HuaweiDevice tested : ABTestController.getHuaweiUpdateList()) {
            if (tested.manufacturer.equalsIgnoreCase(Build.MANUFACTURER) &&
                    tested.model.equalsIgnoreCase(Build.MODEL)) {
                // Takes the leading digits of the incremental build. Example: "123.4.5" gives 123,
                // and with a required version of 130 the dialog appears.
                final Matcher m = Pattern.compile("^(\\d+)").matcher(Build.VERSION.INCREMENTAL);
                warningDialog = m.find() && Integer.parseInt(m.group(1)) < tested.validOSVer;
                break;
            }
        }
        if (!warningDialog) {
            return;
        }
        new AlertDialog.Builder(activity).setVerticalButtons()
                .setNegativeButton(R.string.dialog_Ok, null)
                .setPositiveButton(R.string.dialog_huawei_system_update_btn, (dialog, which) -> openSystemUpdate(activity, dialog, which))
                .setMessage(R.string.dialog_system_update_hint)
                .show();
    }

    /**
     * Builds the update intent off the main thread with a busy indicator and starts it, unless the
     * fragment's permission check holds the chain.
     */
    private void openSystemUpdate(final LauncherActivity activity, DialogInterface dialog, int which) {
        final BusySession busy = activity.getSupport().showDefaultBusy();
        activity.addDisposable(
                io.reactivex.Single
                        .fromCallable((Callable<Intent>) () -> buildSystemUpdateIntent())
                        .compose(RxHangUpSingle.create(PermissionChecker.forFragment(this)))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(busy::close)
                        .subscribe((io.reactivex.functions.Consumer<Intent>) activity::startActivity, MainScheduler.ERROR_CONSUMER)
        );
    }

    /**
     * Prefers a system-update activity from one specific package, targeting it by component;
     * otherwise the generic system-update action is returned.
     */
    private static Intent buildSystemUpdateIntent() throws Exception {
        Intent intent = new Intent("android.settings.SYSTEM_UPDATE_SETTINGS");
        for (ResolveInfo resolveInfo : Globals.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if ("com.huawei.android.hwouc".equals(resolveInfo.activityInfo.packageName)) {
                intent = new Intent().setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                break;
            }
        }
        return intent;
    }

    /**
     * Clears firstBannerLoad once the tracker records any event, so later banner loads stop
     * counting as first.
     */
    public static class CountlyListener implements CountlyTracker.EventListener {
        @Override
        public void onEventRecorded(String event, String screen) {
            firstBannerLoad = false;
        }

        @Override
        public void onEventQueued(String event, String screen) {
            // do nothing
        }
    }

    private class VisibilityScrollView extends ScrollView {
        public VisibilityScrollView(Context context) {
            super(context);
        }

        /**
         * Visible means part of the view is inside the list's hit rect, its top is not clipped and
         * the list has not scrolled past all header views. Example: 3 headers and first visible
         * position 3 mean no header shows.
         */
        @Override
        public boolean isViewVisible(View view) {
            if (listView == null) {
                return false;
            }
            Rect hitRect = new Rect();
            listView.getHitRect(hitRect);

            if (!view.getLocalVisibleRect(hitRect)) {
                return false;
            } else if (hitRect.top < 0) {
                return false;
            } else if (listView.getHeaderViewsCount() <= listView.getFirstVisiblePosition()) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Adds the Y offsets of every ancestor to the view's bottom, then checks that it falls
         * inside the list's drawing rect. Example: bottom 300 in a parent at 200 gives 500, inside
         * a 0 to 1800 rect.
         */
        @Override
        public boolean isBottomVisible(View view) {
            if (view.getHeight() == 0) {
                return false;
            }
            int viewBottom = Math.round(view.getY() + view.getHeight());
            ViewParent viewParent = view.getParent();
            while (viewParent instanceof View) {
                if (viewParent == this) {
                    break;
                }
                viewBottom += ((View) viewParent).getY(); // Keep adding the parents' Y offsets
                viewParent = viewParent.getParent();
            }
            Rect drawingRect = new Rect();
            listView.getDrawingRect(drawingRect);
            return drawingRect.top <= viewBottom && drawingRect.bottom >= viewBottom;
        }
    }

    /**
     * Carries the banner deep link, or null for the default tile, into openOneOnOne.
     */
    private class OneOnOneClickListener implements View.OnClickListener {
        final Uri uri;

        OneOnOneClickListener(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void onClick(View view) {
            // The new badge is dismissed even when the tiles are locked.
            View newIcon = oneOnOneTile.findViewById(R.id.one_to_one_new_icon);
            if (newIcon != null) {
                newIcon.setVisibility(View.GONE);
            }
            LauncherUtility.dismissNewBadge("TILE_NEW_BADGE_ONE_TO_ONE");
            if (tileClickLocked) {
                return;
            }
            tileClickLocked = true;
            setTilesClickable(false);
            openOneOnOne(uri);
        }
    }

    /**
     * Static, so the live schedule show is sent once per reset across instances.
     */
    private static class CardEventHelper {
        static boolean shown;

        static void reset() {
            shown = false;
        }

        static void logShow(boolean visible) {
            if (visible && !shown) {
                new YMKLauncherCardEvent(YMKLauncherCardEvent.Operation.SHOW).send();
                shown = true;
            }
        }
    }

    /**
     * Sends the horoscope shown event once and the fully shown event once, each until the next
     * reset.
     */
    private static class HoroscopeEventHelper {
        static boolean shownLogged;
        static boolean detailLogged;

        static void reset() {
            shownLogged = false;
            detailLogged = false;
        }

        static void logEvents(boolean visible, boolean deepVisible) {
            if (visible && !shownLogged) {
                new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setShownCard(YMKDailyHoroscopeEvent.Card.DAILY_HOROSCOPE).send();
                shownLogged = true;
            }

            if (visible && deepVisible && !detailLogged) {
                new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setFullyShownCard(YMKDailyHoroscopeEvent.Card.DAILY_HOROSCOPE).send();
                detailLogged = true;
            }
        }
    }

    /**
     * Both layout listeners remove themselves on the first layout and send the show event only if
     * the tile is then visible.
     */
    private class OneOnOneLayoutListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            oneOnOneTile.removeOnLayoutChangeListener(this);
            oneOnOneLayoutListener = null;
            if (tileVisibility.isVisible(oneOnOneTile)) {
                logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW, BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBannerItem);
            }
        }
    }

    private class DfpLayoutListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            dfpTile.removeOnLayoutChangeListener(this);
            dfpLayoutListener = null;
            if (tileVisibility.isVisible(dfpTile)) {
                logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW, BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBannerItem);
            }
        }
    }

    /**
     * Activates the bottom bar's add tab whenever the list is away from its top edge.
     */
    private final class BottomBarScrollListener implements AbsListView.OnScrollListener {
        private final View bottomBarAdd;

        BottomBarScrollListener() {
            final Activity activity = getActivity();
            bottomBarAdd = activity != null ? activity.findViewById(R.id.bottom_bar_tab_add) : null;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (bottomBarAdd != null) {
                if (visibleItemCount == 0) {
                    bottomBarAdd.setActivated(false);
                } else if (firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0) {
                    bottomBarAdd.setActivated(false);
                } else {
                    bottomBarAdd.setActivated(true);
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // do nothing
        }
    }

    /**
     * Logs banner and tile shows when scrolling stops, tracks the live card crossing the top, and
     * loads more feed pages after scrolling.
     */
    private final class LauncherScrollListener implements AbsListView.OnScrollListener {
        private int scrollState;
        private int lastFirstVisible;
        private int liveCardPosition = -1;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;
            if (scrollState == SCROLL_STATE_IDLE) {
                logBannerVisibility();
                if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                    Log.debug("LauncherTileBanner", "send show event from LauncherOnScrollListener");
                    sendShowEvents();
                }
                refreshWhenScrolled(view);
            }
        }

        private void refreshWhenScrolled(AbsListView view) {
            if (postAdapter == null || !postAdapter.canLoadMore()) {
                return;
            }
            // Distance the first child is scrolled out of view; more than 50 px loads the next
            // page.
            final int pageDistance = view.getChildCount() == 0 ? 0 : -view.getChildAt(0).getTop();
            if (pageDistance > 50) {
                postAdapter.loadNext();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (horoscopeFragment != null) {
                horoscopeFragment.onParentScroll();
                HoroscopeAdapter horoAdapter = horoscopeFragment.getAdapter();
                if (horoAdapter != null) {
                    horoAdapter.setScrolled(true);
                }
            }

            logLauncherExposure();
            logCardShowEvents(false, true, true, true);
            if (liveCardController != null) {
                liveCardController.onListScroll();
            }
            if (isScrolling()) {
                YMKLauncherEvent.setScrolled(true);
                if (lastFirstVisible != firstVisibleItem || firstVisibleItem == 0) {
                    logBannerVisibility();
                }
                // Pending one-shot show listeners are dropped during a scroll; the idle callback
                // sends the shows instead.
                if (dfpLayoutListener != null) {
                    dfpTile.removeOnLayoutChangeListener(dfpLayoutListener);
                    dfpLayoutListener = null;
                }
                if (oneOnOneLayoutListener != null) {
                    oneOnOneTile.removeOnLayoutChangeListener(oneOnOneLayoutListener);
                    oneOnOneLayoutListener = null;
                }
            }
            if (postAdapter != null && postAdapter.getCount() == 0) {
                refreshWhenScrolled(view);
            }
            if (lastFirstVisible != firstVisibleItem) {
                if (lastFirstVisible == 0) {
                    logLauncherShowOnce();
                }
                // Looked up once; if the lookup fails it stays -1.
                if (liveCardPosition == -1) {
                    try {
                        liveCardPosition = listView.getPositionForView(liveShowCardView);
                    } catch (Throwable throwable) {
                        Log.error("LauncherFragment", "getPositionForView(liveShowCardView) " + throwable);
                    }
                }
                // The live card crossed the top of the list in either direction.
                if (lastFirstVisible <= liveCardPosition && firstVisibleItem > liveCardPosition ||
                        lastFirstVisible > liveCardPosition && firstVisibleItem <= liveCardPosition) {
                    if (liveCardController != null) {
                        liveCardController.setCardVisible(firstVisibleItem <= liveCardPosition);
                    }
                }
                lastFirstVisible = firstVisibleItem;
            }
        }

        private boolean isScrolling() {
            return scrollState != SCROLL_STATE_IDLE;
        }
    }

    /**
     * Passes each touch to the delegate first, then handles it itself, and reports it consumed if
     * either did; exceptions from either are logged instead of thrown.
     */
    public static final class LiveViewPager extends ViewPager {
        private View delegateView;

        public LiveViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setDelegateView(View delegateView) {
            this.delegateView = delegateView;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            boolean consumed = false, superConsumed = false;

            try {
                if (delegateView != null) consumed = delegateView.dispatchTouchEvent(ev);
            } catch (Throwable e) {
                Log.error("LauncherFragment", "dispatchTouchEvent", e);
            }

            try {
                superConsumed = super.dispatchTouchEvent(ev);
            } catch (Throwable e) {
                Log.error("LauncherFragment", "super.dispatchTouchEvent", e);
            }

            return superConsumed || consumed;
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

    /** The first-run hint over the makeup-cam button, when one is shown. */
    View cameraHintView;

    /** Tells the user that this device has no camera; true when it has none. */
    final boolean showNoCameraHint() {
        // FEATURE_CAMERA_ANY counts front, back and external cameras.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return false;
        }
        ToastUtils.show(R.string.launcherNoCameraAvailable);
        return true;
    }

    /**
     * Static, holding its fragment explicitly; it hides the first-run hint, checks for a camera
     * and the lock, then requests camera permissions before opening the camera.
     */
    static final class MakeupCamClickListener implements android.view.View.OnClickListener {
        final LauncherFragment fragment;

        MakeupCamClickListener(LauncherFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // In normal mode the hint is hidden for good once the button is pressed.
            if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && this.fragment.cameraHintView != null) {
                PreferenceHelper.setCameraHintShown(true);
                this.fragment.cameraHintView.setVisibility(View.INVISIBLE);
            }

            Log.debug("YMK173022-0001", "MemoryDumper");
            Log.debug("YMK173022-0001", "showNoCameraHint");
            if (this.fragment.showNoCameraHint()) {
                Log.debug("YMK173022-0001", "showNoCameraHint return");
                return;
            }

            Log.debug("YMK173022-0001", "isButtonClicked=" + this.fragment.tileClickLocked);
            if (this.fragment.tileClickLocked) {
                Log.debug("YMK173022-0001", "isButtonClicked return");
                return;
            }

            // Takes the same lock as the tiles, so a second tap does nothing until onResume.
            this.fragment.tileClickLocked = true;
            Log.debug("YMK173022-0001", "setButtonClickable");
            this.fragment.setTilesClickable(false);
            if (ActivityUtils.isAlive(this.fragment.getActivity())) {
                Log.debug("YMK173022-0001", "createCameraPermissions");
                PermissionRequest permissions = this.createCameraPermissions(this.fragment.getActivity());
                Log.debug("YMK173022-0001", "RuntimePermissions#requestPermissions");

                // Local callback that passes the permission result to CameraCtrl and then
                // continues with goNextPage.
                class CameraPermissionCallback extends PermissionRequest.FlowCallback {
                    final MakeupCamClickListener listener;

                    CameraPermissionCallback(MakeupCamClickListener listener, PermissionRequest request, int requestCode) {
                        super(request, requestCode);
                        this.listener = listener;
                    }

                    @Override
                    public void onGranted() {
                        Log.debug("YMK173022-0001", "turnOnGpsWhenPermissionGranted");
                        CameraCtrl.handlePermissionResult(this.listener.fragment.getActivity(), permissions);
                        Log.debug("YMK173022-0001", "goNextPage");
                        this.listener.goNextPage();
                    }
                }

                // Request code 1; errors go to the shared main-thread error consumer.
                permissions.request().subscribe(new CameraPermissionCallback(this, permissions, 1), MainScheduler.ERROR_CONSUMER);
            }

            Log.debug("YMK173022-0001", "end of method");
        }

        private PermissionRequest createCameraPermissions(Activity activity) {
            Preconditions.checkNotNull(activity);
            return PermissionHelper.builder(activity, R.string.permission_camera_fail).requiredPermissions(CameraCtrl.getRequiredPermissions()).optionalPermissions(CameraCtrl.getOptionalPermissions()).build();
        }

        /**
         * Continues only while both activity and fragment pass the permission check; consultation
         * mode with a deep link opens that link, otherwise the camera opens.
         */
        final void goNextPage() {
            if (!PermissionChecker.allOf(PermissionChecker.forActivity(this.fragment.getActivity()), PermissionChecker.forFragment(this.fragment)).pass()) {
                return;
            }

            Log.debug("YMK173022-0001", "getMakeupCamDeepLink");
            String deepLink = ConsultationModeUnit.getConsultationItem().getMakeupCamDeepLink();
            Log.debug("YMK173022-0001", "check consultation mode and deep link");
            if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && (!deepLink.isEmpty())) {
                Log.debug("YMK173022-0001", "startDeepLink");
                this.startDeepLink(deepLink);
                return;
            }

            Log.debug("YMK173022-0001", "logEvent");
            this.logLauncherEvents();
            Log.debug("YMK173022-0001", "startCameraActivity");
            this.startCameraActivity();
            // ADD_Chalao runs after startCameraActivity, which may already have finished the
            // activity.
            this.fragment.meraAD.ADD_Chalao();
        }

        /**
         * A failed deep link shows the unsupported-link dialog instead of crashing.
         */
        private void startDeepLink(String deepLinkUrl) {
            try {
                Log.debug("YMK173022-0001", "startActivityByActionUrl start");
                ActionUrlHelper.startActivityByActionUrl(deepLinkUrl, this.fragment.getActivity(), new Intent());
                Log.debug("YMK173022-0001", "startActivityByActionUrl end");
            } catch (Throwable e) {
                Log.debug("YMK173022-0001", "startActivityByActionUrl failed", e);
                ConsultationLog.debug("YMK173022-0001", " startActivityByActionUrl failed", e);
                ActionUrlHelper.showMessageDialog(this.fragment.getActivity(), R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                Log.debug("YMK173022-0001", "showAlertDialog end", e);
            }
        }

        private void logLauncherEvents() {
            new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.LiveMakeup).send();
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.CAM, YMKLauncherEvent.Operation.CLICK).send();
            YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.LAUNCHER);
        }

        /**
         * Opens the camera and finishes the launcher only while the fragment passes the permission
         * check.
         */
        private void startCameraActivity() {
            Log.debug("YMK173022-0001", "HangUp.filter(LauncherFragment)");
            if (PermissionChecker.forFragment(this.fragment).pass()) {
                Log.debug("YMK173022-0001", "startCameraActivity");
                ActivityLauncher.launchCamera(((Context)this.fragment.getActivity()), new Intent());
                Log.debug("YMK173022-0001", "finish Activity");
                this.fragment.finishActivity();
            }
        }
    }
}
